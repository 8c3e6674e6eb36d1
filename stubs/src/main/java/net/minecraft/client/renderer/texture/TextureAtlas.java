// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/** A stitched texture atlas; no sprites are loaded here. */
public class TextureAtlas extends AbstractTexture {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    public static final ResourceLocation LOCATION_PARTICLES = ResourceLocation.withDefaultNamespace("textures/atlas/particles.png");

    /**
     * Always a new full-texture sprite, unlike Minecraft's stitched sprites.
     */
    public TextureAtlasSprite getSprite(ResourceLocation name) { return new TextureAtlasSprite(); }
}

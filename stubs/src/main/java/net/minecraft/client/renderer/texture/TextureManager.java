// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/** Loaded textures; none are loaded here. */
public class TextureManager {
    /**
     * Always null; Minecraft loads unknown textures.
     */
    public AbstractTexture getTexture(ResourceLocation id) { return null; }
    public void release(ResourceLocation id) {}
    public void register(ResourceLocation id, AbstractTexture texture) {}
}

// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.List;
import net.minecraft.resources.ResourceLocation;

/** A named render state; nothing is drawn here. */
public class RenderType extends RenderStateShard {
    protected RenderType(String name) { super(name); }

    /**
     * Keeps only the name; the format, mode, buffer size, flags and state are dropped, unlike
     * Minecraft's composite type.
     */
    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new RenderType(name);
    }

    public static List<RenderType> chunkBufferLayers() { return List.of(); }
    /**
     * The texture is ignored and each call gives a new object, while Minecraft caches one type per
     * texture.
     */
    public static RenderType entityTranslucent(ResourceLocation texture) { return new RenderType("entity_translucent"); }
    public static RenderType entityCutoutNoCull(ResourceLocation texture) { return new RenderType("entity_cutout_no_cull"); }
    public static RenderType entityTranslucentEmissive(ResourceLocation texture) { return new RenderType("entity_translucent_emissive"); }
    public static RenderType eyes(ResourceLocation texture) { return new RenderType("eyes"); }
    public static RenderType dragonRays() { return new RenderType("dragon_rays"); }
    public static RenderType dragonRaysDepth() { return new RenderType("dragon_rays_depth"); }
    public static RenderType gui() { return new RenderType("gui"); }

    /** The render state a type is made of. */
    public static final class CompositeState {
        public static Builder builder() { return new Builder(); }

        public static final class Builder {
            public Builder setShaderState(ShaderStateShard s) { return this; }
            public Builder setTextureState(TextureStateShard s) { return this; }
            public Builder setTransparencyState(TransparencyStateShard s) { return this; }
            public Builder setLightmapState(LightmapStateShard s) { return this; }
            public Builder setTexturingState(TexturingStateShard s) { return this; }
            public Builder setWriteMaskState(WriteMaskStateShard s) { return this; }
            public Builder setCullState(CullStateShard s) { return this; }
            public CompositeState createCompositeState(boolean outline) { return new CompositeState(); }
        }
    }
}

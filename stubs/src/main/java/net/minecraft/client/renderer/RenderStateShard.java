// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

/** One piece of render state, named; nothing is set up here. */
public abstract class RenderStateShard {
    protected final String name;

    protected RenderStateShard(String name) { this.name = name; }

    public static final ShaderStateShard RENDERTYPE_LIGHTNING_SHADER = new ShaderStateShard();
    public static final ShaderStateShard RENDERTYPE_BEACON_BEAM_SHADER = new ShaderStateShard();
    public static final TransparencyStateShard LIGHTNING_TRANSPARENCY = new TransparencyStateShard("lightning_transparency");
    public static final TransparencyStateShard TRANSLUCENT_TRANSPARENCY = new TransparencyStateShard("translucent_transparency");
    public static final WriteMaskStateShard COLOR_WRITE = new WriteMaskStateShard(true, false);
    public static final CullStateShard NO_CULL = new CullStateShard(false);
    public static final LightmapStateShard LIGHTMAP = new LightmapStateShard(true);

    public static class ShaderStateShard extends RenderStateShard {
        public ShaderStateShard() { super("shader"); }
    }

    public static class TextureStateShard extends RenderStateShard {
        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) { super("texture"); }
    }

    public static class TexturingStateShard extends RenderStateShard {
        /**
         * The setup and clear steps are never stored or run here, while Minecraft runs them around
         * each draw.
         */
        public TexturingStateShard(String name, Runnable setup, Runnable clear) { super(name); }
    }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name) { super(name); }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        /**
         * Both flags are ignored; every shard here keeps only a name.
         */
        public WriteMaskStateShard(boolean colour, boolean depth) { super("write_mask"); }
    }

    public static class CullStateShard extends RenderStateShard {
        public CullStateShard(boolean cull) { super("cull"); }
    }

    public static class LightmapStateShard extends RenderStateShard {
        public LightmapStateShard(boolean lightmap) { super("lightmap"); }
    }
    /**
     * Does nothing here; Minecraft runs the shard's setup step.
     */
    public void setupRenderState() {}
}

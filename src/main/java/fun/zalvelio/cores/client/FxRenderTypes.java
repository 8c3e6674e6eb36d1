/*
 * Builds the render types that the activation effects draw with, as shared static constants. Fixed
 * types are created once when the class is initialised. Per-texture types are built through
 * Util.memoize, so each distinct texture location gets one RenderType that later calls reuse.
 * Every type except GLOW has a texturing shard that calls ShaderUniformBridge.setFxMode before its
 * batch draws and resets the mode to 0 afterwards: 2 marks additive batches and 1 marks
 * alpha-blended ones. SHADE is built by calling tinted(), so TINTED must stay declared above
 * SHADE; otherwise the memoised function is still null when SHADE initialises.
 */
package fun.zalvelio.cores.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import fun.zalvelio.cores.ZalveLioCores;

import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

/**
 * The shared custom render types used by the activation effects.
 */
final class FxRenderTypes {

    /**
     * Only a holder for static render types and factory methods; it is never instantiated.
     */
    private FxRenderTypes() {
    }

    /** Additively blended coloured quads over a plain white texture. */
    static final RenderType GLOW = RenderType.create("trcores_fx_glow",
            DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 4096,
            false,
            true,
            RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.RENDERTYPE_LIGHTNING_SHADER)
                    .setTextureState(new RenderStateShard.TextureStateShard(
                            ZalveLioCores.id("textures/effect/fx_white.png"), false, false))
                    .setTransparencyState(RenderStateShard.LIGHTNING_TRANSPARENCY)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setCullState(RenderStateShard.NO_CULL)
                    .createCompositeState(false));

    /** Additively blended textured quads, one type per texture. */
    private static final Function<ResourceLocation, RenderType> GLOW_TEXTURED =
            Util.memoize(texture -> RenderType.create("trcores_fx_glow_textured",
                    DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 4096,
                    false,
                    true,
                    RenderType.CompositeState.builder()
                            .setShaderState(RenderStateShard.RENDERTYPE_BEACON_BEAM_SHADER)
                            .setTextureState(new RenderStateShard.TextureStateShard(texture, false, false))
                            .setTransparencyState(RenderStateShard.LIGHTNING_TRANSPARENCY)
                            .setLightmapState(RenderStateShard.LIGHTMAP)
                            .setTexturingState(new RenderStateShard.TexturingStateShard(
                                    "trcores_additive",
                                    () -> ShaderUniformBridge.setFxMode(2),
                                    () -> ShaderUniformBridge.setFxMode(0)))
                            .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                            .setCullState(RenderStateShard.NO_CULL)
                            .createCompositeState(false)));

    /** Alpha-blended textured quads, one type per texture. */
    private static final Function<ResourceLocation, RenderType> TINTED =
            Util.memoize(texture -> RenderType.create("trcores_fx_tinted",
                    DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 4096,
                    false,
                    true,
                    RenderType.CompositeState.builder()
                            .setShaderState(RenderStateShard.RENDERTYPE_BEACON_BEAM_SHADER)
                            .setTextureState(new RenderStateShard.TextureStateShard(texture, false, false))
                            .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                            .setLightmapState(RenderStateShard.LIGHTMAP)
                            .setTexturingState(new RenderStateShard.TexturingStateShard(
                                    "trcores_alpha",
                                    () -> ShaderUniformBridge.setFxMode(1),
                                    () -> ShaderUniformBridge.setFxMode(0)))
                            .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                            .setCullState(RenderStateShard.NO_CULL)
                            .createCompositeState(false)));

    /** Alpha-blended quads over a plain white texture. */
    static final RenderType SHADE = tinted(ZalveLioCores.id("textures/effect/fx_white.png"));

    /** Alpha-blended star texture, not sorted on upload. */
    static final RenderType VOID = RenderType.create("trcores_fx_void",
            DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 4096,
            false,
            false,
            RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.RENDERTYPE_BEACON_BEAM_SHADER)
                    .setTextureState(new RenderStateShard.TextureStateShard(
                            ZalveLioCores.id("textures/effect/void_stars.png"), false, false))
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setLightmapState(RenderStateShard.LIGHTMAP)
                    .setTexturingState(new RenderStateShard.TexturingStateShard(
                            "trcores_alpha_void",
                            () -> ShaderUniformBridge.setFxMode(1),
                            () -> ShaderUniformBridge.setFxMode(0)))
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setCullState(RenderStateShard.NO_CULL)
                    .createCompositeState(false));

    /** Alpha-blended quads textured from the block atlas, with mipmaps. */
    static final RenderType PLANTS = RenderType.create("trcores_fx_plants",
            DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 4096,
            false,
            true,
            RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.RENDERTYPE_BEACON_BEAM_SHADER)
                    .setTextureState(new RenderStateShard.TextureStateShard(
                            TextureAtlas.LOCATION_BLOCKS, false, true))
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setLightmapState(RenderStateShard.LIGHTMAP)
                    .setTexturingState(new RenderStateShard.TexturingStateShard(
                            "trcores_alpha_plants",
                            () -> ShaderUniformBridge.setFxMode(1),
                            () -> ShaderUniformBridge.setFxMode(0)))
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setCullState(RenderStateShard.NO_CULL)
                    .createCompositeState(false));

    /** An additive type for the texture, memoised per texture. */
    static RenderType glow(ResourceLocation texture) {
        // Goes through the memoised factory, so passing an equal ResourceLocation again returns
        // the same RenderType instance instead of registering another one. The first call with a
        // new texture builds an additive, lightmapped, non-culled type that sets shader mode 2
        // while it draws. Callers such as the sigil, beam core and halo renderers can therefore
        // request it every frame.
        return GLOW_TEXTURED.apply(texture);
    }

    /** An alpha-blended type for the texture, memoised per texture. */
    static RenderType tinted(ResourceLocation texture) {
        // Same per-texture caching as glow(), but the type uses translucent blending and shader
        // mode 1. SHADE calls this during class initialisation, which is why the TINTED field is
        // declared before it.
        return TINTED.apply(texture);
    }
}

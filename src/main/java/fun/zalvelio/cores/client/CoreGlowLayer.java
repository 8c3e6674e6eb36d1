/*
 * Draws a core's emissive pass by re-rendering the baked model with a glow render type derived
 * from its base texture. render takes one of two paths. An emerald core that is in a level and
 * drawn by a CoreRenderer goes through shimmer, which turns the renderer's shimmer state on for
 * one full-bright re-render and always turns it off again. Every other core is tinted grey by
 * brightness, which mixes idle breathing, activation progress, the sculk echo pulse and the heart
 * trial's rage.
 */
package fun.zalvelio.cores.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fun.zalvelio.cores.CoreColor;
import fun.zalvelio.cores.CoreSize;
import fun.zalvelio.cores.block.CoreBlockEntity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.texture.AutoGlowingTexture;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/** Emissive layer of a core. Emerald cores in a level use the renderer's shimmer pass at full
 *  light; all others draw the glow texture tinted by {@link #brightness}. */
public class CoreGlowLayer extends AutoGlowingGeoLayer<CoreBlockEntity> {
    /**
     * Caches one emissive render type per base texture, so each is built only on the first lookup
     * of that texture.
     */
    private static final Map<ResourceLocation, RenderType> GLOW = new HashMap<>();

    public CoreGlowLayer(GeoRenderer<CoreBlockEntity> renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack poseStack, CoreBlockEntity core, BakedGeoModel bakedModel,
                       @Nullable RenderType renderType, MultiBufferSource bufferSource,
                       @Nullable VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
        // The emissive location is derived from the base texture returned for this core.
        RenderType glow = GLOW.computeIfAbsent(getTextureResource(core),
                tex -> RenderType.entityCutoutNoCull(AutoGlowingTexture.getEmissiveResource(tex)));
        if (core.size() == CoreSize.EMERALD && core.getLevel() != null
                && getRenderer() instanceof CoreRenderer renderer) {
            shimmer(renderer, poseStack, core, bakedModel, glow, bufferSource, partialTick, packedLight, packedOverlay);
            return;
        }
        // The same grey value g on red, green and blue, with alpha 1, scales the glow texture's
        // brightness without changing its hue.
        float g = brightness(core, partialTick);
        getRenderer().reRender(bakedModel, poseStack, bufferSource, core,
                glow, bufferSource.getBuffer(glow), partialTick, packedLight, packedOverlay,
                FastColor.ARGB32.colorFromFloat(1f, g, g, g));
    }

    private void shimmer(CoreRenderer renderer, PoseStack poseStack, CoreBlockEntity core,
                         BakedGeoModel model, RenderType glow, MultiBufferSource bufferSource,
                         float partialTick, int packedLight, int packedOverlay) {
        // Shimmer is keyed to game time plus the partial tick. Packed light is replaced by full
        // bright, and the color by -1, which has every ARGB bit set and so is opaque white.
        renderer.shimmer(core.getLevel().getGameTime() + partialTick);
        try {
            renderer.reRender(model, poseStack, bufferSource, core,
                    glow, bufferSource.getBuffer(glow), partialTick, LightTexture.FULL_BRIGHT, packedOverlay, -1);
        } finally {
            // Turning shimmer off in finally keeps a render that throws from leaving the renderer
            // in shimmer mode for later draws.
            renderer.shimmerOff();
        }
    }

    /** Glow brightness: sculk follows the echo pulse, the heart core seethes with the trial's
     *  rage, everything else breathes idly and brightens towards 0.92 while activating. */
    private static float brightness(CoreBlockEntity core, float partialTick) {
        // Without a level there is no game time or activation to read, so the glow stays at 1.
        if (core.getLevel() == null) return 1f;
        // A pulse of 0 gives 0.32 and a pulse of 1 gives 1.0.
        if (core.color() == CoreColor.SCULK)
            return 0.32f + 0.68f * EchoVision.pulse(core.getBlockPos(), partialTick);
        CoreSize sz = core.size();
        float t = core.getLevel().getGameTime() + partialTick;
        float rageGlow = sz == CoreSize.HEART ? HeartTrialClient.rage(core.getBlockPos(), partialTick) : 0f;
        if (rageGlow > 0f) {
            // seethe swings between 0.62 and 1.0 on a sine with a period of about 14 ticks
            // (2π/0.45), and it rests at 0.62 for the negative half. Rage blends from 0.80 towards
            // seethe, and a larger flare value wins.
            float seethe = 0.62f + 0.38f * Math.max(0f, Mth.sin(t * 0.45f));
            return Math.max(Mth.lerp(rageGlow, 0.80f, seethe),
                    HeartTrialClient.rageFlare(core.getBlockPos(), partialTick));
        }
        // two breaths per size cycle
        float idle = 0.72f + 0.12f * (0.5f + 0.5f * Mth.sin(t * ((float) Math.PI * 2f) * 2f / sz.cycleTicks));
        // The idle value above stays between 0.72 and 0.84. For a cycleTicks of 40, its sine
        // period is 20 ticks.
        float p = ActivationEffects.progress(core.getBlockPos(), partialTick);
        if (p < 0) return idle;
        // boost ramps from 0 to 1 as p goes from 0 to 0.30, holds until 0.85 and falls back to 0
        // at p=1. For example, p=0.15 gives a boost of 0.5, so an idle of 0.78 becomes 0.85. The
        // clamp keeps p above 1 from pushing the result below idle.
        float boost = p < 0.30f ? p / 0.30f : p < 0.85f ? 1f : (1f - p) / 0.15f;
        return Mth.lerp(Mth.clamp(boost, 0f, 1f), idle, 0.92f);
    }

}

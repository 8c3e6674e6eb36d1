/*
 * Draws the heart core's skin overlay over the base model, for the heart size only. It looks up
 * the client skin at the block's position, stops when there is no overlay texture or its alpha is
 * at most 0.002, then re-renders the whole model twice: a translucent pass faded by the skin's
 * alpha, then an emissive pass whose alpha rises with the rage flare.
 */
package fun.zalvelio.cores.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fun.zalvelio.cores.CoreSize;
import fun.zalvelio.cores.ZalveLioCores;
import fun.zalvelio.cores.block.CoreBlockEntity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.texture.AutoGlowingTexture;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Overlay layer for the heart core: re-renders the model with the current skin overlay texture, faded by the
 * skin's alpha, plus an emissive pass that brightens with the rage flare.
 */
public class HeartRageLayer extends GeoRenderLayer<CoreBlockEntity> {
    static final ResourceLocation RAGE =
            ZalveLioCores.id("textures/block/core_heart_rage.png");

    /**
     * Render types per overlay texture, filled on first use and never removed here: slot 0 is the
     * translucent pass, slot 1 the emissive pass on GeckoLib's glow resource for that texture.
     */
    private static final Map<ResourceLocation, RenderType[]> TYPES = new HashMap<>();

    public HeartRageLayer(GeoRenderer<CoreBlockEntity> renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack poseStack, CoreBlockEntity core, BakedGeoModel model,
            @Nullable RenderType renderType, MultiBufferSource bufferSource,
            @Nullable VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
        if (core.size() != CoreSize.HEART) {
            return;
        }
        HeartTrialClient.Skin skin = HeartTrialClient.skin(core.getBlockPos(), partialTick);
        float k = skin.alpha();
        if (skin.over() == null || k <= 0.002F) {
            return;
        }
        RenderType[] types = TYPES.computeIfAbsent(skin.over(), texture -> new RenderType[] {
                RenderType.entityTranslucent(texture),
                RenderType.entityTranslucentEmissive(AutoGlowingTexture.getEmissiveResource(texture)),
        });
        // The tint stays white, so only the alpha changes and the texture keeps its own colours.
        getRenderer().reRender(model, poseStack, bufferSource, core,
                types[0], bufferSource.getBuffer(types[0]),
                partialTick, packedLight, packedOverlay,
                FastColor.ARGB32.colorFromFloat(k, 1.0F, 1.0F, 1.0F));
        float flare = HeartTrialClient.rageFlare(core.getBlockPos(), partialTick);
        // 0xF000F0 lights this pass at full brightness whatever packedLight is. Its alpha is k
        // times 0.8 to 1.4: k = 0.5 with flare 1 gives 0.7, and k = 1 gives 1.4, capped at 1.
        getRenderer().reRender(model, poseStack, bufferSource, core,
                types[1], bufferSource.getBuffer(types[1]),
                partialTick, 0xF000F0, packedOverlay,
                FastColor.ARGB32.colorFromFloat(Math.min(1.0F, k * (0.8F + 0.6F * flare)), 1.0F, 1.0F, 1.0F));
    }
}

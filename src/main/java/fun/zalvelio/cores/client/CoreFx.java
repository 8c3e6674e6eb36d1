/*
 * Draws the running core activation effects and any active boss effects at the after-weather
 * render stage. onRenderStage filters the stage and returns early when nothing is running.
 * Otherwise it flushes the shared buffer source and wraps renderEffects between setting and
 * clearing the shader fx-pass flag. renderEffects builds a Frame for each running core, translates
 * the pose stack to that block's centre relative to the camera, and dispatches on the activation
 * style. It then draws the heart trial, ender keeper and dragon effects with the untranslated pose
 * stack and the camera position.
 */
package fun.zalvelio.cores.client;

import com.mojang.blaze3d.vertex.PoseStack;

import fun.zalvelio.cores.ActivationClock;
import fun.zalvelio.cores.block.CoreBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/** Renders the running cores' activation effects and the boss effects in the
 *  {@code AFTER_WEATHER} stage of {@link RenderLevelStageEvent}. */
@EventBusSubscriber(modid = "trcores", value = Dist.CLIENT)
public final class CoreFx {
    private CoreFx() {}

    /** One active core's frame, computed once and handed to the style's effect. */
    record Frame(CoreBlockEntity core, ActivationEffects.Running run,
                 float p, float partialTick, float t, float s, float ground, float sky) {
        /** Ticks elapsed since the activation's burst tick. */
        float sinceBurst() { return t - ActivationClock.burstTick(run.ticks); }
    }

    @SubscribeEvent
    public static void onRenderStage(RenderLevelStageEvent event) {
        // Every other stage returns at once, so the body runs only in the after-weather stage.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        PoseStack poseStack = event.getPoseStack();

        // When no activation is running and no boss client is active, returning here skips both
        // flushes and the flag toggle.
        if (!ActivationEffects.all().iterator().hasNext() && !HeartTrialClient.active()
                && !EnderKeeperClient.active() && !DragonClient.active()) return;
        // flush pending batches before drawing the effects
        buffers.endBatch();
        // The flush just above means geometry queued earlier is drawn before this flag is set.
        ShaderUniformBridge.setFxPass(true);
        try {
            renderEffects(level, partialTick, camera, poseStack, buffers);
        } finally {
            // the fx pass flag is reset even if an effect or the flush throws
            try {
                // This flush draws the effects' geometry while the flag is still set. The nested
                // finally clears the flag even if the flush throws.
                buffers.endBatch();
            } finally {
                ShaderUniformBridge.setFxPass(false);
            }
        }
    }

    private static void renderEffects(ClientLevel level, float partialTick,
                                      Vec3 camera, PoseStack poseStack,
                                      MultiBufferSource.BufferSource buffers) {

        for (ActivationEffects.Running run : ActivationEffects.all()) {
            // A run is passed over when its presentation was skipped, when it has no progress yet
            // (negative p), or when its block is no longer a core.
            if (run.presentationSkipped) continue;
            float p = ActivationEffects.progress(run.pos, partialTick);
            if (p < 0) continue;
            BlockEntity be = level.getBlockEntity(run.pos);
            if (!(be instanceof CoreBlockEntity core)) continue;

            // effects are drawn relative to the block's centre
            float centre = run.pos.getY() + 0.5f;
            // t counts ticks since run.start plus the partial tick; for example, game time 1000,
            // start 960 and partial 0.25 give 40.25. ground and sky are heights relative to the
            // block centre, with sky 64 blocks above the maximum build height.
            Frame frame = new Frame(core, run, p, partialTick,
                    level.getGameTime() - run.start + partialTick, run.scale(),
                    (float) (run.groundY - centre), level.getMaxBuildHeight() + 64 - centre);

            // Pushing and popping around each core keeps one effect's transforms from reaching the
            // next, because the pop sits in finally and runs even when an effect throws.
            poseStack.pushPose();
            try {
                poseStack.translate(run.pos.getX() + 0.5 - camera.x, centre - camera.y,
                        run.pos.getZ() + 0.5 - camera.z);
                switch (run.style) {
                    case CLASSIC -> ClassicFx.render(frame, poseStack, buffers);
                    case FORGE -> ForgeFx.render(frame, poseStack, buffers);
                    case FROST -> GlacialFx.render(frame, poseStack, buffers);
                    case DESERT -> SolarFx.render(frame, poseStack, buffers);
                    case STORM -> StormFx.render(frame, poseStack, buffers);
                    case VERDANT -> VerdantFx.render(frame, poseStack, buffers);
                    case ENDER -> EnderFx.render(frame, poseStack, buffers);
                    case PRISM -> PrismFx.render(frame, poseStack, buffers);
                    case ENCHANT -> EnchantFx.render(frame, poseStack, buffers);
                    case RESONANCE -> ResonanceFx.render(frame, poseStack, buffers);
                    case SILENCE -> SilenceFx.render(frame, poseStack, buffers);
                    case MATRIX -> MatrixFx.render(frame, poseStack, buffers);
                    case HEART -> HeartFx.render(frame, poseStack, buffers);
                    // Styles without a case draw nothing, though the pose is still pushed,
                    // translated and popped.
                    default -> {
                    }
                }
            } finally {
                poseStack.popPose();
            }
        }

        // Boss effects come after all cores, with the pose stack back at its starting transform,
        // so each one takes the camera position to place itself.
        if (HeartTrialClient.active()) {
            HeartTrialFx.render(poseStack, buffers, camera, partialTick);
        }
        if (EnderKeeperClient.active()) {
            EnderKeeperFx.render(poseStack, buffers, camera, partialTick);
        }
        if (DragonClient.active()) {
            DragonFx.render(poseStack, buffers, camera, partialTick);
        }
    }

}

/*
 * Draws the client-side visuals of a multi-phase cutscene from the state and time that
 * EnderKeeperClient exposes. onRenderStage runs at the after-entities stage: it draws the scan
 * hologram, then renders the core's block entity renderer at the interpolated pose and scale, with
 * the fog pushed back. render is the entry for the other effects and dispatches through draw,
 * which chooses the rift, beams, halos and rings by phase and time. Every world position is
 * converted to camera-relative space by rel. Fog settings are saved and restored around each
 * drawing pass, and buffers are flushed before the fog changes so that earlier geometry keeps its
 * own fog.
 */
package fun.zalvelio.cores.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fun.zalvelio.cores.EnderKeeperSequence;
import fun.zalvelio.cores.ZalveLioCores;
import fun.zalvelio.cores.block.CoreBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client-side renderer for the Ender Keeper cutscene: the rift, the beams and halos around the core,
 * the dragon hologram and the core itself while it is away from its station.
 */
@EventBusSubscriber(modid = "trcores", value = Dist.CLIENT)
public final class EnderKeeperFx {

    /**
     * Texture for every beam strip, fetched through beam().
     */
    private static final ResourceLocation BEAM = ZalveLioCores.id("textures/effect/prism_beam.png");
    /**
     * Texture for every billboard drawn by halo().
     */
    private static final ResourceLocation HALO = ZalveLioCores.id("textures/effect/halo.png");
    /**
     * Plain RGB values with no alpha; Fx.argb adds the alpha at each use.
     */
    private static final int MAGENTA = 0xD23EF2, PINK = 0xF39CFF, WHITE = 0xFFEDFF, VIOLET = 0x7B1FAE;

    private EnderKeeperFx() {
    }

    /** How far the rift is open for the current phase and time, 0 = shut. */
    static float riftOpen(EnderKeeperClient.State s, float time) {
        // Each handled phase feeds its own timing constants to the shared rift curve. Phase 4 puts
        // its close window a million units out, so the rift does not reach a close within the
        // phase. Any other phase counts as shut.
        return switch (s.phase()) {
            case 1 -> EnderKeeperSequence.rift(time, 0.0F, EnderKeeperSequence.RIFT_OPEN, EnderKeeperSequence.RIFT_CLOSE_FROM, EnderKeeperSequence.RIFT_CLOSE_TO);
            case 2 -> EnderKeeperSequence.rift(time, 0.0F, EnderKeeperSequence.SOLO_OPEN, EnderKeeperSequence.SOLO_CLOSE_FROM, EnderKeeperSequence.SOLO_CLOSE_TO);
            case 4 -> EnderKeeperSequence.rift(time, EnderKeeperSequence.DRAGON, EnderKeeperSequence.RIFT_READY, 1.0E6F, 1.000001E6F);
            case 5 -> EnderKeeperSequence.rift(time, -1.0F, 0.0F, EnderKeeperSequence.EMERGE_CLOSE_FROM, EnderKeeperSequence.EMERGE_CLOSE_TO);
            default -> 0F;
        };
    }

    private static float riftScale(EnderKeeperClient.State s) {
        // Phase 2 gets 2.2, phase 1 gets 3.4, and every other phase, 4 and 5 included, gets 4.3.
        return s.phase() == 2 ? 2.2F
                : s.phase() == 1 ? 3.4F : 4.3F;
    }

    /** Draws the cutscene effects with the fog pushed out of the way. */
    static void render(PoseStack stack, MultiBufferSource.BufferSource buffers, Vec3 camera, float partial) {
        // Flushes pending geometry so it is drawn under the existing fog before the fog start is
        // moved.
        buffers.endBatch();
        float savedStart = RenderSystem.getShaderFogStart();
        // A fog start this far away leaves the effects unfogged.
        RenderSystem.setShaderFogStart(1.0E6F);
        try {
            draw(stack, buffers, camera, partial);
            // Flushes the effects while the fog is still pushed out; after the restore below they
            // would be fogged.
            buffers.endBatch();
        } finally {
            // Restored in finally so an exception inside draw cannot leave the global fog start
            // changed.
            RenderSystem.setShaderFogStart(savedStart);
        }
    }

    private static void draw(PoseStack stack, MultiBufferSource buffers, Vec3 camera,
                                    float partial) {
        EnderKeeperClient.State s = EnderKeeperClient.state();
        // No active cutscene state means nothing is drawn.
        if (s == null) return;
        int tier = s.tier();
        int magenta = MAGENTA;
        int pale = PINK;
        int deep = VIOLET;

        float time = EnderKeeperClient.time(partial);
        PoseStack.Pose pose = stack.last();
        // Every anchor is made camera-relative, as the pose stack is assumed to hold no camera
        // translation.
        Vector3f rift = rel(s.rift(), camera);

        // ---- The rift. ----
        float openness = riftOpen(s, time);
        EnderFx.rift(buffers, pose, rift, riftScale(s), openness, time);

        // Camera position expressed in the same camera-relative space the beams use, so the prism
        // beams can be built to face the player.
        Matrix4f m = pose.pose();
        Vector3f cam = new Vector3f(m.m30(), m.m31(), m.m32());

        // ---- The core. ----
        EnderKeeperClient.Pose core = EnderKeeperClient.pose(partial);
        // eye is null while the core has no pose, and every effect anchored to the core checks it.
        Vector3f eye = core == null ? null : rel(core.centre(), camera);
        // Phase 4 skips this base halo and draws its own halos on the core.
        if (eye != null && s.phase() != 4) {
            // The size follows the core's scale; at scale 1 it is 2.4.
            halo(stack, buffers, eye, 2.4F * core.scale(), 0.40F, magenta);
        }

        switch (s.phase()) {
            case 1 -> {
                Vector3f dragon = rel(EnderKeeperClient.dragonAt(partial), camera);
                // The marker around the dragon, with the core's beam reaching out to it.
                if (eye != null && time >= 62.0F && time < 158.0F) {
                    // The alpha is a fade-in from 62 over 8 times a fade-out from 150 over 8, and
                    // it also scales the rings.
                    float a = Fx.in(time, 62.0F, 8.0F)
                            * Fx.out(time, 150.0F, 8.0F);
                    rings(stack, buffers, dragon, time, a, magenta, pale);
                    // The window splits into three stages: before SCAN_FROM the beam grows to the
                    // head, up to 144 the scan runs, and after that the beam pulses back.
                    if (time < EnderKeeperSequence.SCAN_FROM) {
                        // The beam grows in toward the dragon's head.
                        Vector3f head = rel(EnderKeeperClient.alongDragon(0.0F, 0.0F, partial), camera);
                        float grow = Fx.in(time, 62.0F, 6.0F);
                        HeartFx.strip(beam(buffers), pose, cam, eye, head, 0.5F * grow,
                                Fx.argb(0.9F * grow, pale), Fx.argb(0.5F * grow, magenta), time * 0.2F);
                        // The head halo's size swings between 2 and 4.
                        halo(stack, buffers, head, 3.0F + Mth.sin(time * 0.6F), 0.70F * grow, pale);
                    } else if (time <= 144.0F) {
                        // The scan line sweeps along the dragon.
                        float scan = Fx.clamp01(EnderKeeperSequence.scan(time));
                        // The extra 1.2 pushes both endpoints past the body's half-width, so the
                        // line sticks out on each side.
                        float half = EnderKeeperClient.halfWidth(scan) + 1.2F;
                        Vector3f left = rel(EnderKeeperClient.alongDragon(scan, -half, partial), camera);
                        Vector3f right = rel(EnderKeeperClient.alongDragon(scan, half, partial), camera);
                        VertexConsumer glow = buffers.getBuffer(FxRenderTypes.GLOW);
                        // Four vertices: the last one repeats the eye, so the quad collapses into
                        // a glowing triangle from the core to the scan line.
                        Fx.col(glow, pose, eye.x, eye.y, eye.z, Fx.argb(0.35F * a, pale));
                        Fx.col(glow, pose, left.x, left.y, left.z, Fx.argb(0.12F * a, magenta));
                        Fx.col(glow, pose, right.x, right.y, right.z, Fx.argb(0.12F * a, magenta));
                        Fx.col(glow, pose, eye.x, eye.y, eye.z, Fx.argb(0.35F * a, pale));
                        // A narrow white strip over a wide, faint magenta strip that scrolls the
                        // other way gives the scan line a hot centre.
                        HeartFx.strip(beam(buffers), pose, cam, left, right, 0.7F * a,
                                Fx.argb(0.95F * a, WHITE), Fx.argb(0.95F * a, WHITE), time * 0.5F);
                        HeartFx.strip(beam(buffers), pose, cam, left, right, 2.4F * a,
                                Fx.argb(0.35F * a, magenta), Fx.argb(0.35F * a, magenta), -time * 0.2F);
                        halo(stack, buffers, left, 1.6F, 0.80F * a, pale);
                        halo(stack, buffers, right, 1.6F, 0.80F * a, pale);
                    } else {
                        // Scan done: a pulsing beam from the dragon back to the core.
                        float pulse = 0.6F + 0.4F * Mth.sin(time * 0.5F);
                        HeartFx.strip(beam(buffers), pose, cam, dragon, eye, 0.8F * a,
                                Fx.argb(0.5F * a * pulse, magenta), Fx.argb(0.95F * a, WHITE), -time * 0.6F);
                        halo(stack, buffers, eye, 3.2F + pulse, 0.80F * a, pale);
                    }
                }
                // The rift reaches down to the dragon.
                if (time >= 158.0F && time < 206.0F) {
                    // The fade-in starts at 158, the fade-out starts at 196, and both last 10.
                    float a = Fx.in(time, 158.0F, 10.0F)
                            * Fx.out(time, 196.0F, 10.0F);
                    HeartFx.strip(beam(buffers), pose, cam, rift, dragon, 6.0F * a,
                            Fx.argb(0.35F * a, magenta), Fx.argb(0.15F * a, deep), time * 0.15F);
                    HeartFx.strip(beam(buffers), pose, cam, rift, dragon, 1.2F * a,
                            Fx.argb(0.9F * a, WHITE), Fx.argb(0.6F * a, pale), -time * 0.3F);
                    // And the core reaches to the dragon as well.
                    if (eye != null) {
                        HeartFx.strip(beam(buffers), pose, cam, eye, dragon, 0.5F * a,
                                Fx.argb(0.8F * a, pale), Fx.argb(0.4F * a, magenta), time * 0.25F);
                    }
                }
                // The flash as the portal closes.
                if (time >= 198.0F && time < 214.0F) {
                    // k goes from 0 at time 198 to 1 at 214. At 206, k is 0.5, so the size is 21
                    // and the alpha is 0.25.
                    float k = (time - 200.0F + 2.0F) / 16.0F;
                    halo(stack, buffers, rift, 10.0F + 22.0F * k, (1.0F - k) * (1.0F - k), WHITE);
                }
                if (eye != null && time >= 259.0F && time < 274.0F) {
                    // k goes from 0 at time 259 to 1 at 274. At 266.5 the halo is 5.5 wide at
                    // alpha 0.25.
                    float k = (time - 262.0F + 3.0F) / 15.0F;
                    halo(stack, buffers, eye, 2.0F + 7.0F * k, (1.0F - k) * (1.0F - k), WHITE);
                }
            }
            case 4 -> {
                if (eye == null) {
                    // Every phase-4 effect hangs off the core, so nothing is drawn without it.
                    break;
                }
                // A negative slot means that no spike is active at this time.
                int slot = EnderKeeperSequence.spike((int) time);
                // spikes is a flat array of x, y, z triples; slot 2 reads indices 6 to 8, so the
                // array needs a length of at least 9.
                if (slot >= 0 && slot * 3 + 2 < s.spikes().length) {
                    Vector3f top = rel(new Vec3(
                            s.spikes()[slot * 3] + 0.5,
                            s.spikes()[slot * 3 + 1] + 0.5,
                            s.spikes()[slot * 3 + 2] + 0.5), camera);
                    // u is the progress through the current slot: 0 at its start and 1 when the
                    // next slot begins.
                    float u = (time - EnderKeeperSequence.PILLARS - slot * EnderKeeperSequence.SPIKE) / EnderKeeperSequence.SPIKE;
                    // The alpha fades in over the first 0.15 of the slot, and near the end the
                    // multiplier 1 + 1.5·Fx.in can lift it above 1.
                    float a = Fx.in(u, 0.0F, 0.15F) * (1.0F + 1.5F * Fx.in(u, 0.85F, 0.12F));
                    HeartFx.strip(beam(buffers), pose, cam, eye, top, 0.9F * a,
                            Fx.argb(0.95F * a, WHITE), Fx.argb(0.6F * a, pale), time * 0.3F);
                    HeartFx.strip(beam(buffers), pose, cam, eye, top, 3.2F * a,
                            Fx.argb(0.3F * a, magenta), Fx.argb(0.12F * a, deep), -time * 0.15F);
                    // The spike-top halo grows from 3 to 7 across the slot.
                    halo(stack, buffers, top, 3.0F + 4.0F * u, 0.7F * a, pale);
                }
                if (time < EnderKeeperSequence.PILLARS) {
                    // Before PILLARS the core halo grows from 2 to 4 over 100 and fades in to 0.5
                    // over 30.
                    halo(stack, buffers, eye, 2.0F + 2.0F * Fx.clamp01(time / 100.0F),
                            0.5F * Fx.clamp01(time / 30.0F), pale);
                }
                // signal does its own cut-off at DRAGON, so it is called unconditionally here.
                signal(stack, buffers, s, eye, camera, time, pale);
                if (time >= EnderKeeperSequence.DRAGON) {
                    // The beam between the core and the rift.
                    float a = Fx.in(time, EnderKeeperSequence.DRAGON, 20.0F);
                    HeartFx.strip(beam(buffers), pose, cam, eye, rift, 1.3F * a,
                            Fx.argb(0.95F * a, WHITE), Fx.argb(0.6F * a, pale), time * 0.3F);
                    HeartFx.strip(beam(buffers), pose, cam, eye, rift, 4.5F * a,
                            Fx.argb(0.3F * a, magenta), Fx.argb(0.12F * a, deep), -time * 0.15F);
                    halo(stack, buffers, eye, 3.0F, 0.7F * a, WHITE);
                    // Only a nonzero tier adds the wide purple halo around the rift.
                    if (tier > 0) {
                        halo(stack, buffers, rift, 16.0F + 4.0F * Mth.sin(time * 0.2F), 0.3F * a, 0xA21CE0);
                    }
                }
            }
            case 5 -> {
                // A glow gathering over the station, ending in a flash.
                if (time >= 18.0F && time < 80.0F) {
                    // k ramps from 0 at time 18 to 1 at time 64.
                    float k = Fx.clamp01((time - 18.0F) / 46.0F);
                    // Centred on the station block horizontally and 0.9 above its base.
                    Vector3f at = rel(new Vec3(s.station().getX() + 0.5, s.station().getY() + 0.9, s.station().getZ() + 0.5), camera);
                    // From 60 on, flash is 1 - (time - 60) / 20: 1 at 60 and 0 at 80.
                    float flash = time >= 60.0F ? Fx.clamp01(1.0F - (time - 64.0F + 4.0F) / 20.0F) : 0.0F;
                    // During the flash the size gains 18·(1 - flash). At time 70, k is 1 and flash
                    // is 0.5, which gives size 14, alpha max(0.6, 0.5) = 0.6, in white.
                    halo(stack, buffers, at, 2.0F + 3.0F * k + 18.0F * (1.0F - flash) * (flash > 0 ? 1 : 0),
                            Math.max(0.6F * k, flash), flash > 0 ? WHITE : pale);
                }
            }
            default -> {
            }
        }
    }

    /** Motes trace converging lines from below the station up to the core. */
    private static void signal(PoseStack stack, MultiBufferSource buffers, EnderKeeperClient.State s,
                       Vector3f eye, Vec3 camera, float time, int pale) {
        // The motes stop once the dragon stage begins.
        if (time >= EnderKeeperSequence.DRAGON) {
            return;
        }
        // The fade drops to 45% strength once PILLARS has passed.
        float fade = Fx.in(time, 2.0F, 12.0F) * (time < EnderKeeperSequence.PILLARS ? 1.0F : 0.45F);
        int j = 0;
        // One column of motes for each of the four horizontal directions; j offsets the phase of
        // each by 5.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            // Each column starts 8 blocks below the station and 2 blocks out to the side.
            BlockPos pillar = s.station().below(8).relative(d, 2);
            Vector3f from = rel(new Vec3(pillar.getX() + 0.5, pillar.getY() + 1.4, pillar.getZ() + 0.5), camera);
            for (int k = 0; k < 3; k++) {
                // Three motes spaced a third apart loop from 0 to 1. At time 9, j = 0 and k = 1:
                // 0.5 + 0.333 = 0.833.
                float u = ((time + j * 5) / 18.0F + k / 3.0F) % 1.0F;
                Vector3f at = new Vector3f(from).lerp(eye, u);
                // sin(u·π) makes each mote fade out at both ends of its path, and the leading mote
                // is white.
                halo(stack, buffers, at, 0.9F, fade * Mth.sin(u * Mth.PI), k == 0 ? WHITE : pale);
            }
            j++;
        }
    }

    /** The marker rings around the dragon: three bands, alternate ones spinning the other way. */
    private static void rings(PoseStack stack, MultiBufferSource buffers, Vector3f dragon,
                      float time, float a, int magenta, int pale) {
        VertexConsumer glow = buffers.getBuffer(FxRenderTypes.GLOW);
        stack.pushPose();
        stack.translate(dragon.x, dragon.y, dragon.z);
        for (int i = 0; i < 3; i++) {
            // The band heights sit at -2.5, 0 and 2.5, and each bobs by up to 0.8 with its own
            // phase.
            float y = -2.5F + 2.5F * i + 0.8F * Mth.sin(time * 0.05F + i * 2);
            // Even bands spin one way and the odd band the other; only the middle band is pale.
            Fx.softRing(glow, stack.last(), 64, 9 + 2 * i, 0.35F, y,
                    time * (i % 2 == 0 ? 0.02F : -0.03F),
                    Fx.argb(0.55F * a, i == 1 ? pale : magenta));
        }
        stack.popPose();
    }

    private static void halo(PoseStack stack, MultiBufferSource buffers, Vector3f at, float size,
                     float alpha, int rgb) {
        // Near-invisible halos are skipped so they add no geometry.
        if (alpha <= 0.005F) {
            return;
        }
        stack.pushPose();
        stack.translate(at.x, at.y, at.z);
        // The alpha is capped at 1 because callers can pass more; phase 4's spike halo reaches 0.7
        // × 2.5.
        Fx.billboard(stack, buffers.getBuffer(FxRenderTypes.glow(HALO)), size, 0.0F,
                Fx.argb(Math.min(1.0F, alpha), rgb));
        stack.popPose();
    }

    /**
     * Every beam shares the glow render type with the beam texture, so strips are batched
     * together.
     */
    private static VertexConsumer beam(MultiBufferSource buffers) {
        return buffers.getBuffer(FxRenderTypes.glow(BEAM));
    }

    private static Vector3f rel(Vec3 at, Vec3 camera) {
        // The subtraction happens in double before the cast, which keeps precision when positions
        // are far from the origin.
        return new Vector3f((float) (at.x - camera.x), (float) (at.y - camera.y), (float) (at.z - camera.z));
    }

    /**
     * The dragon hologram built up by the arena scan above the core, sinking away at the end.
     */
    private static void hologram(RenderLevelStageEvent event, EnderKeeperClient.Pose p, float partial) {
        EnderKeeperClient.State s = EnderKeeperClient.state();
        // The hologram exists only in phase 1.
        if (s == null || s.phase() != 1) {
            return;
        }
        float time = EnderKeeperClient.time(partial);
        // Drawn from the start of the scan until 262.
        if (time < EnderKeeperSequence.SCAN_FROM || time > 262.0F) {
            return;
        }
        float build = Fx.clamp01(EnderKeeperSequence.scan(time));
        // vanish eases from 0 at 246 to 1 at 262 and drives both the sinking and the shrinking.
        float vanish = Fx.ease((time - 246.0F) / 16.0F);
        // At full vanish the life drops to 40% of its faded-in value.
        float life = Fx.in(time, EnderKeeperSequence.SCAN_FROM, 8.0F) * (1.0F - vanish * 0.6F);
        float flick = 0.85F + 0.15F * Mth.sin(time * 1.3F);
        int rgb = PINK;
        Vec3 camera = event.getCamera().getPosition();
        // The foot starts 3.4 above the core centre, sinks to it as vanish reaches 1, and bobs by
        // 0.2.
        Vec3 foot = p.centre().add(0.0, 3.4 * (1.0F - vanish) + 0.2 * Mth.sin(time * 0.1F), 0.0);
        PoseStack stack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        stack.pushPose();
        try {
            stack.translate(foot.x - camera.x, foot.y - camera.y, foot.z - camera.z);
            // The scale is 0.13 times the core's scale, shrinking to 5% of that at full vanish.
            DragonLook.hologram(stack, buffers, 0.13F * (1.0F - vanish * 0.95F) * p.scale(),
                    time * 1.6F, build, life * flick, rgb, time);
            // Flushed here so the hologram is drawn while onRenderStage still has the fog pushed
            // back.
            buffers.endBatch();
        } finally {
            stack.popPose();
        }
    }

    @SubscribeEvent
    public static void onRenderStage(RenderLevelStageEvent event) {
        // Only the after-entities stage draws, so the core appears once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        EnderKeeperClient.Pose p = EnderKeeperClient.pose(partial);
        CoreBlockEntity core = EnderKeeperClient.phantom();
        // Bails out without a pose, without a phantom core entity, or when the core has shrunk to
        // nearly nothing.
        if (p == null || core == null || p.scale() <= 0.01F) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        BlockEntityRenderer<CoreBlockEntity> renderer =
                mc.getBlockEntityRenderDispatcher().getRenderer(core);
        // A core type with no registered renderer draws nothing.
        if (renderer == null) {
            return;
        }
        Vec3 camera = event.getCamera().getPosition();
        PoseStack stack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // Flushes earlier geometry before the fog is changed.
        buffers.endBatch();
        float savedStart = RenderSystem.getShaderFogStart();
        float savedEnd = RenderSystem.getShaderFogEnd();
        // Push the fog back for the rig, then put it back as it was.
        RenderSystem.setShaderFogStart(Math.max(savedStart, 32.0F));
        RenderSystem.setShaderFogEnd(Math.max(savedEnd, 160.0F));
        stack.pushPose();
        try {
            // The scan hologram draws first.
            hologram(event, p, partial);
            // Offsets by half a block in x and z so that at() marks the block's horizontal centre
            // and its base.
            stack.translate(p.at().x - 0.5 - camera.x,
                    p.at().y - camera.y,
                    p.at().z - 0.5 - camera.z);
            // Scales around the block's centre, so the core shrinks in place rather than toward a
            // corner.
            stack.translate(0.5, 0.5, 0.5);
            stack.scale(p.scale(), p.scale(), p.scale());
            stack.translate(-0.5, -0.5, -0.5);
            // Full-bright light and no overlay, so world lighting does not darken the core.
            renderer.render(core, partial, stack, buffers, LightTexture.FULL_BRIGHT,
                    OverlayTexture.NO_OVERLAY);
            buffers.endBatch();
        } finally {
            // The pose is popped and both fog values are restored even when rendering throws.
            stack.popPose();
            RenderSystem.setShaderFogStart(savedStart);
            RenderSystem.setShaderFogEnd(savedEnd);
        }
    }
}

/*
 * Draws the core's GeckoLib block model and, each frame, temporarily overrides bone rotation,
 * height and scale to show the activation or trial effect that applies to that core; for the
 * emerald variant it also colours each vertex with a shimmer. prepare reads all effect state once
 * per core and partial tick into the frame fields. preRender and renderChildBones both call
 * prepare, guarded by frameCore and framePartial; renderChildBones then edits each child bone from
 * those fields, snapshotting it first and restoring it after the superclass draws. State that must
 * outlive a frame, the frozen ring poses and the emerald beat phase, is kept in weak maps keyed by
 * block entity. The shimmer path relies on call order: shimmer sets a time, actuallyRender on a
 * re-render stores the inverse model pose and the eye in model space, renderCubesOfBone flags the
 * veins bone, and createVerticesOfQuad colours each vertex from that state.
 */
package fun.zalvelio.cores.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fun.zalvelio.cores.ActivationClock;
import fun.zalvelio.cores.ActivationStyle;
import fun.zalvelio.cores.CoreColor;
import fun.zalvelio.cores.CoreSize;
import fun.zalvelio.cores.block.CoreBlockEntity;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.renderer.GeoBlockRenderer;

/**
 * Renderiza o model do Core e ajusta os bones de acordo com o efeito ativo em cada quadro.
 */
public class CoreRenderer extends GeoBlockRenderer<CoreBlockEntity> {

    /** Rotação, altura e escala de um bone, pra restaurar depois de renderizar. */
    private record Saved(GeoBone bone, float rx, float ry, float rz, float y, float sx, float sy, float sz) {

        /**
         * Captures the seven values that renderChildBones may overwrite, so restore can put the
         * bone back exactly as the animation left it.
         */
        static Saved of(final GeoBone b) {
            return new Saved(b, b.getRotX(), b.getRotY(), b.getRotZ(), b.getPosY(), b.getScaleX(), b.getScaleY(), b.getScaleZ());
        }

        /**
         * Writes back all seven captured values, undoing every per-frame override on this bone,
         * whichever branches changed it.
         */
        void restore() {
            this.bone.setRotX(this.rx);
            this.bone.setRotY(this.ry);
            this.bone.setRotZ(this.rz);
            this.bone.setPosY(this.y);
            this.bone.setScaleX(this.sx);
            this.bone.setScaleY(this.sy);
            this.bone.setScaleZ(this.sz);
        }
    }

    /**
     * Activation currently running at this core's position, or null when none is running; many
     * other frame fields are derived from it.
     */
    private ActivationEffects.Running frameRun;
    private FrozenRings frameFrozen;
    /**
     * Ticks elapsed since the SILENCE burst, including the partial tick, or -1 when the running
     * style is not SILENCE.
     */
    private float frameSince;
    /** Pitch extra da esfera neste quadro. */
    private float framePitch;
    /** Altura do lift na forja, ou NaN fora dela. */
    private float frameLift = Float.NaN;
    /** Quanto do efeito sculk está ativo neste frame, e o pulso dele. */
    private float echoActive;
    private float echoPulse;
    /** Quanto a esfera do coração olha pra baixo neste frame, e o pulso de interferência. */
    private float heartDown;
    private float heartPulse;
    /**
     * Yaw at index 0 and pitch at index 1 for the sculk sphere; it is assigned and read only while
     * frameSculk is true.
     */
    private float[] echoAim;
    private boolean frameSculk;
    private boolean frameEnder;
    /**
     * Reused buffer that EnderGaze.aim fills each frame, with yaw at index 0 and pitch at index 1,
     * so no array is allocated per frame.
     */
    private final float[] enderAim = new float[2];
    /**
     * True for the first 54 ticks after the burst, while the ring poses are held still.
     */
    private boolean frameStopped;
    /**
     * True for the 12 ticks after the stop, while the rings blend back to their animation.
     */
    private boolean frameRelease;
    /** Núcleo e quadro de quando o estado foi lido — um redraw dentro do mesmo quadro não relê. */
    private CoreBlockEntity frameCore;
    /**
     * Starts as NaN, so the first equality check against any partial tick fails and forces a first
     * prepare.
     */
    private float framePartial = Float.NaN;

    /** Volta do ângulo guardado pro atual pelo caminho mais curto, na proporção de blend. */
    private static float resumeAngle(final float held, final float current, final float blend) {
        // atan2 of the sine and cosine wraps the difference into -π..π. For example, held 3.0 and
        // current -3.0 give a raw difference of -6.0, which wraps to about 0.283; with blend 0.5
        // the result is about 3.142, which crosses π instead of swinging back through zero.
        final float delta = (float) Math.atan2(Math.sin(current - held), Math.cos(current - held));
        return held + delta * blend;
    }

    /** Leitura única do estado do que o efeito muda naquele quadro. */
    private void prepare(final CoreBlockEntity core, final float partialTick) {
        // The cache keys are recorded first, so preRender and renderChildBones can see that this
        // core and tick are already prepared.
        this.frameCore = core;
        this.framePartial = partialTick;
        final ClientLevel level = Minecraft.getInstance().level;
        this.frameRun = ActivationEffects.running(core.getBlockPos());
        // No estilo SILENCE os anéis ficam parados depois do burst e então voltam a girar.
        this.frameSince = -1F;
        // Only SILENCE sets frameSince. For every other style it stays -1, so both the stopped
        // window and the release window stay false.
        if (this.frameRun != null && level != null && this.frameRun.style == ActivationStyle.SILENCE) {
            this.frameSince = (level.getGameTime() - this.frameRun.start) + partialTick - ActivationClock.burstTick(this.frameRun.ticks);
        }
        // Length of the stop window in ticks. For example, since 30 is stopped, since 60 is
        // release (54 to 66), and since 70 is neither, which drops the frozen poses.
        float bells = 54F;
        this.frameStopped = this.frameSince >= 0F && this.frameSince < bells;
        this.frameRelease = this.frameSince >= bells && this.frameSince < bells + 12F;

        // Pose dos anéis guardada enquanto estão parados e durante a volta.
        if (!this.frameStopped && !this.frameRelease) this.frozenRings.remove(core);
        // During release the entry saved while stopped is reused. If no stopped frame was ever
        // drawn, it is null and the rings are not adjusted.
        this.frameFrozen = this.frozenRings.get(core);
        // A different start time means a new activation. A fresh FrozenRings replaces the old one,
        // so poses from an earlier run are not reused.
        if (this.frameStopped && (this.frameFrozen == null || this.frameFrozen.start != this.frameRun.start)) {
            this.frameFrozen = new FrozenRings(this.frameRun.start);
            this.frozenRings.put(core, this.frameFrozen);
        }

        // Reset every frame, so a forge core whose effect has ended falls back to its animated
        // lift.
        this.frameLift = Float.NaN;
        // The lift height follows PulsarSequence.centre for the current activation progress and is
        // scaled by 16 into the value written to the bone's Y position.
        if (core.color() == CoreColor.FORGE && this.frameRun != null && level != null) {
            final float progress = ActivationClock.progress(level.getGameTime() - this.frameRun.start + partialTick, this.frameRun.ticks);
            final float centre = PulsarSequence.centre(core.size() == CoreSize.LARGE, progress);
            this.frameLift = centre * 16F;
        }

        // Both heart values fall back to 0 for other sizes, which disables every heart branch in
        // renderChildBones.
        this.heartDown = core.size() == CoreSize.HEART ? HeartTrialClient.lookDown(core.getBlockPos(), partialTick) : 0F;
        this.heartPulse = core.size() == CoreSize.HEART ? HeartTrialClient.interference(core.getBlockPos(), partialTick) : 0F;

        // For hard hearts the trial look-down value is replaced by a negative eased pulse taken
        // from the activation progress, so the sphere turns the opposite way.
        if (core.size() == CoreSize.HEART && this.frameRun != null && this.frameRun.hardHeart && level != null) {
            final float p = ActivationEffects.progress(core.getBlockPos(), partialTick);
            this.heartDown = -Fx.in(p, 0.38F, 0.14F) * Fx.out(p, 0.70F, 0.25F);
        }
        // Checked after the hard-heart case, so if both flags are set, the absolute-heart timing
        // wins.
        if (core.size() == CoreSize.HEART && this.frameRun != null && this.frameRun.absoluteHeart && level != null) {
            final float p = ActivationEffects.progress(core.getBlockPos(), partialTick);
            this.heartDown = -Fx.in(p, 0.58000004F, 0.05F) * Fx.out(p, 0.82F, 0.10F);
        }

        // The emerald beat advances only when a core of that size is prepared, using world time
        // plus the partial tick as its clock.
        if (core.size() == CoreSize.EMERALD && level != null) emerald(core, level.getGameTime() + partialTick, partialTick);

        // Sculk values are assigned only for sculk cores. For other cores the old values stay in
        // the fields but are never read, because every use is guarded by frameSculk.
        this.frameSculk = core.color() == CoreColor.SCULK;
        if (this.frameSculk) {
            this.echoActive = SculkMotion.envelope(EchoVision.progress(core, partialTick));
            this.echoPulse = EchoVision.pulse(core.getBlockPos(), partialTick);
            this.echoAim = EchoVision.aim(core.getBlockPos(), partialTick);
        }

        // For ender cores the gaze angles are written straight into the reused enderAim buffer.
        this.frameEnder = core.color() == CoreColor.ENDER;
        if (this.frameEnder) {
            EnderGaze.aim(core, partialTick, this.enderAim);
        }

        // The generic sphere pitch is zeroed for sculk and ender cores, because those cores set
        // the sphere's rotation themselves.
        this.framePitch = this.frameSculk || this.frameEnder ? 0F : CoreAim.spherePitch(core, partialTick);
    }

    @Override
    public void preRender(final PoseStack poseStack, final CoreBlockEntity core, final BakedGeoModel model,
                          final MultiBufferSource bufferSource, final VertexConsumer buffer, final boolean isReRender,
                          final float partialTick, final int packedLight, final int packedOverlay, final int colour) {
        // The superclass runs first. On a re-render for the same core and partial tick, the state
        // read on the first pass is kept, so both passes show identical poses.
        super.preRender(poseStack, core, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
        if (isReRender && this.frameCore == core && this.framePartial == partialTick) return;
        this.prepare(core, partialTick);
    }

    /** Rotação de um anel. */
    private record RingPose(float x, float y, float z) {}

    /** Poses guardadas dos anéis para uma ativação (identificada pelo início). */
    private static final class FrozenRings {
        /**
         * Game time at which the activation began; prepare compares it to recognise a new run.
         */
        final long start;
        /**
         * Held rotation per bone name, filled lazily while the rings are stopped.
         */
        final java.util.Map<String, RingPose> rotations = new java.util.HashMap<>();

        FrozenRings(final long start) {
            this.start = start;
        }
    }

    /** WeakHashMap: núcleo descarregado sai sozinho, sem hook de teardown. */
    private final java.util.Map<CoreBlockEntity, FrozenRings> frozenRings = new WeakHashMap<>();

    /**
     * Uses the core's GeckoLib model and adds the heart-rage and glow layers, in that order.
     */
    public CoreRenderer(final BlockEntityRendererProvider.Context context) {
        super(new CoreGeoModel());
        this.addRenderLayer(new HeartRageLayer(this));
        this.addRenderLayer(new CoreGlowLayer(this));
    }

    @Override
    public AABB getRenderBoundingBox(final CoreBlockEntity blockEntity) {
        // Durante o efeito (ou o Trial do coração) nada pode ser cortado.
        if (ActivationEffects.isRunning(blockEntity.getBlockPos())
                || blockEntity.size() == CoreSize.HEART && HeartTrialClient.isAt(blockEntity.getBlockPos())) {
            // An infinite box stops the renderer from being culled while the effect or the heart
            // trial may draw far outside the block.
            return AABB.INFINITE;
        }
        // Starts from the unit block box. For example, size 3 gives half 1 and an inflation of 2
        // per side, a box 5 blocks wide; a forge core adds 0.5 per side.
        final double half = (blockEntity.size().blocks - 1) / 2.0D;
        return new AABB(blockEntity.getBlockPos())
                // a forja ganha meio bloco a mais
                .inflate(half + 1D + (blockEntity.color() == CoreColor.FORGE ? 0.5D : 0D));
    }

    @Override
    public boolean shouldRenderOffScreen(final CoreBlockEntity blockEntity) {
        // Always true, so culling is left to the bounding box and the distance check.
        return true;
    }

    /**
     * Fixed distance of 256, independent of size or effect.
     */
    public int getViewDistance() {
        return 256;
    }

    @Override
    public boolean shouldRender(final CoreBlockEntity blockEntity, final Vec3 cameraPos) {
        // durante o efeito o alcance sobe pra 512 blocos
        final double blocks = ActivationEffects.isRunning(blockEntity.getBlockPos()) ? 512D : blockEntity.size().viewDistance;
        // Measured from the block's centre to the camera; during an effect the range is 512,
        // otherwise the size's own viewDistance.
        return Vec3.atCenterOf(blockEntity.getBlockPos()).closerThan(cameraPos, blocks);
    }

    @Override
    public void renderChildBones(final PoseStack poseStack, final CoreBlockEntity core, final GeoBone bone,
                                 final RenderType renderType, final MultiBufferSource bufferSource,
                                 final VertexConsumer buffer, final boolean isReRender, final float partialTick,
                                 final int packedLight, final int packedOverlay, final int color) {
        // Prepares again whenever this call is for a different core or tick than the cached state,
        // for example when preRender did not run for it.
        if (this.frameCore != core || this.framePartial != partialTick) this.prepare(core, partialTick);
        // Allocated only when the first bone is changed, so frames with no overrides create no
        // list.
        java.util.List<Saved> saved = null;
        for (final GeoBone child : bone.getChildBones()) {
            final String name = child.getName();
            boolean touched = false;
            // Forja: o lift vai pra altura calculada, com escala neutra.
            if (name.equals("lift") && !Float.isNaN(this.frameLift)) {
                saved = keep(saved, child);
                touched = true;
                child.setPosY(this.frameLift);
                child.setScaleX(1F);
                child.setScaleY(1F);
                child.setScaleZ(1F);
            }
            // Sculk: o corpo sobe (24 no grande, 16 nos demais) e pulsa.
            if (this.frameSculk && name.equals("lift")) {
                // The touched flag lets each bone be snapshotted only once. A second snapshot
                // would hold already-edited values, and because restore runs in list order it
                // would undo the real reset.
                if (!touched) {
                    saved = keep(saved, child);
                    touched = true;
                }
                // Height scales with the envelope. For example, echoActive 0.5 on a large core
                // gives 12, and on other sizes gives 8.
                child.setPosY(this.echoActive * (core.size() == CoreSize.LARGE ? 24 : 16));
                // A full pulse of 1 grows the lift by 1.2 percent on each axis.
                final float grow = 1F + 0.012F * this.echoPulse;
                child.setScaleX(grow);
                child.setScaleY(grow);
                child.setScaleZ(grow);
            }
            // Sculk: os bones animados se inclinam e crescem com o efeito (SculkMotion).
            if (this.frameSculk && name.endsWith("_act")) {
                if (!touched) {
                    saved = keep(saved, child);
                    touched = true;
                }
                // ring_2, ring_4 and energy_2 bones bank the opposite way to the others, so
                // neighbouring rings tilt apart.
                final float dir = name.contains("ring_2") || name.contains("ring_4") || name.contains("energy_2") ? -1F : 1F;
                // The animated rotation is cleared first, so the bank below is the only rotation
                // on these bones.
                child.setRotX(0F);
                child.setRotY(0F);
                child.setRotZ(0F);
                if (!name.equals("sphere_act")) {
                    // 0.5585 rad is 32°. It is reached when echoActive is 1; for example, at 0.5
                    // it is 16°.
                    final float bank = dir * 0.5585054F * this.echoActive; // 32º
                    if (name.contains("ring_2") || name.equals("energy_2_act")) child.setRotX(bank);
                    else if (name.contains("ring_3")) child.setRotZ(bank);
                    else child.setRotY(bank);
                }
                // The extra scale for each bone comes from SculkMotion by bone name and is
                // weighted by the effect envelope.
                final float pop = 1F + SculkMotion.extraScale(name) * this.echoActive;
                child.setScaleX(pop);
                child.setScaleY(pop);
                child.setScaleZ(pop);
            }
            // Ender: zera a rotação animada da esfera interna
            if (this.frameEnder) {
                // Only the inner sphere is cleared. The outer sphere is aimed further down in the
                // sphere branch.
                if (name.equals("sphere_act")) {
                    if (!touched) {
                        saved = keep(saved, child);
                        touched = true;
                    }
                    child.setRotX(0F);
                    child.setRotY(0F);
                    child.setRotZ(0F);
                }
            }
            // Anéis e energia: seguram a pose guardada enquanto parados e voltam à animação
            // pelo caminho mais curto durante a soltura.
            final boolean glyph = name.startsWith("ring_") || name.startsWith("energy_");
            // ring_ and energy_ names also match the _act bones, so this runs after the sculk
            // edits above and freezes those edited values.
            if (glyph && this.frameFrozen != null && (this.frameStopped || this.frameRelease)) {
                // The current rotation is read after any earlier edits in this iteration, so it
                // includes them.
                final RingPose actual = new RingPose(child.getRotX(), child.getRotY(), child.getRotZ());
                final RingPose frozen = this.frameStopped
                        ? this.frameFrozen.rotations.computeIfAbsent(name, key -> actual)
                        : this.frameFrozen.rotations.get(name);
                // During release a bone with no stored pose is left untouched.
                if (frozen != null) {
                    if (!touched) {
                        saved = keep(saved, child);
                        touched = true;
                    }
                    // While stopped, mix is 0 and resumeAngle returns the held pose. During
                    // release the ramp is given 54 and 12, which matches the 54 to 66 tick release
                    // window.
                    final float mix = this.frameStopped ? 0F : Fx.in(this.frameSince, 54F, 12F);
                    child.setRotX(resumeAngle(frozen.x, actual.x, mix));
                    child.setRotY(resumeAngle(frozen.y, actual.y, mix));
                    child.setRotZ(resumeAngle(frozen.z, actual.z, mix));
                }
            }
            // Interferência do coração: a esfera interna torce e se deforma a cada pulso.
            if (this.heartPulse > 0F && name.equals("sphere_act")) {
                if (!touched) {
                    saved = keep(saved, child);
                    touched = true;
                }
                // Multiplies the current values, so it stacks on earlier edits. The restore after
                // drawing keeps these factors from adding up across frames. For example, a pulse
                // of 1 adds 0.045 rad and scales X by 1.028, Y by 0.98 and Z by 1.014.
                child.setRotZ(child.getRotZ() + this.heartPulse * 0.045F);
                child.setScaleX(child.getScaleX() * (1F + 0.028F * this.heartPulse));
                child.setScaleY(child.getScaleY() * (1F - 0.020F * this.heartPulse));
                child.setScaleZ(child.getScaleZ() * (1F + 0.014F * this.heartPulse));
            }
            // Coração: enquanto olha pra baixo, a rotação animada da esfera interna diminui.
            if (core.size() == CoreSize.HEART && name.equals("sphere_act") && this.heartDown != 0F) {
                if (!touched) {
                    saved = keep(saved, child);
                    touched = true;
                }
                // Damps the inner sphere's spin in proportion to the look-down amount; at a
                // magnitude of 1, the X and Z rotation become zero.
                child.setRotX(child.getRotX() * (1F - Math.abs(this.heartDown)));
                child.setRotZ(child.getRotZ() * (1F - Math.abs(this.heartDown)));
            }
            // Emerald: o cubo pulsa na batida.
            if (name.equals("cube") && core.size() == CoreSize.EMERALD && this.emeraldBeat > 0F) {
                // Scale is multiplied, so it stacks on any earlier scale changes to the cube; for
                // example, a beat of 1 enlarges it by 3.5 percent.
                if (!touched) {
                    saved = keep(saved, child);
                    touched = true;
                }
                final float pulse = 1F + 0.035F * this.emeraldBeat;
                child.setScaleX(child.getScaleX() * pulse);
                child.setScaleY(child.getScaleY() * pulse);
                child.setScaleZ(child.getScaleZ() * pulse);
            }
            // The sphere branches are exclusive and checked in this order: heart first, then
            // ender, then sculk, then the generic pitch.
            if (name.equals("sphere")) {
                // Coração: a esfera gira até 90º pra baixo.
                if (core.size() == CoreSize.HEART && this.heartDown != 0F) {
                    if (!touched) {
                        saved = keep(saved, child);
                        touched = true;
                    }
                    // Blends the animated pitch toward a quarter turn. For example, heartDown 0.5
                    // gives half the animated rotX plus π/4, and heartDown 1 gives exactly π/2.
                    child.setRotX(child.getRotX() * (1F - Math.abs(this.heartDown)) + Mth.HALF_PI * this.heartDown);
                    child.setRotZ(child.getRotZ() * (1F - Math.abs(this.heartDown)));
                    continue;
                }
                // Ender: yaw e pitch do olhar, roll 0.
                if (this.frameEnder) {
                    if (!touched) {
                        saved = keep(saved, child);
                        touched = true;
                    }
                    // The yaw and pitch set here replace the animation outright, and the roll is
                    // set to zero.
                    child.setRotY(this.enderAim[0]);
                    child.setRotX(this.enderAim[1]);
                    child.setRotZ(0F);
                    continue;
                }
                // Sculk: a esfera mira a vibração e, com o efeito, gira pra cima.
                if (this.frameSculk) {
                    if (!touched) {
                        saved = keep(saved, child);
                        touched = true;
                    }
                    // Aims at the vibration while idle and fades the aim out as the effect grows.
                    // At echoActive 1 the yaw is 0 and the pitch is -π/2, pointing straight up.
                    child.setRotY(this.echoAim[0] * (1F - this.echoActive));
                    child.setRotX(this.echoAim[1] * (1F - this.echoActive) - Mth.HALF_PI * this.echoActive);
                    continue;
                }
                // The generic pitch is added on top of the animation rather than replacing it.
                if (this.framePitch != 0F) {
                    if (!touched) {
                        saved = keep(saved, child);
                        touched = true;
                    }
                    child.setRotX(child.getRotX() + this.framePitch);
                }
            }
        }
        // Restoring in finally returns the bones to their animated values even if drawing throws,
        // so the next frame starts from the unmodified animation.
        try {
            super.renderChildBones(poseStack, core, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, color);
        } finally {
            if (saved != null)
                for (final Saved state : saved) state.restore();
        }
    }

    /**
     * Creates the list on first use with room for four bones, then adds one snapshot taken before
     * any edit.
     */
    private static java.util.List<Saved> keep(java.util.List<Saved> list, final GeoBone child) {
        if (list == null) list = new java.util.ArrayList<>(4);
        list.add(Saved.of(child));
        return list;
    }

    /** Tempo do shimmer do Emerald, ou NaN quando desligado. */
    private float shimmerTime = Float.NaN;
    /**
     * Attention derived from the viewer's distance; it feeds the tempo, the beat and both shimmer
     * colour functions.
     */
    private float emeraldAttention;
    /**
     * Beat strength from EmeraldShimmer.beat. Above zero it scales the cube, and it is also passed
     * to the shimmer colour.
     */
    private float emeraldBeat;
    /**
     * Raw beat phase, passed to the vein colour as its pulse input.
     */
    private float emeraldPulse;
    /** Olho do espectador relativo à câmera. */
    private final Vector3f emeraldEye = new Vector3f();
    /** Olho do espectador no espaço do modelo. */
    private final Vector3f shimmerFocus = new Vector3f();
    /** Inversa da pose do modelo no re-render. */
    private final Matrix4f shimmerModel = new Matrix4f();

    /**
     * Turns the shimmer on for the passes that follow. The other shimmer methods act only while
     * this time is not NaN.
     */
    void shimmer(final float time) {
        this.shimmerTime = time;
    }

    /**
     * NaN switches the shimmer path off, so vertices go back to the superclass colouring.
     */
    void shimmerOff() {
        this.shimmerTime = Float.NaN;
    }

    /** Fase e último tempo de cada core, pra a batida andar continuamente. */
    private final Map<CoreBlockEntity, float[]> emeraldPhase = new WeakHashMap<>();

    /** Atenção do espectador, olho relativo à câmera e avanço da fase da batida do Emerald. */
    private void emerald(final CoreBlockEntity core, final float time, final float partialTick) {
        // Measures the viewer's eye against a point 2 blocks above the block's centre, the same
        // offset that actuallyRender later subtracts.
        final Minecraft mc = Minecraft.getInstance();
        final net.minecraft.world.phys.Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        // Falls back to the player when there is no camera entity, and to the camera position when
        // neither exists.
        final Entity viewer = mc.getCameraEntity() != null ? mc.getCameraEntity() : mc.player;
        final net.minecraft.world.phys.Vec3 eye = viewer != null ? viewer.getEyePosition(partialTick) : cam;
        final BlockPos p = core.getBlockPos();
        final float attention = EmeraldShimmer.attention(eye.distanceTo(new net.minecraft.world.phys.Vec3(
                p.getX() + 0.5, p.getY() + 2F, p.getZ() + 0.5)));
        this.emeraldAttention = attention;

        // Stored relative to the camera, so actuallyRender can map it through the inverse model
        // pose.
        this.emeraldEye.set((float) (eye.x - cam.x), (float) (eye.y - cam.y), (float) (eye.z - cam.z));

        // A new core starts at phase 0 with the current time, so its first step is zero.
        final float[] phase = this.emeraldPhase.computeIfAbsent(core, c -> new float[]{0F, time});
        // o passo de um frame fica entre 0 e 20 ticks
        final float dt = Math.max(0F, Math.min(20F, time - phase[1]));
        // Step size depends on attention through the tempo. Wrapping at 1024 keeps the float phase
        // small enough to stay precise.
        phase[0] = (phase[0] + dt * EmeraldShimmer.tempo(attention)) % 1024F;
        phase[1] = time;
        // Attention and phase have just been updated, so the beat reflects this frame.
        this.emeraldBeat = EmeraldShimmer.beat(phase[0], attention);
        this.emeraldPulse = phase[0];
    }

    @Override
    public void actuallyRender(final PoseStack poseStack, final CoreBlockEntity core, final BakedGeoModel model,
                               final RenderType renderType, final MultiBufferSource bufferSource,
                               final VertexConsumer buffer, final boolean isReRender, final float partialTick,
                               final int packedLight, final int packedOverlay, final int colour) {
        // Only re-render passes with the shimmer on record the model-space transform that
        // createVerticesOfQuad reads.
        if (isReRender && !Float.isNaN(this.shimmerTime)) {
            // leva o olho pro espaço do modelo
            this.shimmerModel.set(poseStack.last().pose()).invert();
            // The camera-relative eye becomes the shimmer focus in model space.
            this.shimmerModel.transformPosition(this.emeraldEye, this.shimmerFocus);
            // Lowering by 2 matches the +2 height of the point used for attention.
            this.shimmerFocus.y -= 2F;
        }
        super.actuallyRender(poseStack, core, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
    }

    /** Verdadeiro enquanto os cubos do bone "veins" são desenhados com o shimmer. */
    private boolean veinPass;

    @Override
    public void renderCubesOfBone(final PoseStack poseStack, final GeoBone bone, final VertexConsumer buffer,
                                  final int packedLight, final int packedOverlay, final int color) {
        // Set for each bone before its cubes are drawn, so only the bone named veins gets the
        // solid vein colouring.
        this.veinPass = !Float.isNaN(this.shimmerTime) && bone.getName().equals("veins");
        try {
            super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, color);
        } finally {
            // Cleared in finally, so the flag cannot leak into the next bone even if drawing
            // fails.
            this.veinPass = false;
        }
    }

    @Override
    public void createVerticesOfQuad(final GeoQuad quad, final Matrix4f poseState, final Vector3f normal,
                                     final VertexConsumer buffer, final int packedLight, final int packedOverlay,
                                     final int colour) {
        // With the shimmer off, vertices keep the superclass colouring.
        if (Float.isNaN(this.shimmerTime)) {
            super.createVerticesOfQuad(quad, poseState, normal, buffer, packedLight, packedOverlay, colour);
            return;
        }
        // cor por vértice: veias pela posição local, o resto pela posição no espaço do modelo
        final Vector3f f = this.shimmerFocus;
        // One scratch vector is reused for every vertex of the quad.
        final Vector3f view = new Vector3f();
        final boolean solid = this.veinPass;

        for (final GeoVertex vertex : quad.vertices()) {
            final Vector3f position = vertex.position();
            // The bone-local position is carried through the current pose, the same space the
            // vertex is written in.
            final Vector4f vertexPose = poseState.transform(new Vector4f(position.x(), position.y(), position.z(), 1F));

            // Mapped back through the stored inverse pose to get the vertex's position in model
            // space.
            this.shimmerModel.transformPosition(vertexPose.x(), vertexPose.y(), vertexPose.z(), view);
            // Vein cubes are coloured from their bone-local position and the beat phase. Other
            // cubes use their model-space position, the eye focus and the beat. Either way the
            // incoming colour is replaced.
            final int argb = solid
                    ? EmeraldShimmer.vein(position.x(), position.y(), position.z(), this.shimmerTime, this.emeraldPulse, this.emeraldAttention)
                    : EmeraldShimmer.colour(view.x, view.y, view.z, this.shimmerTime, f.x, f.y, f.z, this.emeraldAttention, this.emeraldBeat);
            // Written with the computed colour but the quad's own UVs, overlay, light and normal.
            buffer.addVertex(vertexPose.x(), vertexPose.y(), vertexPose.z(), argb, vertex.texU(), vertex.texV(),
                    packedOverlay, packedLight, normal.x(), normal.y(), normal.z());
        }
    }
}

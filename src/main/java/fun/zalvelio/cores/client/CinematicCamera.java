package fun.zalvelio.cores.client;

import fun.zalvelio.cores.ActivationClock;
import fun.zalvelio.cores.ActivationStyle;
import fun.zalvelio.cores.CoreSize;
import fun.zalvelio.cores.network.ActivationSkipPayload;
import fun.zalvelio.cores.network.HeartSkipPayload;

import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

/**
 * The activation becomes a filmed event: a scripted free-camera orbit
 * while the choreography plays, the first-person hand and most HUD
 * elements hidden, player input frozen, and letterbox bars framing the
 * screen with a quiet skip prompt. Enter skips the scene.
 */
@EventBusSubscriber(modid = "trcores", value = Dist.CLIENT)
public final class CinematicCamera {
    private CinematicCamera() {}

    /**
     * The one run being filmed; null when the screen is the player's own.
     */
    private static ActivationEffects.Running scene;

    private static ClientLevel world;

    private static double azimuth;

    /** The cinematic camera pose in world space (degrees). */
    public record Pose(Vec3 position, float yaw, float pitch, float roll) {}

    // Game time the fade after a scene ends at, or -1.
    private static long fadeUntil = -1L;

    /**
     * The game time Enter was pressed, or -1 when no skip is pending.
     */
    private static long skipAt = -1L;

    private static Vec3 lastSafe = Vec3.ZERO;

    /** A scene has come on: start orbiting from the player's side. */
    static void start(ActivationEffects.Running run) {
        var mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            return;
        }
        // The Heart is only filmed for players close to it.
        if (run.style == ActivationStyle.HEART
                && mc.player.position().distanceTo(Vec3.atCenterOf(run.pos)) > 26.0) {
            return;
        }
        // Only one scene is filmed at a time.
        if (scene != null) {
            return;
        }
        scene = run;
        world = mc.level;
        fadeUntil = -1L;
        skipAt = -1L;
        // Seeds the unloaded-chunk fallback with the live camera so the first frame has a real
        // position.
        lastSafe = mc.gameRenderer.getMainCamera().getPosition();
        Vec3 offset = mc.player.position().subtract(Vec3.atCenterOf(run.pos));
        // The player's bearing from the core as atan2(x, z) matches CameraShot's sin for x and cos
        // for z, so the orbit opens on the player's side.
        azimuth = Math.atan2(offset.x, offset.z);
    }

    /** True while a presentation owns the screen. */
    public static boolean active() {
        return scene != null;
    }

    /**
     * Leaves azimuth and lastSafe alone, since start sets them afresh.
     */
    private static void reset() {
        scene = null;
        world = null;
        fadeUntil = -1L;
        skipAt = -1L;
    }

    /**
     * The camera pose for this frame, or {@code null} when the
     * renderer should keep the normal camera (no active scene, the
     * player dead, another world, outside the scene's span, or the
     * scene's effect no longer running).
     */
    public static Pose pose(Camera camera, float partial) {
        var mc = Minecraft.getInstance();
        if (scene == null
                || mc.player == null
                || mc.level != world
                || !mc.player.isAlive()) {
            return null;
        }
        // Ticks since the scene began, plus the frame's partial tick so the motion stays smooth.
        float time = world.getGameTime() - scene.start + partial;
        // Covers times outside 0..ticks, including a scene whose start is still ahead of the world
        // clock.
        if (time < 0 || time >= scene.ticks) {
            return null;
        }
        // The effect at this core was replaced or ended.
        if (ActivationEffects.running(scene.pos) != scene) {
            return null;
        }
        float p = ActivationClock.progress(time, scene.ticks);
        // Focus height above the core centre, per style.
        float focus;
        switch (scene.style) {
            case FORGE -> focus = PulsarSequence.centre(scene.size == CoreSize.LARGE, p) + 3.0f * scene.scale();
            case MATRIX -> {
                float rise = Fx.in(p, 0.02f, 0.30f);
                focus = 0.8f * MatrixShape.centre(p) * scene.scale() * rise;
            }
            case ENCHANT -> focus = 2.0f * scene.scale() * Fx.in(p, 0.03f, 0.30f)
                    + 2.4f * scene.scale() * Fx.in(p, 0.46f, 0.08f) * Fx.out(p, 0.76f, 0.10f);
            case DESERT -> {
                focus = 5.0f * scene.scale() * Fx.in(p, 0.05f, 0.40f);
            }
            case SILENCE -> {
                focus = 9.0f * scene.scale() * Fx.in(p, 0.06f, 0.40f);
            }
            case ENDER -> {
                float rest = 0.55f * EnderSequence.eyeHeight(scene.scale());
                float hover = EnderSequence.hoverBlocks(p, scene.size == CoreSize.LARGE) + scene.scale();
                focus = Mth.lerp(Fx.in(p, 0.06f, 0.14f) * Fx.out(p, 0.88f, 0.08f), hover, rest);
            }
            case VERDANT -> {
                // Eased on raw elapsed time rather than activation progress.
                float raw = time / scene.ticks;
                float tree = CoreAim.beamBase(ActivationStyle.VERDANT, scene.size, p);
                float eased = Fx.in(raw, 0.10f, 0.25f) * Fx.out(raw, 0.86f, 0.10f);
                focus = Mth.lerp(eased, tree, 3.219f * scene.scale());
            }
            case PRISM -> {
                // Rises to the prism, with a brief extra lift mid-scene.
                float poise = 2.6f * scene.scale() * Fx.in(p, 0.03f, 0.30f);
                focus = poise + 2.8f * scene.scale() * Fx.in(p, 0.50f, 0.06f) * Fx.out(p, 0.70f, 0.08f);
            }
            case RESONANCE -> focus = OrbitalMotion.centre(p) * scene.scale();
            case HEART -> {
                float eye = HeartFx.eye(p);
                float held = 4.0f * Fx.in(p, 0.03f, 0.30f);
                focus = eye + held;
            }
            default -> focus = 2.5f * scene.scale() * Fx.in(p, 0.03f, 0.35f);
        }
        // Base height of the camera's rise and the orbit's reach; most
        // styles rise from their focus.
        float height = focus;
        float span = 1.0f;
        // Only ENDER and VERDANT move the camera's base off the focus; the other cases change only
        // the reach.
        if (scene.style == ActivationStyle.ENDER) {
            height = EnderSequence.hoverBlocks(p, scene.size == CoreSize.LARGE);
        }
        if (scene.style == ActivationStyle.VERDANT) {
            float tree = CoreAim.beamBase(ActivationStyle.VERDANT, scene.size, p);
            // At scale 1 the camera rises from the tree's beam base itself; each unit of scale
            // above 1 adds 2.2 blocks.
            height = tree + 2.2f * (scene.scale() - 1f);
            span = 0.88f;
        }
        if (scene.style == ActivationStyle.PRISM) {
            span = 1.12f;
        }
        if (scene.style == ActivationStyle.ENCHANT) {
            span = 1.25f;
        }
        if (scene.style == ActivationStyle.HEART) {
            span = 1.6f;
        }
        if (scene.style == ActivationStyle.STORM) {
            // Look up toward the storm and pull out around the burst,
            // then settle back toward the end.
            float since = time - ActivationClock.burstTick(scene.ticks);
            float pause = since < 0 ? 1f : 0.38f + 0.62f * Fx.out(since, 4f, 34f);
            float up = Fx.in(p, 0.26f, 0.12f) * pause;
            float down = Fx.out(p, 0.80f, 0.10f);
            // The target look-at height is 14.88 blocks per unit of scale above the core.
            focus = Mth.lerp(up * down, focus, 14.88f * scene.scale());
            // The orbit widens by up to 40 percent around the burst.
            span = 1f + 0.40f * Fx.in(p, 0.26f, 0.12f) * down;
        }

        var shot = CameraShot.sample(time, scene.ticks, scene.size == CoreSize.LARGE, azimuth, focus, height, span);
        Vec3 centre = Vec3.atCenterOf(scene.pos);
        Vec3 lookAt = centre.add(shot.focus().x(), shot.focus().y(), shot.focus().z());
        Vec3 eye = centre.add(shot.camera().x(), shot.camera().y(), shot.camera().z());
        // A shot placed in an unloaded chunk can't be tested against
        // terrain; hold the last safe position instead.
        if (!world.hasChunkAt(BlockPos.containing(eye))) {
            eye = lastSafe;
        }

        // Pull the camera in front of any wall between it and the focus.
        var hit = world.clip(new ClipContext(lookAt, eye, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, mc.player));
        if (hit.getType() != HitResult.Type.MISS) {
            Vec3 back = eye.subtract(lookAt).normalize();
            // Backs off 0.65 blocks from the hit toward the focus so the camera sits in front of
            // the surface rather than on it.
            eye = hit.getLocation().subtract(back.scale(0.65));
            // This is closer than 2 blocks to the focus.
            if (eye.distanceToSqr(lookAt) < 4.0) {
                eye = camera.getPosition(); // no room to orbit; sit still
            }
        }

        // Fly in from the live first-person camera so activation never pops.
        eye = camera.getPosition().lerp(eye, shot.weight());
        // The next frame's fallback is the pose actually used, after the wall pull and the blend.
        lastSafe = eye;
        Vec3 forward = lookAt.subtract(eye);
        // Minecraft yaw 0 faces +z and -90 faces +x: forward (1, 0, 0) gives atan2(-1, 0) = -90.
        float yaw = (float) Math.toDegrees(Math.atan2(-forward.x, forward.z));
        // Negated because Minecraft pitch is positive when looking down.
        float pitch = -(float) Math.toDegrees(Math.atan2(forward.y, Math.sqrt(forward.x * forward.x + forward.z * forward.z)));
        // Take the shortest yaw turn from the live camera.
        float currentYaw = camera.getYRot();
        // Wraps the difference into -180..180. Going from a live -170 to a yaw of 170 is a
        // 340-degree difference, turned as -20.
        float turn = (float) Math.toDegrees(
                Math.atan2(Math.sin(Math.toRadians(yaw - currentYaw)), Math.cos(Math.toRadians(yaw - currentYaw))));
        yaw = currentYaw + turn * shot.weight();
        // Pitch stays within -90..90, so a plain lerp needs no wrapping.
        return new Pose(eye, yaw, camera.getXRot() + (pitch - camera.getXRot()) * shot.weight(), shot.roll());
    }

    /**
     * Where audio hears the scene from: three blocks off the core
     * toward the real camera.
     */
    public static Vec3 listenerPosition(Camera camera) {
        // Outside a scene, or in another world, audio stays at the real camera.
        if (scene == null || Minecraft.getInstance().level != world) {
            return camera.getPosition();
        }
        Vec3 centre = Vec3.atCenterOf(scene.pos);
        Vec3 toward = camera.getPosition().subtract(centre).normalize();
        return centre.add(toward.scale(3.0));
    }

    // -- Input freeze / skip -- //

    /** Ends the Heart's filmed presentation and fades back. */
    static void finishHeart(BlockPos corePos) {
        if (scene != null && scene.style == ActivationStyle.HEART && scene.pos.equals(corePos)) {
            scene = null;
            skipAt = -1L;
            if (world != null) {
                fadeUntil = world.getGameTime() + 16;
            }
        }
    }

    /** Enter or keypad Enter skips the scene (on press). */
    @SubscribeEvent
    public static void key(InputEvent.Key event) {
        var mc = Minecraft.getInstance();
        // While a screen is open, Enter belongs to chat or a menu. Once a skip is pending, further
        // presses are ignored.
        if (scene == null || world == null || mc.screen != null || skipAt >= 0) {
            return;
        }
        if (event.getAction() != GLFW.GLFW_PRESS) { // PRESS only
            return;
        }
        if (event.getKey() != GLFW.GLFW_KEY_ENTER && event.getKey() != GLFW.GLFW_KEY_KP_ENTER) { // Enter / numpad Enter
            return;
        }
        skipAt = world.getGameTime();
        // The presentation enters its closing fade from this frame.
        scene.presentationFadeAt = skipAt;
        if (scene.style == ActivationStyle.HEART) {
            // The Heart request is sent without the channel check used for other styles.
            PacketDistributor.sendToServer(new HeartSkipPayload(scene.pos));
        } else if (mc.getConnection() != null
                && mc.getConnection().hasChannel(ActivationSkipPayload.TYPE)) {
            // Server skip is requested only when the server supports it;
            // otherwise the skip stays local.
            PacketDistributor.sendToServer(new ActivationSkipPayload(scene.pos));
        }
    }

    /** Input freeze: no interactions during a scene. */
    @SubscribeEvent
    public static void interaction(InputEvent.InteractionKeyMappingTriggered event) {
        var player = Minecraft.getInstance().player;
        // Also blocked while the collapse freezes the player.
        if (active() || (player != null && CollapseVision.freeze(player))) {
            event.setCanceled(true);
            // Also stops the arm swing the cancelled click would play.
            event.setSwingHand(false);
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        // Leaving the filmed world, dying or losing the player drops everything, including a
        // pending fade.
        if (mc.level != world || mc.player == null || !mc.player.isAlive()) {
            reset();
            return;
        }
        // A skip completes once its 12-tick fade has played out.
        if (scene != null && skipAt >= 0 && world.getGameTime() - skipAt >= 12) {
            scene.presentationSkipped = true;
            scene = null;
            skipAt = -1L;
            fadeUntil = world.getGameTime() + 16;
            mc.player.displayClientMessage(Component.translatable("trcores.cinematic.skipped"), true);
        }
        // End the scene once its span has passed or its effect is gone.
        if (scene != null && (world.getGameTime() - scene.start >= scene.ticks
                || ActivationEffects.running(scene.pos) != scene)) {
            scene = null;
            // On a normal end the screen fades back from black over 16 ticks.
            fadeUntil = world.getGameTime() + 16;
        }
    }

    // -- View & presence hiding -- //

    @SubscribeEvent
    public static void hand(RenderHandEvent event) {
        if (active()) {
            event.setCanceled(true);
        }
    }

    /**
     * Only these vanilla layers are hidden; chat and all other layers still draw.
     */
    private static final Set<ResourceLocation> HIDDEN = Set.of(
            VanillaGuiLayers.HOTBAR,
            VanillaGuiLayers.CROSSHAIR,
            VanillaGuiLayers.JUMP_METER,
            VanillaGuiLayers.EXPERIENCE_BAR,
            VanillaGuiLayers.EXPERIENCE_LEVEL,
            VanillaGuiLayers.PLAYER_HEALTH,
            VanillaGuiLayers.ARMOR_LEVEL,
            VanillaGuiLayers.FOOD_LEVEL,
            VanillaGuiLayers.VEHICLE_HEALTH,
            VanillaGuiLayers.AIR_LEVEL,
            VanillaGuiLayers.SELECTED_ITEM_NAME,
            VanillaGuiLayers.SPECTATOR_TOOLTIP,
            VanillaGuiLayers.EFFECTS,
            VanillaGuiLayers.SCOREBOARD_SIDEBAR,
            VanillaGuiLayers.BOSS_OVERLAY);

    @SubscribeEvent
    public static void hud(RenderGuiLayerEvent.Pre event) {
        if (active() && HIDDEN.contains(event.getName())) {
            event.setCanceled(true);
        }
    }

    /** Freeze movement input. */
    @SubscribeEvent
    public static void input(MovementInputUpdateEvent event) {
        if (!active()) {
            return;
        }
        var in = event.getInput();
        // Zeroing both impulses and every key flag leaves the player standing still and not
        // sneaking.
        in.leftImpulse = 0f;
        in.forwardImpulse = 0f;
        in.up = in.down = in.left = in.right = in.jumping = false;
        in.shiftKeyDown = false;
    }

    // -- The letterbox, fades, and skip prompt -- //

    @SubscribeEvent
    public static void overlay(RenderGuiEvent.Post event) {
        var mc = Minecraft.getInstance();
        if (world == null || mc.level != world) {
            return;
        }
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        float fade = 0f;
        float bars = 0f;
        if (scene != null) {
            float time = world.getGameTime() - scene.start + partial;
            // Fade to black over 12 ticks after a skip, otherwise over
            // the scene's last 16 ticks.
            if (skipAt >= 0) {
                // This reaches full black just as tick ends the skipped scene 12 ticks later.
                fade = Fx.ssmooth((world.getGameTime() - skipAt + partial) / 12f);
            } else {
                fade = Fx.ssmooth((time - (scene.ticks - 16)) / 16f);
            }
            // Letterbox bars ease in and out over 42 ticks.
            bars = Fx.in(time, 0f, 42f) * Fx.out(time, scene.ticks - 42, 42f);
        } else if (fadeUntil > world.getGameTime()) {
            // With 16 ticks left this is full black, thinning to nothing at fadeUntil.
            fade = Fx.ssmooth((fadeUntil - world.getGameTime() - partial) / 16f);
        }

        GuiGraphics g = event.getGuiGraphics();
        int w = mc.getWindow().getGuiScaledWidth();
        int h = mc.getWindow().getGuiScaledHeight();

        // Letterbox bars.
        if (bars > 0.001f) {
            // Each bar covers up to a tenth of the screen height.
            int bar = (int) (h * 0.10f * bars);
            g.fill(0, 0, w, bar, 0xFF000000);
            g.fill(0, h - bar, w, h, 0xFF000000);
        }

        // The skip prompt in the bottom-right corner.
        if (scene != null && skipAt < 0 && mc.screen == null) {
            MutableComponent hint = Component.translatable("trcores.cinematic.skip");
            // Right-aligned with a 12-pixel margin, and never closer than 8 pixels to the left
            // edge.
            int x = Math.max(8, w - mc.font.width(hint) - 12);
            int y = h - 20;
            g.fill(x - 5, y - 4, w - 7, y + 12, 0xB0101420);
            g.drawString(mc.font, hint, x, y, 0xFFE0F4EE, true);
        }

        // The fade overlays everything, bars and prompt included.
        int alpha = (int) (Mth.clamp(fade, 0.0f, 1.0f) * 255.0f);
        if (alpha > 0) {
            // Black with the fade in the alpha byte: a fade of 0.5 gives alpha 127, so 0x7F000000.
            g.fill(0, 0, w, h, alpha << 24);
        }
    }

    // -- Teardown -- //

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        reset();
    }
}

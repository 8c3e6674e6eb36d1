package fun.zalvelio.cores.client;

import fun.zalvelio.cores.ActivationClock;
import fun.zalvelio.cores.ActivationStyle;
import fun.zalvelio.cores.CoreColor;
import fun.zalvelio.cores.CoreSize;
import fun.zalvelio.cores.activation.Spikes;
import fun.zalvelio.cores.block.CoreBlock;
import fun.zalvelio.cores.block.CoreBlockEntity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client-side driver for core awakenings. This class keeps the activation
 * lifecycle and event wiring; each style runs its own {@code tick(...)} script,
 * chosen by the style of the running awakening.
 */
@EventBusSubscriber(modid = "trcores", value = Dist.CLIENT)
public final class ActivationEffects {

    private ActivationEffects() {}

    /**
     * Starts the awakening as the player's own. A run that is only being
     * watched at this position is dropped first so it restarts with the camera.
     */
    public static void start(BlockPos pos) {
        // Only an observed run is dropped; if the player's own run is already live here, the
        // private start below sees the key and does nothing.
        Running run = running(pos);
        if (run != null && run.observer) RUNNING.remove(pos); // an observed run is replaced by the player's own
        start(pos, 1, false);
    }

    /** Plays the awakening as an observer: no camera takeover and no message. */
    public static void watch(BlockPos pos) {
        start(pos, 1, true);
    }

    /** Heart awakening: tier 2 plays the hard clip, tier 3 or more the absolute one. */
    public static void startHeart(BlockPos pos, int tier) {
        start(pos, tier, false);
    }

    /** Starts the fade-out of a non-Heart awakening; it is finished {@code SKIP_FADE} ticks later. */
    public static void end(BlockPos pos) {
        Running run = running(pos);
        ClientLevel level = Minecraft.getInstance().level;
        // Heart runs take no fade; they end through finishHeart or when the clock passes 1.
        if (run != null && level != null && run.style != ActivationStyle.HEART) {
            // Only the first end() sets the fade start, so repeated calls never push the finish
            // later.
            if (run.presentationFadeAt < 0) run.presentationFadeAt = level.getGameTime();
        }
    }

    /**
     * Leaves the run in RUNNING; the tick loop removes it through its iterator right after this
     * call.
     */
    private static void finish(ClientLevel level, Running run) {
        run.presentationSkipped = true;
        CameraQuake.stop(run.pos);
        AuraEffects.stop(run.pos);
        Object be = level.getBlockEntity(run.pos);
        if (be instanceof CoreBlockEntity core) core.stopTriggeredAnim("activation", run.style.animation);
    }

    private static void start(BlockPos pos, int heartTier, boolean watch) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;                        // awakenings only exist in a world
        if (!(level.getBlockState(pos).getBlock() instanceof CoreBlock block)) return;
        // Positions from a previous level would point at unrelated blocks, so the whole map is
        // reset when the level object changes.
        if (level != RUN_LEVEL) { RUNNING.clear(); RUN_LEVEL = level; } // never carry an effect over a world change
        // Dedupe: a second start on the same block pos must not stack another run.
        if (RUNNING.containsKey(pos)) return;

        // The run's clock starts at this game time, and its style and length come from the block's
        // color and size.
        RUNNING.put(pos, new Running(pos, block.size(), block.color(), level.getGameTime(), Spikes.groundY(level, pos, block.size())));
        boolean heart = block.size() == CoreSize.HEART;
        RUNNING.get(pos).observer = watch;
        // Only an exact tier 2 counts as hard; tier 1 or less plays as a normal Heart, and
        // non-Heart cores ignore the tier.
        RUNNING.get(pos).hardHeart = heart && heartTier == 2;
        RUNNING.get(pos).absoluteHeart = heart && heartTier >= 3;
        CoreSoundscape.start(RUNNING.get(pos));
        if (!watch) CinematicCamera.start(RUNNING.get(pos)); // only the player's own awakening takes the camera

        if (level.getBlockEntity(pos) instanceof CoreBlockEntity core) {
            // Heart tiers have their own clips; every other core plays its style's clip.
            String anim = heart && heartTier >= 3
                    ? "activate_heart_absolute"
                    : heart && heartTier == 2 ? "activate_heart_hard" : block.color().style(block.size()).animation;
            core.triggerAnim("activation", anim);
        }
        if (block.size() == CoreSize.HEART) HeartTrialClient.hovering(pos);
    }

    /** Ends a Heart awakening and plays the trial clip. */
    public static void finishHeart(BlockPos pos) {
        Running run = RUNNING.remove(pos);
        if (run == null || run.style != ActivationStyle.HEART) return;
        run.presentationSkipped = true;
        CinematicCamera.finishHeart(pos);
        CameraQuake.stop(pos);
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null && level.getBlockEntity(pos) instanceof CoreBlockEntity core)
            core.triggerAnim("activation", "trial");
    }

    /**
     * Answers only from the map; a run whose core was removed stays listed until the next client
     * tick.
     */
    public static boolean isRunning(BlockPos pos) { return !RUNNING.isEmpty() && RUNNING.containsKey(pos); }
    /** Read access to the live awakenings for the other client layers. */
    static Iterable<Running> all() { return RUNNING.values(); }
    static Running running(BlockPos pos) { return RUNNING.isEmpty() ? null : RUNNING.get(pos); }

    /**
     * Phase 0..1 for a live awakening, sub-tick smooth, on the same clock the
     * tick loop uses. {@code -1} when not running or outside 0..1.
     */
    public static float progress(BlockPos pos, float partialTick) {
        Running run = running(pos);
        ClientLevel level = Minecraft.getInstance().level;
        if (run == null || level == null) return -1f;
        // Example: start 100, game time 150, partialTick 0.5 gives t = 50.5 ticks.
        float t = (level.getGameTime() - run.start) + partialTick;
        float p = ActivationClock.progress(t, run.ticks);
        return (p < 0f || p > 1f) ? -1f : p;
    }

    /** The first frost awakening that is the player's own, or null. */
    static Running screenActivation() {
        // HashMap order is unspecified, so with several own frost runs any one of them may be
        // returned.
        for (Running r : RUNNING.values())
            if (r.style == ActivationStyle.FROST && !r.observer) return r;
        return null;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (RUNNING.isEmpty()) return; // near-free when idle
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Runs from another level, or with no level at all, are dropped rather than ticked.
        if (level == null || level != RUN_LEVEL) { RUNNING.clear(); return; }
        // Removal goes through this iterator so entries can leave mid-loop without a
        // ConcurrentModificationException.
        java.util.Iterator<Running> it = RUNNING.values().iterator();
        while (it.hasNext()) {
            Running run = it.next();
            long t = level.getGameTime() - run.start;
            float p = ActivationClock.progress(t, run.ticks);
            // Done when the animation completes or the core is gone.
            if (p > 1f || !(level.getBlockState(run.pos).getBlock() instanceof CoreBlock)) { it.remove(); continue; }

            // After end(): hold the run for SKIP_FADE ticks without ticking its script, then finish it.
            if (run.presentationFadeAt >= 0) {
                // Only non-Heart runs reach a finish here; a Heart run with a fade time set is
                // kept but no longer ticked.
                if (run.style != ActivationStyle.HEART
                        && level.getGameTime() - run.presentationFadeAt >= SKIP_FADE) { finish(level, run); it.remove(); }
                continue;
            }

            // Set around the script call so announce() can tell whether the current run is
            // observed.
            ticking = run;
            switch (run.style) {
                case CLASSIC -> ClassicScript.tick(mc, level, run, p);
                case RESONANCE -> ResonanceScript.tick(mc, level, run, p);
                case SILENCE -> SilenceScript.tick(mc, level, run, p);
                case MATRIX -> MatrixScript.tick(mc, level, run, p);
                case FORGE -> ForgeScript.tick(mc, level, run, p);
                case FROST -> GlacialScript.tick(mc, level, run, p);
                case DESERT -> SolarScript.tick(mc, level, run, p);
                case STORM -> StormScript.tick(mc, level, run, p);
                case VERDANT -> VerdantScript.tick(mc, level, run, p);
                case ENDER -> EnderScript.tick(mc, level, run, p);
                case PRISM -> PrismScript.tick(mc, level, run, p);
                case ENCHANT -> EnchantScript.tick(mc, level, run, p);
                case HEART -> HeartScript.tick(mc, level, run, p);
            }
            // Cleared so that an announce() outside a script is not treated as observed.
            ticking = null;
            if (DebugShots.ENABLED && !run.observer) DebugShots.tick(mc, run, p);
        }
    }

    /** Drop all run state when leaving a world. */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        RUNNING.clear();
        RUN_LEVEL = null;
    }

    // --- shared authoring helpers (called by the per-style scripts) -----------

    /** A sound played once when the progress reaches {@code at}. */
    record Cue(float at, java.util.function.Supplier<SoundEvent> sound, float volume, float pitch) {
        /**
         * Volume and pitch default to 1.
         */
        Cue(float at, java.util.function.Supplier<SoundEvent> sound) { this(at, sound, 1f, 1f); }
    }

    /** Fire timed cues as soon as the clock reaches them (each plays once). */
    static void cues(ClientLevel level, Running run, float p, List<Cue> cues) {
        // Sounds play from the block's center.
        double x = run.pos.getX() + 0.5, y = run.pos.getY() + 0.5, z = run.pos.getZ() + 0.5;
        // nextCue is a cursor, so the list must be sorted by rising at; several cues can fire in
        // one tick when p jumps past them.
        while (run.nextCue < cues.size() && p >= cues.get(run.nextCue).at()) {
            Cue cue = cues.get(run.nextCue++);
            level.playLocalSound(x, y, z, cue.sound().get(), SoundSource.BLOCKS, cue.volume(), cue.pitch(), false);
        }
    }

    /** Shows the awakened message on the action bar, except for observed runs. */
    static void announce(Minecraft mc, int color) {
        // With no script ticking, the message is shown.
        if (mc.player == null || (ticking != null && ticking.observer)) return;
        // The true flag puts the message on the action bar instead of in chat.
        mc.player.displayClientMessage(Component.translatable("message.trcores.awakened")
                .withStyle(Style.EMPTY.withColor(color).withBold(true)), true);
    }

    // ---- live state ----
    static final class Running {
        final BlockPos pos;
        final CoreSize size;
        final CoreColor color;
        final ActivationStyle style;
        final long start;
        final int ticks;
        final double groundY;
        final List<Spikes.Spike> spikes; // only generated for the frost style
        boolean presentationSkipped;
        /**
         * -1 means no fade has started; otherwise it holds the game time of end().
         */
        long presentationFadeAt = -1;
        boolean observer;                 // watched only: no camera takeover, no message
        boolean hardHeart;
        boolean absoluteHeart;
        int nextCue, nextShot, nextHoldShot;
        boolean burst;
        int emerged, sunk;
        Running(BlockPos pos, CoreSize size, CoreColor color, long start, double groundY) {
            this.pos = pos; this.size = size; this.color = color;
            this.style = color.style(size); this.start = start;
            this.ticks = style.ticks(size); this.groundY = groundY;
            // Every style except frost gets an empty list.
            this.spikes = style == ActivationStyle.FROST ? Spikes.generate(pos, size) : List.of();
        }
        float scale() { return size.fxScale; } // the core-size effect scale
    }
    /** The run whose script is ticking right now; read by {@link #announce}. */
    private static Running ticking;
    private static final Map<BlockPos, Running> RUNNING = new HashMap<>();
    private static final int SKIP_FADE = 14;   // ticks of fade-only after end()
    private static ClientLevel RUN_LEVEL;      // the client level these awakenings were run in — a world change drops them all
}

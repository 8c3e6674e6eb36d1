/*
 * Turns each trial hall's timeline into client-side sounds, particles and camera shake. On every
 * client tick, onClientTick visits each hall state from HeartTrialClient that lies within 80
 * blocks of the player. For each game tick since the last one it handled, it calls events, which
 * routes by attack kind to helpers (extreme, oblivion, lasers, waves, blasters, meteors and
 * others). These compare the attack-relative tick against times from HeartProtocol and
 * HeartExtreme, so a cue fires on the tick it matches. After that, loops keeps the looping sounds
 * up to date and sparks adds the per-tick particles. The static maps DONE, PLAYING and LOOPS,
 * together with duckUntil, carry state between ticks, while marks is called from outside with an
 * old and a new state.
 */
package fun.zalvelio.cores.client;

import fun.zalvelio.cores.CoreRegistry;
import fun.zalvelio.cores.HeartExtreme;
import fun.zalvelio.cores.HeartProtocol;
import fun.zalvelio.cores.particle.EnergyParticleOptions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.VibrationParticleOption;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.gameevent.BlockPositionSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Drives the trial's client cues: sounds and particles scripted off {@link HeartProtocol} at exact
 * ticks, plus distance-faded looping sounds.
 */
@EventBusSubscriber(modid = "trcores", value = Dist.CLIENT)
public final class HeartTrialScript {
    /**
     * Every member is static, and the private constructor keeps instances from being made.
     */
    private HeartTrialScript() {
    }

    /** Last game-tick processed per hall, so a frame that spans several ticks replays them. */
    private static final Map<BlockPos, Long> DONE = new HashMap<>();

    /**
     * Runs in the Post phase of each client tick. The wanted set collects the id of every loop
     * requested during this tick. Once the halls are processed, any loop that was not requested,
     * or whose sound has stopped, is flagged to fade out. With no level, no player or a paused
     * game, wanted stays empty, so every live loop begins fading.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Shake is advanced before any other check, so it keeps ticking on paused ticks and on
        // ticks with no level.
        HeartTrialClient.tickShake();
        var mc = Minecraft.getInstance();
        var level = mc.level;
        Set<String> wanted = new HashSet<>();
        if (level != null && mc.player != null && !mc.isPaused()) {
            // Cue timing follows the level's game time, not a count of client ticks, so the cues
            // stay on the same schedule as the shared timeline.
            long now = level.getGameTime();
            // Every listed hall is recorded here, including those skipped for distance, so DONE is
            // pruned only for halls that have vanished from the list.
            Set<BlockPos> seen = new HashSet<>();
            for (HeartTrialClient.State state : HeartTrialClient.all()) {
                seen.add(state.pos());
                // A hall beyond 80 blocks gets no cues, loops or particles. Its DONE entry keeps
                // its old value, so when the player returns, only the last few ticks are replayed.
                if (mc.player.position().distanceTo(state.centre()) > 80) continue;
                Long last = DONE.get(state.pos());
                // replay up to five missed ticks so no cue is skipped
                long from = last == null ? now : Math.max(last + 1, now - 5);
                // Example: last = 100 and now = 103 gives from = 101, so ticks 101, 102 and 103
                // run. If last = 100 and now = 200, from = 195, so only ticks 195 to 200 run. A
                // hall seen for the first time runs just the current tick.
                for (long tick = from; tick <= now; tick++) events(level, state, tick);
                // Stored after the replay, so the next client tick starts at now + 1 and no tick's
                // cues sound twice.
                DONE.put(state.pos(), now);
                // The loops and particle helpers take only the current tick and are not replayed.
                // Ticks that a frame skipped simply miss their particles.
                loops(mc, level, state, now, wanted);
                sparks(level, state, now);
                HeartAbsoluteScript.sparks(level, state, now);
                HeartAbsoluteScript.wind(mc, state, now);
            }
            // Drops halls that are no longer listed. A hall that comes back later starts fresh at
            // its current tick instead of replaying old ones.
            DONE.keySet().retainAll(seen);
            // while a battle track plays, the vanilla music stays off
            if (wanted.stream().anyMatch(k -> k.contains("/battle"))) mc.getMusicManager().stopPlaying();
        }
        // A loop stays in the map only if its id was requested this tick and its sound is still
        // playing. Otherwise done is set, so the loop's own tick fades it out, and the entry is
        // removed, so a later request creates a fresh instance.
        LOOPS.entrySet().removeIf(e -> {
            if (wanted.contains(e.getKey()) && !e.getValue().isStopped()) return false;
            e.getValue().done = true;
            return true;
        });
    }

    /** Until this game tick the battle music plays at half volume. */
    private static long duckUntil;

    /**
     * Ducks the battle music for 70 ticks from now.
     */
    static void duck(long now) {
        duck(now, 70);
    }

    /**
     * Sets the end tick rather than extending it. A later call with a shorter span therefore ends
     * the duck sooner.
     */
    static void duck(long now, int ticks) {
        duckUntil = now + ticks;
    }

    /** Ticks left at which the countdown beeps, each one higher in pitch. */
    private static final int[] BEEPS = {80, 60, 45, 34, 26, 20, 15, 11, 8, 5, 3};

    /**
     * Fires every cue scheduled for one game tick. t counts ticks since the stage began. a = t -
     * 80 is the attack tick, so the first 80 ticks of a stage are lead-in with only stage-start
     * cues. Because each game tick is passed in exactly once, each equality test below sounds
     * once.
     */
    private static void events(ClientLevel level, HeartTrialClient.State state, long tick) {
        int t = (int) (tick - state.start());
        // Stages 8 and 9 sound at the stage start before the kind is checked, so they play even
        // when there is no attack kind.
        if (t == 0 && state.stage() == 8) ui("passed", 1f);
        if (t == 0 && state.stage() == 9) ui("failed", 1f);
        HeartProtocol.Kind kind = state.kind();
        if (kind == null) return;
        // Example: 95 ticks into the stage, t = 95 and a = 15.
        int a = t - 80;
        float eye = state.eye();

        // Every stage that has a kind opens with a low alarm at its first tick.
        if (t == 0) play(level, state, 0, eye, 0, "alarm", 3.0f, 0.8f);

        // the enrage, 20 ticks before the attack ends, except for absolute seeds
        if (state.stage() == 4 && a == HeartProtocol.length(kind) - 20
                && !HeartProtocol.absolute(state.seed())) rage(level, state, tick, eye);

        // Negative a is still lead-in, and every kind script below counts from a = 0.
        if (a < 0) return;
        int seed = state.seed();
        switch (kind) {
            // the absolute kinds have their own script
            case TIMESTOP, EYE, SILENT, PULSAR, SPLIT, STORM, SIGIL, MATRIX, NEXUS, VINES -> HeartAbsoluteScript.events(level, state, kind, a, eye, tick);
            // These kinds get the round-and-phase handling in extreme, which receives the raw
            // attack tick.
            case MEMORY, PRISONS, RICOCHET, FAULTS, GUILLOTINE, TESSERACT, OBLIVION, CONSTELLATION, RHYTHM, LABYRINTH -> extreme(level, state, kind, a, eye);
            case ECLIPSE, CONDUITS -> {
                // phase repeats every field cycle. The charge sounds at phase 0 and the release at
                // the warning phase. For a cycle of 100 and a warning at 60, a = 260 gives phase
                // 60 and the release sounds.
                int phase = a % HeartProtocol.fieldCycle(kind);
                // The field cues stop once the attack length is reached, even though a keeps
                // counting.
                if (a < HeartProtocol.length(kind)) {
                    if (phase == 0) play(level, state, 0, eye, 0, kind.key() + "_charge", 2.8f,
                            kind == HeartProtocol.Kind.ECLIPSE ? 1.25f : 1.0f);
                    if (phase == HeartProtocol.fieldWarn(kind)) {
                        // The release sounds one block up at pitch 1, while the ECLIPSE charge
                        // above is pitched to 1.25.
                        play(level, state, 0, 1, 0, kind.key() + "_release", 3.2f, 1);
                        HeartTrialClient.shake(state.centre(), 0.14f, 18);
                    }
                }
            }
            case CALIBRATION -> {
                // r is the calibration round, and a negative value means no round is active.
                // countdown gets the ticks left until that round's strike, so it beeps at the
                // BEEPS values before each strike.
                int r = HeartProtocol.calibrationRound(a);
                if (r >= 0) countdown(level, state, HeartProtocol.calibrationStrike(r) - a, eye);
                // Each round ends with a strike at the centre, whose shake reaches 28 blocks.
                if (r >= 0 && a == HeartProtocol.calibrationStrike(r)) strike(level, state, 0, 0, 3.5f, 28);
            }
            case MARKS -> {
                // Every mark is checked each tick. left is the number of ticks until its lock.
                for (HeartProtocol.Mark m : HeartProtocol.marks()) {
                    int left = m.lock() - a;
                    // audible countdown to the lock
                    if (left == 40 || left == 25 || left == 14 || left == 7) uiAt(level, "alarm", 0.35f, 1.6f + (40 - left) * 0.01f);
                    // Over the last 60 ticks this ticks every 4 ticks (60, 56, down to 4), which
                    // is 15 ticks. At left = 40 it coincides with the alarm above.
                    if (left > 0 && left <= 60 && left % 4 == 0) uiAt(level, "lock", 0.25f, 1.8f);
                    // The lock itself sounds positionally from the eye height, unlike the UI beeps
                    // before it.
                    if (a == m.lock()) play(level, state, 0, eye, 0, "lock", 2.5f, 0.8f);
                    if (a == m.strike()) {
                        play(level, state, 0, eye, 0, "blaster_fire", 3.0f, 0.7f);
                        HeartTrialClient.shake(state.centre(), 0.25f, 8);
                        // A strike sounds at every position marked with this mark's tag, and none
                        // if no position carries it.
                        for (float[] p : HeartProtocol.marked(state.marks(), m.tag())) strike(level, state, p[0], p[1], 2.2f, 14);
                    }
                }
            }
            case BEAM -> {
                // BEAM's lasers ignite at attack tick 60, so their charge sounds at 20.
                lasers(level, state, a, 60, kind);
                waves(level, state, a, HeartProtocol.beamWaves(seed));
            }
            case REAPER -> {
                // REAPER charges at tick 10 and ignites at ticks 50, 220 and 440, each with a
                // strong shake.
                if (a == 10) play(level, state, 0, eye, 0, "laser_charge", 3.0f, 0.8f);
                if (a == 50 || a == 220 || a == 440) {
                    play(level, state, 0, eye, 0, "laser_ignite", 3.0f, 0.85f);
                    HeartTrialClient.shake(state.centre(), 0.3f, 30);
                }
            }
            case WAVES -> waves(level, state, a, HeartProtocol.waves(seed, HeartProtocol.Kind.WAVES));
            case COMB -> {
                // Each wall sounds once, on its start tick.
                for (HeartProtocol.Wall w : HeartProtocol.walls(seed)) {
                    if (a == w.start()) {
                        // The negative radius places the sound 27 blocks out on the opposite side
                        // of the wall's angle. A low wall is pitched to 1.25 and a high one to
                        // 0.9.
                        float p = -27f;
                        play(level, state, Math.cos(w.angle()) * p, 1.5, Math.sin(w.angle()) * p, "wall", 4.0f, w.low() ? 1.25f : 0.9f);
                    }
                }
            }
            case SPECTRUM -> {
                // Same pattern as CALIBRATION, with an extra alarm at the start of each round.
                int r = HeartProtocol.spectrumRound(a);
                if (r >= 0 && a == HeartProtocol.spectrumStart(r)) play(level, state, 0, eye, 0, "alarm", 3.0f, 1.0f);
                if (r >= 0) countdown(level, state, HeartProtocol.spectrumStrike(r) - a, eye);
                if (r >= 0 && a == HeartProtocol.spectrumStrike(r)) strike(level, state, 0, 0, 3.5f, 28);
            }
            case POLARITY -> {
                for (HeartProtocol.Pulse p : HeartProtocol.pulses(seed)) {
                    // Each pulse sounds at its start from one block up, and its colour picks the
                    // sound.
                    if (a == p.start()) play(level, state, 0, 1, 0, p.blue() ? "pulse_blue" : "pulse_orange", 3.0f, 1.0f);
                }
                for (HeartProtocol.Flood f : HeartProtocol.floods(seed)) {
                    // Each flood gives a non-positional warning 50 ticks ahead, then a coloured UI
                    // sound and a 30-block shake on its start tick.
                    if (a == f.start() - 50) ui("flood", 0.9f);
                    if (a == f.start()) {
                        ui(f.blue() ? "pulse_blue" : "pulse_orange", 1.0f);
                        HeartTrialClient.shake(state.centre(), 0.25f, 30);
                    }
                }
            }
            case ECHO -> {
                waves(level, state, a, HeartProtocol.echoWaves(seed));
                // The echo runs in 110-tick cycles, so a below 880 covers cycles 0 to 7.
                if (a < 880) {
                    // Example: a = 345 gives cycle 3 and phase 15.
                    int cycle = a / 110;
                    int phase = a % 110;
                    var c = state.centre();
                    float[] o = HeartProtocol.echoOrigin(seed, cycle);
                    // an origin at the centre sounds from eye height, elsewhere from 2 blocks up
                    double oy = o[0] == 0 && o[1] == 0 ? eye : 2;
                    // The ping is sent at phase 0 for the outgoing front and at phase 55 with the
                    // flag set.
                    if (phase == 0) HeartEcho.ping(level, state, cycle, false);
                    if (phase == 55) HeartEcho.ping(level, state, cycle, true);
                    // At each cycle's start, the shriek, the sonic boom, the boom particle and a
                    // shake all come from this cycle's origin.
                    if (phase == 0) {
                        level.playLocalSound(c.x + o[0], c.y + oy, c.z + o[1], SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.HOSTILE, 3.0f, 1.3f, false);
                        level.playLocalSound(c.x + o[0], c.y + 1, c.z + o[1], SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 1.6f, 1.5f, false);
                        level.addParticle(ParticleTypes.SONIC_BOOM, c.x + o[0], c.y + 1.2, c.z + o[1], 0, 0, 0);
                        HeartTrialClient.shake(c.add(o[0], 0, o[1]), 0.25f, 30);
                    }
                    // the charge at the next cycle's origin
                    if (phase == 102) {
                        // At phase 102, 8 ticks before the next cycle begins, the charge sounds at
                        // the next cycle's origin.
                        float[] next = HeartProtocol.echoOrigin(seed, cycle + 1);
                        level.playLocalSound(c.x + next[0], c.y + 1, c.z + next[1], SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.HOSTILE, 2.0f, 1.6f, false);
                    }
                    // clicks around the origin and a heartbeat at the centre
                    if (phase == 55) {
                        // Four clicks are spread a quarter turn apart, offset 0.4 rad. They turn
                        // toward the origin's bearing when the origin is more than 1 block from
                        // the centre. Their radius is span - 0.5, capped at 22, so a span of 10
                        // puts them 9.5 blocks out.
                        float span = HeartProtocol.echoSpan(seed, cycle);
                        float d = (float) Math.hypot(o[0], o[1]);
                        for (int k = 0; k < 4; k++) {
                            double ang = k * Math.PI / 2 + 0.4 + (d > 1 ? Math.atan2(o[1], o[0]) : 0);
                            double r = Math.min(span - 0.5, 22.0);
                            level.playLocalSound(c.x + o[0] + Math.cos(ang) * r, c.y + 2, c.z + o[1] + Math.sin(ang) * r, SoundEvents.SCULK_CLICKING, SoundSource.HOSTILE, 3.0f, 0.7f, false);
                        }
                        level.playLocalSound(c.x, c.y + 1, c.z, SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 3.0f, 1.0f, false);
                    }
                    // A burn sounds at the origin at phase 34.
                    if (phase == 34) play(level, state, o[0], 1, o[1], "burn", 2.5f, 1.2f);
                    // when the echo reaches the player: a vibration back to the origin and a click
                    var player = Minecraft.getInstance().player;
                    if (player != null) {
                        Vec3 rel = player.position().subtract(c);
                        // echoReached gives the time within the cycle at which the front reaches
                        // the player, cut to an int. It can therefore equal phase on one tick of
                        // the cycle at most, and the vibration and click fire then.
                        if ((int) HeartProtocol.echoReached(seed, cycle, (float) rel.x, (float) rel.z) == phase) {
                            var to = new BlockPositionSource(BlockPos.containing(c.x + o[0], c.y + oy, c.z + o[1]));
                            // The vibration particle travels from the player to the origin block,
                            // with an arrival time of 14 ticks.
                            level.addParticle(new VibrationParticleOption(to, 14), player.getX(), player.getY() + 1, player.getZ(), 0, 0, 0);
                            level.playLocalSound(player.getX(), player.getY(), player.getZ(), SoundEvents.SCULK_CLICKING, SoundSource.HOSTILE, 1.2f, 1.6f, false);
                        }
                    }
                }
            }
            case COLLAPSE -> {
                // c is the collapse cycle, and a negative value means outside the collapse. The
                // alarm sounds at the start of each 56-tick cycle and the burn halfway, at 28.
                int c = HeartProtocol.collapseCycle(a);
                if (c >= 0 && a % 56 == 0) play(level, state, 0, 1, 0, "alarm", 2.5f, 1.3f);
                if (c >= 0 && a % 56 == 28) {
                    // The burn pitch rises 0.02 per cycle, so cycle 5 sounds at 1.0.
                    play(level, state, 0, 1, 0, "burn", 3.5f, 0.9f + 0.02f * c);
                    HeartTrialClient.shake(state.centre(), 0.15f, 30);
                }
            }
            case VORTEX -> {
                // VORTEX ignites twice, at ticks 30 and 360.
                if (a == 30 || a == 360) {
                    play(level, state, 0, eye, 0, "laser_ignite", 3.5f, 0.6f);
                    HeartTrialClient.shake(state.centre(), 0.3f, 30);
                }
            }
            case BLASTERS -> blasters(level, state, a, HeartProtocol.Kind.BLASTERS);
            case METEORS -> meteors(level, state, a, HeartProtocol.meteors(seed, HeartProtocol.Kind.METEORS));
            // OVERLOAD reuses four helpers with its own schedules, then adds the cues of its extra
            // kinds inside their windows.
            case OVERLOAD -> {
                lasers(level, state, a, 60, kind);
                waves(level, state, a, HeartProtocol.waves(seed, HeartProtocol.Kind.OVERLOAD));
                blasters(level, state, a, HeartProtocol.Kind.OVERLOAD);
                meteors(level, state, a, HeartProtocol.meteors(seed, HeartProtocol.Kind.OVERLOAD));

                for (HeartProtocol.Kind extra : HeartProtocol.overloadExtras(seed)) {
                    // Each extra kind announces itself with an alarm at the first tick of its
                    // window.
                    if (a == HeartProtocol.overloadWindow(seed, extra)[0]) play(level, state, 0, eye, 0, "alarm", 3.0f, 0.7f);
                }
                for (HeartProtocol.Wall w : HeartProtocol.overloadWalls(seed)) {
                    if (a == w.start()) {
                        float p = -27f;
                        // Overload walls are pitched to 1.25, unlike COMB's, which follow each
                        // wall's low flag.
                        play(level, state, Math.cos(w.angle()) * p, 1.5, Math.sin(w.angle()) * p, "wall", 4.0f, 1.25f);
                    }
                }
                // A window is {start, end}, and end > 0 means the kind takes part. The reaper
                // ignites 30 ticks into its window.
                int[] reap = HeartProtocol.overloadWindow(seed, HeartProtocol.Kind.REAPER);
                if (reap[1] > 0 && a == reap[0] + 30) play(level, state, 0, eye, 0, "laser_ignite", 3.0f, 0.85f);
                int[] tiles = HeartProtocol.overloadWindow(seed, HeartProtocol.Kind.COLLAPSE);
                // Burns follow the 56-tick collapse rhythm, starting 20 ticks into the window and
                // ending 10 ticks before its end. With a window starting at 200, burns sound at a
                // = 248, 304 and so on.
                if (tiles[1] > 0 && a >= tiles[0] + 20 && a < tiles[1] - 10 && (a - tiles[0] - 20) % 56 == 28) {
                    play(level, state, 0, 1, 0, "burn", 3.0f, 1.0f);
                }
            }
            default -> {
            }
        }
    }

    /** The enrage: a flash, a roar, a hard shake and a burst of energy particles. */
    private static void rage(ClientLevel level, HeartTrialClient.State state, long tick, float eye) {
        // The enrage covers a flash at eye height, two cue sounds, the vanilla roar and a 60-block
        // shake at full strength.
        HeartTrialClient.enrage(state);
        var c = state.centre();
        StormWeather.flash(c.add(0, eye, 0), tick, 8, 16);
        play(level, state, 0, eye, 0, "extreme_release", 4.0f, 0.6f);
        play(level, state, 0, eye, 0, "alarm", 3.0f, 0.5f);
        level.playLocalSound(c.x, c.y + eye, c.z, SoundEvents.WARDEN_ROAR, SoundSource.HOSTILE, 3.0f, 0.6f, false);
        HeartTrialClient.shake(c, 1.0f, 60);
        // Sends out 90 energy particles, every third one white. The horizontal speed is 0.3 to 0.9
        // in a random direction, and the vertical speed runs from -0.15 to 0.35, so more rise than
        // fall.
        for (int k = 0; k < 90; k++) {
            double ang = level.random.nextDouble() * (float) (Math.PI * 2), sp = 0.3 + level.random.nextDouble() * 0.6;
            level.addParticle(new EnergyParticleOptions(k % 3 == 0 ? 0xFFFFFF : 0xFF3048, 1.8f, 40, 0.93f),
                    c.x, c.y + eye, c.z, Math.cos(ang) * sp, (level.random.nextDouble() - 0.3) * 0.5, Math.sin(ang) * sp);
        }
    }

    /** Cues for the extreme kinds, by round and phase. */
    private static void extreme(ClientLevel level, HeartTrialClient.State state,
                                HeartProtocol.Kind kind, int a, float eye) {
        // Nothing is cued once the attack length is reached.
        if (a >= HeartProtocol.length(kind)) return;
        int seed = state.seed();
        int round = HeartExtreme.round(kind, a);
        int p = HeartExtreme.phase(kind, a);
        int warn = HeartExtreme.warning(kind);
        // PRISONS and GUILLOTINE have no round cues, so they skip the shared charge, release and
        // countdown below.
        boolean rounds = kind != HeartProtocol.Kind.PRISONS && kind != HeartProtocol.Kind.GUILLOTINE;

        if (rounds && HeartExtreme.roundBegins(kind, a)) play(level, state, 0, eye, 0, "extreme_charge", 2.8f, 1);
        // MEMORY skips the shared release and uses its own step cues. RICOCHET's release is
        // pitched to 1.2.
        if (rounds && p == warn && kind != HeartProtocol.Kind.MEMORY) {
            play(level, state, 0, eye, 0, "extreme_release", 3.2f,
                    kind == HeartProtocol.Kind.RICOCHET ? 1.2f : 1.0f);
            HeartTrialClient.shake(state.centre(), 0.2f, 26);
        }
        // countdown to the warning; MEMORY counts its own steps below
        if (rounds && p < warn && kind != HeartProtocol.Kind.MEMORY) {
            // Example: with the warning at phase 100, p = 20 leaves 80 ticks, which is the first
            // BEEPS value.
            countdown(level, state, warn - p, eye);
        }

        switch (kind) {
            case MEMORY -> {
                // each cell of the sequence as it is shown, then each step as it strikes
                int shown = HeartExtreme.memoryShown(round, p);
                // shown is the sequence index being displayed, and a negative value means none.
                // The pitch rises 0.14 per cell, so the third cell (index 2) sounds at 1.08.
                if (shown >= 0 && p == HeartExtreme.memoryShowAt(round, shown)) {
                    int cell = HeartExtreme.memorySequence(seed, round)[shown];
                    play(level, state, HeartExtreme.cellX(cell), 1, HeartExtreme.cellZ(cell),
                            "lock", 3.0f, 0.8f + 0.14f * shown);
                }
                // step is the sequence step striking in this phase, and a negative value means
                // none.
                int step = HeartExtreme.memoryStrike(round, p);
                if (step >= 0) {
                    int strike = HeartExtreme.memoryStrikeAt(step);
                    // Three warning ticks sound 20, 12 and 6 ticks before the strike, pitched 1.2
                    // plus 0.1 per step.
                    if (strike - p == 20 || strike - p == 12 || strike - p == 6) {
                        play(level, state, 0, eye, 0, "lock", 2.2f, 1.2f + 0.1f * step);
                    }
                    if (p == strike) {
                        play(level, state, 0, 1, 0, "extreme_release", 3.2f, 0.9f + 0.05f * step);
                        HeartTrialClient.shake(state.centre(), 0.45f, 30);
                        // fire across the arena, except on the step's safe cell
                        Vec3 c = state.centre();
                        int safe = HeartExtreme.memorySequence(seed, round)[step];
                        // Makes 60 random tries in a 50 by 50 square. Only points inside radius 25
                        // (625 = 25 squared) and off the safe cell get fire, so fewer than 60
                        // particles appear. Every third try uses lava.
                        for (int k = 0; k < 60; k++) {
                            float x = (level.random.nextFloat() - 0.5f) * 50f, z = (level.random.nextFloat() - 0.5f) * 50f;
                            if (x * x + z * z > 625) continue;
                            if (HeartExtreme.cellOf(x, z) == safe) continue;
                            level.addParticle(k % 3 == 0 ? ParticleTypes.LAVA : ParticleTypes.FLAME,
                                    c.x + x, c.y + 0.2, c.z + z, 0, 0.05, 0);
                        }
                    }
                }
            }
            case PRISONS -> {
                // Rings are evaluated from tick 0 up to a, the same call loops makes for the
                // PRISONS sound.
                for (HeartExtreme.Ring ring : HeartExtreme.rings(seed, 0, a, 70, HeartProtocol.length(kind), false)) {
                    // spawn is the ring's distance in from RING_FAR. An inward ring that has just
                    // spawned has a spawn near 0.
                    float spawn = HeartExtreme.RING_FAR - ring.radius();
                    // A live ring counts as new while it is still near its starting radius: near 0
                    // when outward, near RING_FAR when inward.
                    if (ring.live() && (ring.outward() ? ring.radius() < 0.6287f
                            : spawn < 0.1287f)) {
                        // The sound comes 24 blocks out, a quarter turn from the ring's first gap.
                        double g = ring.gaps()[0] + Math.PI / 2;
                        // a new ring: from the centre when outward, else from the rim beside its gap
                        play(level, state, ring.outward() ? 0 : Math.cos(g) * 24.0, 1.5,
                                ring.outward() ? 0 : Math.sin(g) * 24.0, "wave", 3.0f,
                                ring.outward() ? 1.25f : 0.8f);
                    }
                }
            }
            case FAULTS -> {
                // The sea rising and falling each has one cue per phase.
                if (p == HeartExtreme.SEA_ON) {
                    ui("flood", 1.0f);
                    play(level, state, 0, 1, 0, "extreme_release", 3.0f, 0.7f);
                    HeartTrialClient.shake(state.centre(), 0.4f, 30);
                }
                if (p == HeartExtreme.SEA_OFF) play(level, state, 0, 1, 0, "cover_rise", 3.0f, 0.8f);
                // Plates are checked on every tick of the round.
                plates(level, state, seed, round, p);
            }
            // GUILLOTINE schedules its pieces on the whole attack tick, not a round phase.
            case GUILLOTINE -> pieces(level, state, HeartExtreme.pieces(seed, 0), a);
            case TESSERACT -> {
                if (p == warn) play(level, state, 0, eye, 0, "laser_ignite", 3.5f, 0.7f);
            }
            case OBLIVION -> oblivion(level, state, round, p, eye);
            case CONSTELLATION -> {
                for (HeartExtreme.Link l : HeartExtreme.links(seed, round)) {
                    // Finale links skip their own tell and ignite, because the finale has one
                    // shared cue below.
                    boolean finale = l.on() == HeartExtreme.FINALE_ON;
                    float[] s0 = HeartExtreme.star(seed, round, l.a(), p);
                    float[] s1 = HeartExtreme.star(seed, round, l.b(), p);
                    // mx and mz are the midpoint between the two stars, where the ignite sounds.
                    float mx = (s0[0] + s1[0]) / 2, mz = (s0[1] + s1[1]) / 2;
                    // The tell comes STAR_TELL ticks ahead, from the first star.
                    if (!finale && p == l.on() - HeartExtreme.STAR_TELL) play(level, state, s0[0], 1, s0[1], "lock", 2.4f, 1.4f);
                    if (!finale && p == l.on()) play(level, state, mx, 1.5, mz, "laser_ignite", 2.2f, 1.2f);
                }
                // Phase 175 sounds a round-wide alarm.
                if (p == 175) play(level, state, 0, eye, 0, "alarm", 3.0f, 1.1f);
                if (p == HeartExtreme.FINALE_ON) {
                    play(level, state, 0, 1, 0, "extreme_release", 3.5f, 1.1f);
                    HeartTrialClient.shake(state.centre(), 0.5f, 30);
                }
            }
            case RHYTHM -> {
                // two count beeps, then the beat; high and low beats sound different
                for (HeartExtreme.Beat b : HeartExtreme.beats(seed, round)) {
                    // left is the ticks until the beat.
                    int left = b.at() - p;
                    // High beats beep at 0.9 then 1.1, and low beats at 1.3 then 1.5.
                    if (left == 12 || left == 6) play(level, state, 0, eye, 0, "lock", 2.0f,
                            (b.high() ? 0.9f : 1.3f) + (left == 6 ? 0.2f : 0f));
                    if (left == 0) {
                        play(level, state, 0, 0.5, 0, b.high() ? "pulse_blue" : "wave", 3.5f, b.high() ? 0.8f : 1.1f);
                        play(level, state, 0, 0.5, 0, "strike", 2.0f, b.high() ? 0.7f : 1.3f);
                        HeartTrialClient.shake(state.centre(), 0.22f, 30);
                    }
                }
            }
            case LABYRINTH -> {
                if (p == HeartExtreme.MAZE_ON) {
                    // Four cover sounds rise 12 blocks out, roughly a quarter turn apart (1.57
                    // rad), with the pitch climbing from 0.7 to 1.0.
                    for (int k = 0; k < 4; k++) {
                        play(level, state, Math.cos(k * 1.57) * 12.0, 1,
                                Math.sin(k * 1.57) * 12.0, "cover_rise", 3.0f, 0.7f + 0.1f * k);
                    }
                    HeartTrialClient.shake(state.centre(), 0.35f, 30);
                }
                // the wall starts moving; pitch tells inward from outward
                if (p == HeartExtreme.FRONT_FROM) {
                    play(level, state, 0, 1, 0, "extreme_release", 3.2f,
                            HeartExtreme.mazeInward(round) ? 0.7f : 1.2f);
                }
            }
            default -> {
            }
        }
        // Bounces are checked every tick outside the switch, with the whole attack tick passed as
        // the phase.
        if (kind == HeartProtocol.Kind.RICOCHET) bounces(level, state, seed, a);
    }

    /** Cues for OBLIVION: the gaze beams, the tides, the holes and the falling sectors. */
    private static void oblivion(ClientLevel level, HeartTrialClient.State state, int round, int p, float eye) {
        int seed = state.seed();
        Vec3 c = state.centre();
        // The gaze ignite sounds only in rounds that have gazes, while the alarm at phase 70
        // sounds in every round.
        if (p == 70 && HeartExtreme.gazes(round) > 0) {
            play(level, state, 0, eye, 0, "laser_ignite", 4.0f, 0.55f);
            HeartTrialClient.shake(c, 0.4f, 30);
        }
        if (p == 70) play(level, state, 0, 1, 0, "alarm", 3.0f, 0.6f);
        // each tide: a warning 20 ticks ahead, then the tide itself
        for (int on : HeartExtreme.tides(round)) {
            // TIDE_TELL ticks ahead of each tide, a low lock sounds from the centre.
            if (p == on - HeartExtreme.TIDE_TELL) play(level, state, 0, 1, 0, "lock", 3.0f, 0.55f);
            if (p == on) {
                play(level, state, 0, 0.5, 0, "cover_melt", 3.5f, 0.5f);
                HeartTrialClient.shake(c, 0.3f, 10);
            }
        }
        // each hole opening
        for (HeartExtreme.Hole hole : HeartExtreme.holes(seed, round)) {
            if (p != hole.on()) continue;
            // A hole's position comes from the marks. When holeAt returns null, the hole makes no
            // sound.
            float[] at = HeartExtreme.holeAt(hole, state.marks());
            if (at == null) continue;
            play(level, state, at[0], 0.5, at[1], "extreme_release", 2.5f, 1.3f + level.random.nextFloat() * 0.2f);
            HeartTrialClient.shake(c.add(at[0], 0, at[1]), 0.5f, 12);
            // 20 reverse-portal particles rise from random points within 3 blocks of the hole.
            for (int k = 0; k < 20; k++) {
                double ang = level.random.nextDouble() * (float) (Math.PI * 2), r = level.random.nextDouble() * 3;
                level.addParticle(ParticleTypes.REVERSE_PORTAL, c.x + at[0] + Math.cos(ang) * r,
                        c.y + 0.2, c.z + at[1] + Math.sin(ang) * r, 0, 0.1, 0);
            }
        }
        // falls lists wedge indices. Each wedge is π/4 (0.7853982), so eight wedges make a full
        // turn starting at base.
        int[] falls = HeartExtreme.sectorFalls(seed, round);
        float base = HeartExtreme.sectorBase(seed, round), wedge = 0.7853982f;
        for (int n = 0; n < falls.length; n++) {
            // The n-th fall lands SECTOR_FROM + n × sectorStep ticks into the round.
            int on = HeartExtreme.SECTOR_FROM + n * HeartExtreme.sectorStep(round);
            // The cue sits at the middle of its wedge, 10 blocks out. Example: with base 0 and
            // falls[n] = 2, mid = 2.5 × π/4 ≈ 1.96 rad.
            float mid = base + (falls[n] + 0.5f) * wedge;
            double x = Math.cos(mid) * 10, z = Math.sin(mid) * 10;
            if (p == on - HeartExtreme.SECTOR_TELL) play(level, state, x, 1, z, "lock", 2.6f, 0.8f);
            if (p == on) {
                play(level, state, x, 0.5, z, "meteor_impact", 3.5f, 0.6f);
                play(level, state, x, 0.5, z, "cover_melt", 2.5f, 0.7f);
                HeartTrialClient.shake(c.add(x, 0, z), 0.6f, 18);
            }
        }
    }

    /** Cues for each FAULTS plate that cracks and, 30 ticks later, falls. */
    private static void plates(ClientLevel level, HeartTrialClient.State state, int seed, int round, int p) {
        // The lanes run along the direction of angle a. cs and sn rotate lane coordinates into
        // arena coordinates.
        float a = HeartExtreme.angle(seed, round), cs = Mth.cos(a), sn = Mth.sin(a);
        Vec3 c = state.centre();
        // v is the lane's sideways offset, in steps of LANE from -LANES to LANES.
        for (int l = -HeartExtreme.LANES; l <= HeartExtreme.LANES; l++) {
            float v = l * HeartExtreme.LANE;
            // centre is the lane's plate offset at phase p. It moves by laneSpeed per tick, so the
            // plates slide along the lane.
            float centre = HeartExtreme.laneOffset(seed, round, l)
                    + HeartExtreme.laneSpeed(seed, round, l) * p;
            // k starts at the last plate at or before u = -32 and runs up to the last plate before
            // u = 32, so every plate that could lie in the arena is visited.
            for (int k = (int) Math.floor((-32f - centre) / HeartExtreme.PLATE_PERIOD);
                 k * HeartExtreme.PLATE_PERIOD + centre < 32f; k++) {
                int crack = HeartExtreme.plateCrack(seed, round, l, k);
                // A negative crack means the plate never cracks. Only two ticks matter: the crack
                // tick and PLATE_CRACK ticks later, when the plate falls.
                if (crack < 0 || (p != crack && p != crack + HeartExtreme.PLATE_CRACK)) continue;
                float u = centre + k * HeartExtreme.PLATE_PERIOD;
                // (u, v) is rotated by the lane angle. Plates outside radius 25 are skipped.
                float x = cs * u - sn * v, z = sn * u + cs * v;
                if (x * x + z * z > 625) continue;
                if (p == crack) {
                    play(level, state, x, 0.5, z, "cover_melt", 1.6f, 0.6f + level.random.nextFloat() * 0.2f);
                } else {
                    play(level, state, x, 0.5, z, "meteor_impact", 2.0f, 1.4f + level.random.nextFloat() * 0.2f);
                    for (int n = 0; n < 10; n++) {
                        level.addParticle(ParticleTypes.REVERSE_PORTAL, c.x + x + (level.random.nextFloat() - 0.5f) * 5,
                                c.y + 0.2, c.z + z + (level.random.nextFloat() - 0.5f) * 5, 0, -0.05, 0);
                    }
                }
            }
        }
    }

    /** Beeps when the ticks left match one of {@link #BEEPS}. */
    private static void countdown(ClientLevel level, HeartTrialClient.State state, int left, float eye) {
        // BEEPS holds no duplicates, so at most one beep sounds per call. Example: left 80 beeps
        // at pitch 0.8, and left 3 (index 10) at 1.5.
        for (int i = 0; i < BEEPS.length; i++) {
            if (left == BEEPS[i]) play(level, state, 0, eye, 0, "lock", 2.5f, 0.8f + 0.07f * i);
        }
    }

    /**
     * A strike sounds one block up at pitch 0.9 to 1.1, with a 0.9 shake centred on the strike
     * point and lasting reach ticks.
     */
    private static void strike(ClientLevel level, HeartTrialClient.State state, float x, float z, float volume, float reach) {
        play(level, state, x, 1, z, "strike", volume, 0.9f + level.random.nextFloat() * 0.2f);
        HeartTrialClient.shake(state.centre().add(x, 0, z), 0.9f, reach);
    }

    /** A GUILLOTINE piece: its fall, its landing, and 90 ticks later its melt. */
    private static void pieces(ClientLevel level, HeartTrialClient.State state, List<HeartExtreme.Piece> pieces, int t) {
        Vec3 c = state.centre();
        for (HeartExtreme.Piece listed : pieces) {
            int age = t - listed.land();
            // The age window is checked before place, so pieces far from their landing are never
            // placed.
            if (age < -HeartExtreme.PIECE_TELL || age > HeartExtreme.PIECE_STAND) continue;
            // place fits the listed piece against the marks. A null result means it is not placed,
            // and it stays silent.
            HeartExtreme.Piece piece = HeartExtreme.place(listed, state.marks());
            if (piece == null) continue;
            // The sound position uses the piece's first cell.
            float x = piece.cells()[0] * HeartExtreme.PIECE_CELL, z = piece.cells()[1] * HeartExtreme.PIECE_CELL;
            if (age == -HeartExtreme.PIECE_TELL) {
                play(level, state, x, 8, z, "meteor_fall", 2.2f, 0.7f + level.random.nextFloat() * 0.2f);
            }
            if (age == 0) {
                play(level, state, x, 0.5, z, "meteor_impact", 3.0f, 0.65f + level.random.nextFloat() * 0.15f);
                HeartTrialClient.shake(c.add(x, 0, z), 0.55f, 14);
                // Reads four (x, z) cell pairs from cells at k = 0, 2, 4 and 6, with an explosion
                // over each.
                for (int k = 0; k < 8; k += 2) {
                    double px = c.x + piece.cells()[k] * HeartExtreme.PIECE_CELL;
                    double pz = c.z + piece.cells()[k + 1] * HeartExtreme.PIECE_CELL;
                    level.addParticle(ParticleTypes.EXPLOSION, px, c.y + 0.5, pz, 0, 0, 0);
                }
            }
            if (age == HeartExtreme.PIECE_STAND) play(level, state, x, 1, z, "cover_melt", 2.0f, 1.2f);
        }
    }

    /** RICOCHET: a cue when a cube announces its next move, and a spark burst on every bounce. */
    private static void bounces(ClientLevel level, HeartTrialClient.State state, int seed, int p) {
        // The lower bound keeps p - 1 inside the cube phase, and the cues stop at RICOCHET's
        // release.
        if (p <= HeartExtreme.CUBE_FROM
                || p >= HeartExtreme.release(HeartProtocol.Kind.RICOCHET)) return;
        // Cube states are computed for the previous and current tick, so a change of direction can
        // be seen without stored state.
        List<HeartExtreme.Cube> was = HeartExtreme.cubes(seed, p - 1, state.marks());
        List<HeartExtreme.Cube> now = HeartExtreme.cubes(seed, p, state.marks());
        // Cubes are paired by index up to the shorter list.
        for (int i = 0; i < Math.min(was.size(), now.size()); i++) {
            HeartExtreme.Cube a = was.get(i), b = now.get(i);
            // When a cube announces its next move, a hunt sounds as a laser charge and any other
            // move as a lock.
            if (b.coming() != null && p == b.coming().tell()) {
                play(level, state, b.x(), 1.3, b.z(), b.coming().hunt() ? "laser_charge" : "lock",
                        2.2f, b.coming().hunt() ? 1.6f : 1.7f);
            }
            // a bounce: the direction changed since the last tick
            if (!a.live() || !b.live() || a.dirX() * b.dirX() + a.dirZ() * b.dirZ() >= 0.999f) continue;
            play(level, state, b.x(), 1.3, b.z(), "strike", 1.8f, 1.5f + level.random.nextFloat() * 0.2f);
            Vec3 c = state.centre();
            for (int k = 0; k < 14; k++) {
                level.addParticle(ParticleTypes.ELECTRIC_SPARK, c.x + b.x(), c.y + 1.3, c.z + b.z(),
                        level.random.nextGaussian() * 0.3, level.random.nextGaussian() * 0.3, level.random.nextGaussian() * 0.3);
            }
        }
    }

    /**
     * Charges 40 ticks before on, ignites at on and again at fixed ticks 300 and 600, then handles
     * the covers for this seed and kind.
     */
    private static void lasers(ClientLevel level, HeartTrialClient.State state, int a, int on,
                               HeartProtocol.Kind kind) {
        float eye = state.eye();
        if (a == on - 40) play(level, state, 0, eye, 0, "laser_charge", 3.5f, 1.0f);
        if (a == on || a == 300
                || a == 600) {
            play(level, state, 0, eye, 0, "laser_ignite", 4.0f, 1.0f);
            HeartTrialClient.shake(state.centre(), 0.35f, 30);
        }
        // Each cover rises and melts at its own ticks, at the position given by its angle and
        // radius.
        HeartProtocol.Cover[] covers = HeartProtocol.covers(state.seed(), kind);
        for (HeartProtocol.Cover c : covers) {
            float x = (float) Math.cos(c.angle()) * c.radius();
            float z = (float) Math.sin(c.angle()) * c.radius();
            if (a == c.rise()) play(level, state, x, 1.5, z, "cover_rise", 2.5f, 0.9f + level.random.nextFloat() * 0.2f);
            if (a == c.melt()) {
                play(level, state, x, 1.5, z, "cover_melt", 3.0f, 1.0f);
                // lava and smoke over every cell of the melted cover
                Vec3 centre = state.centre();
                // Each cell of a melted cover gets 14 particles, every third one lava, scattered
                // up to 3 blocks high.
                for (float[] cell : c.cells()) {
                    for (int k = 0; k < 14; k++) {
                        level.addParticle(k % 3 == 0 ? ParticleTypes.LAVA : ParticleTypes.LARGE_SMOKE,
                                centre.x + cell[0] + level.random.nextGaussian() * 0.3,
                                centre.y + level.random.nextFloat() * 3,
                                centre.z + cell[1] + level.random.nextGaussian() * 0.3, 0, 0.05, 0);
                    }
                }
            }
        }
    }

    /**
     * Each wave sounds once, on its start tick.
     */
    private static void waves(ClientLevel level, HeartTrialClient.State state, int a, HeartProtocol.Wave[] waves) {
        var mc = Minecraft.getInstance();
        for (HeartProtocol.Wave w : waves) {
            if (a != w.start()) continue;
            if (!w.inward()) {
                // An outward wave starts at the centre. High waves are pitched to 1.3 and low ones
                // to 0.85.
                play(level, state, 0, 0.5, 0, "wave", 3.0f, w.high() ? 1.3f : 0.85f);
            } else {
                // an inward wave sounds from the rim on the player's side
                Vec3 p = mc.player.position().subtract(state.centre());
                // The 0.1 floor stops a division by zero when the player stands at the centre. k
                // scales the player's offset out to DOME, so a player 5 blocks east gives k = DOME
                // / 5 and a sound DOME blocks east.
                double d = Math.max(0.1, Math.hypot(p.x, p.z));
                double k = HeartProtocol.DOME / d;
                play(level, state, p.x * k, 0.5, p.z * k, "wave", 3.0f, w.high() ? 1.2f : 0.75f);
            }
        }
    }

    /** Each ghost's charge, lock and fire, and a shake that grows the closer the player is to the shot. */
    private static void blasters(ClientLevel level, HeartTrialClient.State state, int a, HeartProtocol.Kind kind) {
        int seed = state.seed();
        // window is {start, end}. A non-empty window gets a single charge sound 2 ticks after it
        // opens.
        int[] window = HeartProtocol.ghostWindow(seed, kind);
        if (window[1] > window[0] && a == window[0] + 2) play(level, state, 0, state.eye(), 0, "blaster_charge", 3.0f, 0.7f);
        for (HeartProtocol.Shot s : HeartProtocol.shots(seed, kind)) {
            // Each shot is active from 30 ticks before its lock through its end.
            if (a < s.lock() - 30 || a > s.end()) continue;
            // The ghost's position at this tick gives the point its cues come from.
            float[] at = HeartProtocol.ghostAt(seed, kind, s.ghost(), a);

            if (a == s.lock() - 30) {
                // The pitch rises with the ghost index, so several ghosts can be told apart.
                play(level, state, at[0], 2.2, at[1], "blaster_charge", 2.4f, 1.0f + 0.06f * s.ghost());
            }
            if (a == s.lock()) {
                play(level, state, at[0], 2.2, at[1], "lock", 2.6f, 1.35f + 0.04f * s.ghost());
            }
            if (a == s.fire()) {
                play(level, state, at[0], 2.2, at[1], "blaster_fire", 4.0f, 0.85f + 0.05f * s.ghost());
                float[][] target = HeartProtocol.marked(state.marks(), s.tag());
                // The first position marked with the shot's tag aims the line, or null if none is
                // marked. A null line gives no shake.
                float[] line = HeartProtocol.shotLine(seed, kind, s, target.length > 0 ? target[0] : null);
                if (line != null) {
                    Vec3 p = Minecraft.getInstance().player.position().subtract(state.centre());
                    float d = HeartProtocol.shotDistance(line, (float) p.x, (float) p.z);
                    // The shake sits on the player, with strength 0.5 at distance 0 falling to 0
                    // at 6 blocks (d = 3 gives 0.25), and lasts 1 tick.
                    HeartTrialClient.shake(Minecraft.getInstance().player.position(),
                            0.5f * Math.max(0, 1 - d / 6), 1);
                }
            }
        }
    }

    /** Meteor fall and impact cues, with an explosion and a burst of energy particles. */
    private static void meteors(ClientLevel level, HeartTrialClient.State state, int a, HeartProtocol.Meteor[] meteors) {
        for (HeartProtocol.Meteor m : meteors) {
            // Only unaimed meteors sound their fall at lock time.
            if (!m.aimed() && a == m.lock()) {
                play(level, state, m.x(), 4, m.z(), "meteor_fall", 3.0f, 0.9f + level.random.nextFloat() * 0.25f);
            }
            if (a == m.impact()) {
                float x = m.x(), z = m.z();
                // an aimed meteor lands on its marked target
                if (m.aimed()) {
                    float[][] target = HeartProtocol.marked(state.marks(), m.tag());
                    // An aimed meteor with no marked target is skipped entirely, with no impact
                    // sound, shake or particles.
                    if (target.length == 0) continue;
                    x = target[0][0];
                    z = target[0][1];
                }
                play(level, state, x, 0.5, z, "meteor_impact", 3.5f, 0.85f + level.random.nextFloat() * 0.3f);
                // The shake scales with the meteor's radius, so radius 3 gives 0.8.
                HeartTrialClient.shake(state.centre().add(x, 0, z), 0.8f * m.radius() / 3, 16);
                Vec3 c = state.centre();
                level.addParticle(ParticleTypes.EXPLOSION, c.x + x, c.y + 0.5, c.z + z, 0, 0, 0);
                // 24 energy particles burst outward and upward, alternating between two colours.
                for (int k = 0; k < 24; k++) {
                    double ang = level.random.nextDouble() * (float) (Math.PI * 2), sp = 0.2 + level.random.nextDouble() * 0.35;
                    level.addParticle(new EnergyParticleOptions(k % 2 == 0 ? 0x9A6BFF : 0x8CFFD1, 1.4f, 26, 0.94f),
                            c.x + x, c.y + 0.3, c.z + z, Math.cos(ang) * sp, 0.15 + level.random.nextDouble() * 0.3, Math.sin(ang) * sp);
                }
            }
        }
    }

    /**
     * Plays a cue for each mark added since {@code old}. Marks are (tag, x, z) triples; the tag range
     * picks the sound. Absolute seeds are handed to {@link HeartAbsoluteScript}.
     */
    static void marks(HeartTrialClient.State old, HeartTrialClient.State now) {
        // With no level loaded, no mark cues play.
        var level = Minecraft.getInstance().level;
        if (level == null) return;
        if (HeartProtocol.absolute(now.seed())) { HeartAbsoluteScript.marks(old, now); return; }
        // If the stage and its start are unchanged, only the marks after the old array's length
        // are new. Otherwise every mark counts as new.
        int from = old != null && old.stage() == now.stage() && old.start() == now.start()
                ? old.marks().length : 0;
        float[] marks = now.marks();
        // i + 2 < length makes sure a whole triple is present, so a trailing partial triple is
        // ignored.
        for (int i = from; i + 2 < marks.length; i += 3) {
            int tag = (int) marks[i];
            float x = marks[i + 1];
            float z = marks[i + 2];
            // The branch order matters. Tags 1000 to 1999 fall as meteors. Tags 5600 to 5799
            // charge. Tags 2000 to 2999 and 6000 to 6999 get lighter locks. Any remaining tag
            // below 4000, including 0 to 999 and 3000 to 3999, gets the full lock. Tags of 4000 or
            // more outside those ranges stay silent.
            if (tag >= 1000 && tag < 2000) {
                play(level, now, x, 4.0, z, "meteor_fall", 3.0f, 0.9f);
            } else if (tag >= 5600 && tag < 5800) {
                play(level, now, x, 1.0, z, "extreme_charge", 2.4f, 1.4f);
            } else if (tag >= 2000 && tag < 3000) {
                play(level, now, x, 1.0, z, "lock", 1.8f, 1.25f);
            } else if (tag >= 6000 && tag < 7000) {
                play(level, now, x, 1.0, z, "lock", 2.0f, 1.5f);
            } else if (tag < 4000) {
                play(level, now, x, 1.0, z, "lock", 3.0f, 1.0f);
            }
        }
    }

    /** The battle music of a hall, and looping sounds that follow the nearest point of each hazard. */
    private static void loops(Minecraft mc, ClientLevel level, HeartTrialClient.State state, long now, Set<String> wanted) {
        // Every loop id for this hall starts with its position, so loops from different halls
        // never share an entry.
        String id = state.pos().toShortString() + "/";
        Vec3 player = mc.player.position();
        Vec3 centre = state.centre();
        double d = player.distanceTo(centre);
        // Battle music plays in stages 0 to 7. In any other stage the hall's playlist position is
        // dropped, so the music restarts from the seed's track.
        if (state.stage() >= 0 && state.stage() <= 7) {
            // fades out between 26 and 70 blocks, halved while ducked, faded in over the first stage's start
            float volume = (float) Mth.clampedLerp(0.62, 0.0, (d - 26) / 44) * (now < duckUntil ? 0.5f : 1.0f);
            if (state.stage() == 0) volume *= Fx.clamp01((now - state.start()) / 30f);
            // The seed's tier, clamped to 1 to 3, picks the PLAYLIST row.
            String[] list = PLAYLIST[Mth.clamp(HeartProtocol.tier(state.seed()), 1, 3) - 1];
            // The first track index is (seed × 31 + 7) mod the list length, and the play counter
            // starts now. Example: seed 2 with three tracks gives 69 mod 3 = 0.
            long[] play = PLAYING.computeIfAbsent(state.pos(),
                    pos -> new long[]{Math.floorMod(state.seed() * 31L + 7L, list.length), now});
            String track = list[(int) (play[0] % list.length)];
            // move on to the next track shortly before the current one has played its passes
            if (now - play[1] >= TRACK_TICKS.get(track) * (track.equals("battle_cyber") ? 1 : PASSES) - 15) {
                play[0]++;
                play[1] = now;
                track = list[(int) (play[0] % list.length)];
            }
            // The id contains "battle/", which onClientTick looks for to silence the vanilla
            // music. A null position makes the loop non-positional.
            loop(id + "battle/" + track, track, SoundSource.RECORDS, 1f, null, volume, wanted);
        } else {
            PLAYING.remove(state.pos());
        }
        HeartProtocol.Kind kind = state.kind();
        if (kind == null) return;
        // a is the attack tick as a float, recomputed from now rather than taken from events.
        float a = now - state.start() - 80;
        float[] arms = switch (kind) {
            case BEAM -> HeartProtocol.beamAngles(state.seed(), a);
            case REAPER -> HeartProtocol.reaperAngles(state.seed(), a);
            case OVERLOAD -> HeartProtocol.overloadAngles(state.seed(), a);
            default -> new float[0];
        };
        // Each arm is a segment from the centre out to reach, fixed at 26 for REAPER. Projecting
        // the player onto each arm gives its nearest point. Example: arm angle 0 and the player at
        // (10, y, 3) give along = 10 and the point (10, 1.2, 0).
        if (arms.length > 0) {
            Vec3 rel = player.subtract(centre);
            Vec3 best = null;
            double bestD = Double.MAX_VALUE;
            for (float angle : arms) {
                float reach = kind == HeartProtocol.Kind.REAPER ? 26f : HeartTrialFx.reach(level, state, angle);
                double c = Math.cos(angle), s = Math.sin(angle);
                double along = Mth.clamp(rel.x * c + rel.z * s, 0.0, reach);
                Vec3 p = new Vec3(c * along, 1.2f, s * along);
                double dd = p.distanceToSqr(rel.x, rel.y, rel.z);
                if (dd < bestD) {
                    bestD = dd;
                    best = p;
                }
            }
            // One loop follows the nearest point across all arms, pitched to 0.8 for REAPER.
            loop(id + "laser", "laser_loop", SoundSource.HOSTILE, kind == HeartProtocol.Kind.REAPER ? 0.8f : 1.0f,
                    centre.add(best), 2.2f, wanted);
        }
        if ((kind == HeartProtocol.Kind.TESSERACT || kind == HeartProtocol.Kind.PRISONS) && a >= 0
                && a < HeartProtocol.length(kind)) {
            Vec3 rel = player.subtract(centre);
            Vec3 near = null;
            double best = Double.MAX_VALUE;
            if (kind == HeartProtocol.Kind.TESSERACT) {
                // For each live edge, q is the player's projection onto the segment, clamped to 0
                // to 1, so the nearest point stays on the edge. Edges of near-zero length use
                // their first end.
                for (HeartExtreme.Edge e : HeartExtreme.squares(state.seed(), HeartExtreme.round(kind, a),
                        HeartExtreme.at(kind, a), true)) {
                    if (!e.live()) continue;
                    float dx = e.x2() - e.x1(), dz = e.z2() - e.z1();
                    float len2 = dx * dx + dz * dz;
                    float q = len2 < 1e-6f ? 0f
                            : Mth.clamp((float) (((rel.x - e.x1()) * dx + (rel.z - e.z1()) * dz) / len2), 0f, 1f);
                    Vec3 at = new Vec3(e.x1() + q * dx, 1.2, e.z1() + q * dz);
                    // The distance is compared at a fixed height of 1.2, so the player's own
                    // height does not pick the edge.
                    double gap = at.distanceToSqr(rel.x, 1.2, rel.z);
                    if (gap < best) {
                        best = gap;
                        near = at;
                    }
                }
            } else {
                // For PRISONS the nearest ring is the one with the smallest radial gap. The sound
                // sits at that ring's radius on the player's bearing, and the 0.1 floor covers a
                // player at the centre.
                double dist = Math.hypot(rel.x, rel.z);
                for (HeartExtreme.Ring ring : HeartExtreme.rings(state.seed(), 0, a, 70, HeartProtocol.length(kind), false)) {
                    if (ring.live() && !(Math.abs(ring.radius() - dist) >= best)) {
                        best = Math.abs(ring.radius() - dist);
                        double k = ring.radius() / Math.max(dist, 0.1);
                        near = new Vec3(rel.x * k, 1.5, rel.z * k);
                    }
                }
            }
            if (near != null) {
                loop(id + "void", "laser_loop", SoundSource.HOSTILE, kind == HeartProtocol.Kind.TESSERACT ? 0.7f : 0.5f,
                        centre.add(near), 1.6f, wanted);
            }
        }
        if (kind == HeartProtocol.Kind.OBLIVION && a >= 0 && a < HeartProtocol.length(kind)) {
            int round = HeartExtreme.round(kind, a);
            float p = HeartExtreme.at(kind, a);
            Vec3 rel = player.subtract(centre);
            Vec3 near = null;
            double best = Double.MAX_VALUE;
            // Gaze beams count only from phase 70, when they ignite, until release. Each is a
            // segment whose length comes from oblivionRadius.
            for (int beam = 0; beam < HeartExtreme.gazes(round) && p >= 70 && p < HeartExtreme.release(kind); beam++) {
                float angle = HeartExtreme.gazeAngle(state.seed(), round, beam, p, state.marks());
                double c = Math.cos(angle), s = Math.sin(angle);
                double along = Mth.clamp(rel.x * c + rel.z * s, 0.0, HeartExtreme.oblivionRadius(a));
                Vec3 at = new Vec3(c * along, 1.0, s * along);
                if (at.distanceToSqr(rel) < best) {
                    best = at.distanceToSqr(rel);
                    near = at;
                }
            }
            if (near != null) loop(id + "gaze", "laser_loop", SoundSource.HOSTILE, 0.6f, centre.add(near), 2.4f, wanted);
        }
        if (kind == HeartProtocol.Kind.LABYRINTH && a >= 0 && a < HeartProtocol.length(kind)) {
            int round = HeartExtreme.round(kind, a);
            float p = HeartExtreme.at(kind, a);
            // These vanilla sounds are played from loops, which runs once per client tick and is
            // not replayed for skipped ticks.
            if ((int) p == HeartExtreme.MAZE_THROW) {
                boolean inward = HeartExtreme.mazeInward(round);
                level.playLocalSound(state.centre().x, state.centre().y + 1, state.centre().z,
                        inward ? SoundEvents.WIND_CHARGE_BURST.value() : SoundEvents.PORTAL_TRIGGER,
                        SoundSource.HOSTILE, 3.0f, inward ? 0.5f : 1.6f, false);
                level.playLocalSound(state.centre().x, state.centre().y + 1, state.centre().z,
                        SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 1.4f, inward ? 0.8f : 1.3f, false);
                HeartTrialClient.shake(state.centre(), 0.45f, 14);
            }
            if ((int) p == HeartExtreme.MAZE_ON) {
                level.playLocalSound(state.centre().x, state.centre().y + 1, state.centre().z, SoundEvents.ANVIL_LAND,
                        SoundSource.HOSTILE, 3.0f, 0.5f, false);
                level.playLocalSound(state.centre().x, state.centre().y + 1, state.centre().z,
                        SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.5f, 0.6f, false);
                HeartTrialClient.shake(state.centre(), 0.5f, 10);
            }
            // the loop follows the wall's front on the player's side
            if (p >= HeartExtreme.FRONT_FROM && p < HeartExtreme.release(kind)) {
                Vec3 rel = player.subtract(centre);
                // The player's horizontal offset is scaled out to the maze front's radius, so the
                // loop sounds from the wall on the player's side.
                double dd = Math.max(0.1, Math.hypot(rel.x, rel.z));
                double k = HeartExtreme.mazeFront(round, p) / dd;
                loop(id + "maze", "laser_loop", SoundSource.HOSTILE, 0.45f, centre.add(rel.x * k, 1.0, rel.z * k), 2.0f,
                        wanted);
            }
        }
        // The vortex loop runs from the first ignite at tick 30 until tick 720, from one block
        // above the centre.
        if (kind == HeartProtocol.Kind.VORTEX && a >= 30 && a < 720) {
            loop(id + "vortex", "laser_loop", SoundSource.HOSTILE, 0.55f, centre.add(0, 1, 0), 3.0f, wanted);
        }
    }

    /** Non-positional UI sound at pitch 1. */
    private static void ui(String key, float volume) {
        // A key with no registered sound plays nothing. With no attenuation and a relative
        // position, the sound plays at the listener.
        var holder = CoreRegistry.HEART_SOUNDS.get(key);
        if (holder == null) return;
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(holder.get().getLocation(),
                SoundSource.HOSTILE, volume, 1f, RandomSource.create(), false, 0,
                SoundInstance.Attenuation.NONE, 0, 0, 0, true));
    }

    /** Non-positional UI sound with a pitch, played only while there is a player. */
    private static void uiAt(ClientLevel level, String key, float volume, float pitch) {
        var holder = CoreRegistry.HEART_SOUNDS.get(key);
        var mc = Minecraft.getInstance();
        // Unlike ui, this returns without sound when there is no player.
        if (holder == null || mc.player == null) return;
        mc.getSoundManager().play(new SimpleSoundInstance(holder.get().getLocation(), SoundSource.HOSTILE,
                volume, pitch, RandomSource.create(), false, 0, SoundInstance.Attenuation.NONE, 0, 0, 0, true));
    }

    /**
     * One row per tier, 1 to 3. A hall's starting index comes from its seed.
     */
    private static final String[][] PLAYLIST = {
            {"battle", "battle_1a", "battle_1b"},
            {"battle_hard", "battle_2a", "battle_2b", "battle_cyber"},
            {"battle_absolute", "battle_3a", "battle_3b"}
    };
    /**
     * Each track's length in ticks. Every track named in PLAYLIST has an entry, so the lookup in
     * loops finds a value.
     */
    private static final Map<String, Integer> TRACK_TICKS = Map.of(
            "battle", 1097, "battle_1a", 1029, "battle_1b", 1477,
            "battle_hard", 1396, "battle_2a", 1113, "battle_2b", 1200,
            "battle_absolute", 1646, "battle_3a", 1340, "battle_3b", 1164,
            "battle_cyber", 3608);
    /**
     * Each track plays this many times before the next one starts, except battle_cyber, which
     * plays once.
     */
    private static final int PASSES = 2;
    /**
     * Per hall, a track counter and the tick the current track began.
     */
    private static final Map<BlockPos, long[]> PLAYING = new HashMap<>();
    /**
     * Live loop instances by id. Entries are removed in onClientTick once they are not requested.
     */
    private static final Map<String, Loop> LOOPS = new HashMap<>();

    /**
     * Adds the id to wanted, even if the sound key is missing. A new instance is created only when
     * none exists or the old one has stopped, so pitch and positional mode are fixed at creation,
     * while target and goal are updated on every call.
     */
    private static void loop(String id, String key, SoundSource source, float pitch, Vec3 at, float volume, Set<String> wanted) {
        wanted.add(id);
        Loop loop = LOOPS.get(id);
        if (loop == null || loop.isStopped()) {
            var holder = CoreRegistry.HEART_SOUNDS.get(key);
            if (holder == null) return;
            loop = new Loop(holder.get(), source, pitch, at != null);
            LOOPS.put(id, loop);
            Minecraft.getInstance().getSoundManager().play(loop);
        }
        loop.target = at;
        loop.goal = volume;
    }

    /**
     * A looping sound that eases its volume toward goal, follows target when positional, and fades
     * out once done is set.
     */
    private static final class Loop extends AbstractTickableSoundInstance {
        Vec3 target;
        float goal;
        boolean done;

        Loop(SoundEvent sound, SoundSource source, float pitch, boolean positional) {
            super(sound, source, RandomSource.create());
            this.looping = true;
            this.delay = 0;
            // Starts near silent, so a new loop eases in instead of starting at full volume.
            this.volume = 0.01f;
            this.pitch = pitch;
            // A non-positional loop has no attenuation and a relative position, so it is heard at
            // the listener.
            if (!positional) {
                this.attenuation = SoundInstance.Attenuation.NONE;
                this.relative = true;
            }
        }

        @Override
        public void tick() {
            // Once done, the volume drops 0.05 per tick and the loop stops at 0.01 or below. From
            // a volume of 1 this takes about 20 ticks.
            if (done) {
                volume -= 0.05f;
                if (volume <= 0.01f) stop();
                return;
            }
            // ease toward the goal volume
            volume += (goal - volume) * 0.2f;
            if (target != null) {
                x = target.x;
                y = target.y;
                z = target.z;
            }
        }
    }

    /**
     * Per-tick particles: sparks at the laser tips, the FAULTS sea around the player, the ECHO fronts,
     * the LABYRINTH wall and the burning tiles of COLLAPSE and VORTEX.
     */
    private static void sparks(ClientLevel level, HeartTrialClient.State state, long now) {
        HeartProtocol.Kind kind = state.kind();
        if (kind == null) return;
        float a = now - state.start() - 80;
        // Nothing is drawn during the lead-in before the attack.
        if (a < 0) return;
        Vec3 c = state.centre();
        var random = level.random;
        // Only BEAM and OVERLOAD get tip sparks. REAPER's arms are used for its loop but not here.
        float[] arms = kind == HeartProtocol.Kind.BEAM ? HeartProtocol.beamAngles(state.seed(), a)
                : kind == HeartProtocol.Kind.OVERLOAD ? HeartProtocol.overloadAngles(state.seed(), a)
                : new float[0];
        for (float angle : arms) {
            float reach = HeartTrialFx.reach(level, state, angle);
            // The tip lies where the arm's reach ends, 1.2 blocks above the centre.
            double x = c.x + Math.cos(angle) * reach, z = c.z + Math.sin(angle) * reach, y = c.y + 1.2f;
            for (int k = 0; k < 3; k++) {
                level.addParticle(ParticleTypes.ELECTRIC_SPARK, x, y + random.nextGaussian() * 0.3, z,
                        random.nextGaussian() * 0.15, 0.1, random.nextGaussian() * 0.15);
            }
            // a beam cut short by something also drips lava
            if (reach < 25.5f && random.nextFloat() < 0.5f) {
                level.addParticle(ParticleTypes.LAVA, x, y, z, 0, 0, 0);
            }
        }
        // the sea around the player's feet, wherever there is no plate
        if (kind == HeartProtocol.Kind.FAULTS && HeartExtreme.seaLive(HeartExtreme.at(kind, a))
                && a < HeartProtocol.length(kind)) {
            Vec3 p = Minecraft.getInstance().player.position().subtract(c);
            int round = HeartExtreme.round(kind, a);
            for (int k = 0; k < 5; k++) {
                float x = (float) p.x + (random.nextFloat() - 0.5f) * 14;
                float z = (float) p.z + (random.nextFloat() - 0.5f) * 14;
                if (x * x + z * z > 625) continue;
                if (HeartExtreme.onPlate(state.seed(), round, HeartExtreme.at(kind, a), x, z)) continue;
                level.addParticle(ParticleTypes.REVERSE_PORTAL, c.x + x, c.y + 0.1, c.z + z, 0, 0.03, 0);
            }
        }
        // the outgoing and returning ECHO fronts
        if (kind == HeartProtocol.Kind.ECHO && a < HeartProtocol.length(kind)) {
            int cycle = (int) a / 110;
            float phase = a % 110f;
            float[] o = HeartProtocol.echoOrigin(state.seed(), cycle);
            for (boolean back : new boolean[]{false, true}) {
                // A NaN radius means that front does not exist at this phase, so it draws nothing.
                float r = HeartProtocol.echoFront(state.seed(), cycle, phase, back);
                if (Float.isNaN(r)) continue;
                for (int k = 0; k < 6; k++) {
                    double ang = random.nextDouble() * (float) (Math.PI * 2);
                    // Six points on each front's circle around the origin. Points beyond radius 25
                    // from the centre are dropped.
                    double x = o[0] + Math.cos(ang) * r, z = o[1] + Math.sin(ang) * r;
                    if (x * x + z * z > 625.0) continue;
                    level.addParticle(back ? ParticleTypes.SCULK_CHARGE_POP : ParticleTypes.SCULK_SOUL,
                            c.x + x, c.y + 0.2, c.z + z, 0, back ? 0 : 0.02, 0);
                }
            }
        }
        if (kind == HeartProtocol.Kind.LABYRINTH && a < HeartProtocol.length(kind)) {
            int round = HeartExtreme.round(kind, a);
            float p = HeartExtreme.at(kind, a);
            float front = HeartExtreme.mazeFront(round, p);
            if (p >= HeartExtreme.FRONT_FROM && p < HeartExtreme.release(kind)) {
                // Eight particles are scattered on the circle at the maze front's radius while the
                // wall is moving.
                for (int k = 0; k < 8; k++) {
                    double ang = random.nextDouble() * (float) (Math.PI * 2);
                    level.addParticle(ParticleTypes.REVERSE_PORTAL, c.x + Math.cos(ang) * front, c.y + 0.2,
                            c.z + Math.sin(ang) * front, 0, 0.05, 0);
                }
            }
        }
        // flames on burning tiles near the player
        if (kind == HeartProtocol.Kind.COLLAPSE || kind == HeartProtocol.Kind.VORTEX) {
            Vec3 p = Minecraft.getInstance().player.position().subtract(c);
            // Six random points in a 16 by 16 square around the player are tested. Only burning
            // points within radius 24 (576 = 24 squared) get a flame.
            for (int k = 0; k < 6; k++) {
                float x = (float) p.x + (random.nextFloat() - 0.5f) * 16;
                float z = (float) p.z + (random.nextFloat() - 0.5f) * 16;
                boolean burns;
                if (kind == HeartProtocol.Kind.VORTEX) {
                    burns = HeartProtocol.vortexBurns(state.seed(), a, HeartProtocol.blockOf(x), HeartProtocol.blockOf(z));
                } else {
                    int cycle = HeartProtocol.collapseCycle((int) a);
                    // tiles burn in the second half of each 56-tick cycle
                    burns = cycle >= 0 && a % 56f >= 28f
                            && HeartProtocol.tileInArena(HeartProtocol.tileOf(x), HeartProtocol.tileOf(z))
                            && HeartProtocol.tileBurns(state.seed(), cycle, HeartProtocol.tileOf(x), HeartProtocol.tileOf(z));
                }
                if (burns && x * x + z * z < 576) {
                    level.addParticle(random.nextBoolean() ? ParticleTypes.FLAME : ParticleTypes.SMALL_FLAME,
                            c.x + x, c.y + 0.1, c.z + z, 0, 0.03 + random.nextFloat() * 0.04, 0);
                }
            }
        }
    }

    /**
     * x, y and z are offsets from the hall centre. A missing key plays nothing. Sounds use the
     * HOSTILE source with no distance delay.
     */
    private static void play(ClientLevel level, HeartTrialClient.State state, double x, double y, double z,
                             String key, float volume, float pitch) {
        var holder = CoreRegistry.HEART_SOUNDS.get(key);
        if (holder == null) return;
        Vec3 c = state.centre();
        level.playLocalSound(c.x + x, c.y + y, c.z + z, holder.get(), SoundSource.HOSTILE, volume, pitch, false);
    }
}

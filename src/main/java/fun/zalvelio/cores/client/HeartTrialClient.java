package fun.zalvelio.cores.client;

import fun.zalvelio.cores.CoreRegistry;
import fun.zalvelio.cores.HeartAbsolute;
import fun.zalvelio.cores.HeartExtreme;
import fun.zalvelio.cores.HeartProtocol;
import fun.zalvelio.cores.ZalveLioCores;
import fun.zalvelio.cores.activation.Spikes;
import fun.zalvelio.cores.block.CoreBlockEntity;
import fun.zalvelio.cores.heart.HeartBoundary;
import fun.zalvelio.cores.network.HeartStagePayload;
import fun.zalvelio.cores.network.HeartTauntPayload;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Client mirror of every running Heart Trial: the HUD, the stage subtitles,
 * the Heart's voice, the core's skin and screen shake.
 */
@EventBusSubscriber(modid = "trcores", value = Dist.CLIENT)
public final class HeartTrialClient {
    /** HUD layer id. */
    static final ResourceLocation HUD = ZalveLioCores.id("heart_trial");

    private static final int MINT = 0xFF8CFFD1;

    private static final int VIOLET = 0xFF9A6BFF;
    private static final int WHITE = 0xFFF0FFF8;
    private static final int DANGER = 0xFFFF4D5E;
    private static final int GREY = 0xFF9AA6B5;
    private static final int BLUE = 0xFF2E9BFF;
    private static final int ORANGE = 0xFFFF8A1F;
    /**
     * Subtitle lifetime in ticks.
     */
    private static final int SUBTITLE = 140;
    /** Nearest-trial HUD query distance. */
    private static final double HUD_RANGE = 48;

    /** The latest synced trial state per Heart, mirrored from the payload. */
    private static final Map<BlockPos, State> STATES = new HashMap<>();

    /** One Heart's synced trial state, plus the floor height it stands on. */
    record State(BlockPos pos, int stage, long start, int seed, int players, int alive, float[] marks,
                 double floor, List<UUID> participants) {
        /** The protocol running at this stage, or null. */
        HeartProtocol.Kind kind() {
            return HeartProtocol.kind(seed, stage);
        }

        /** The participant in a slot (wrapping), looked up by UUID; null if
         *  unknown. */
        Player participant(int slot) {
            var world = net.minecraft.client.Minecraft.getInstance().level;
            if (participants.isEmpty() || world == null) return null;
            // floorMod wraps any slot, negatives included: slot -1 of three participants reads the
            // third.
            return world.getPlayerByUUID(participants.get(java.lang.Math.floorMod(slot, participants.size())));
        }

        /** Ticks into the current protocol (negative while the 80-tick intro
         *  runs). */
        float active(long now, float partial) {
            // The intro is 80 ticks, so e.g. start 1000, now 1050, partial 0.5 gives -29.5: still
            // in the intro.
            return (now - start) + partial - 80f;
        }

        /** The arena centre: block centre at the stable floor. */
        Vec3 centre() {
            return new Vec3(pos.getX() + 0.5, floor, pos.getZ() + 0.5);
        }

        /** Eye height above the floor. */
        float eye() {
            // Example: Heart at y 64 on a floor of 63 puts the eye 0.5 + 1 + 2 = 3.5 above the
            // floor.
            return (float) (pos.getY() + 0.5 - floor) + 2f;
        }
    }

    /**
     * name is filled only for taunt lines.
     */
    private record Subtitle(String key, long start, int players, String name) {
    }

    /** The running echo trial whose arena holds the viewer, if any. */
    static State echoState(Vec3 viewer) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return null;
        for (State S : STATES.values()) {
            // Only stages 1 to 7 run protocols, and only an echo one qualifies.
            if (S.stage() < 1 || S.stage() > 7 || S.kind() != HeartProtocol.Kind.ECHO) continue;
            float a = S.active(level.getGameTime(), 0f);
            // The echo is live for its first 880 active ticks, not during the intro.
            if (a < 0 || a >= 880) continue;
            Vec3 c = S.centre();
            double dx = viewer.x - c.x;
            double dz = viewer.z - c.z;
            // Inside a 30-block horizontal radius (30² = 900) and within 32 blocks vertically of
            // the floor.
            if (dx * dx + dz * dz < 900 && Math.abs(viewer.y - c.y) < 32) return S;
        }
        return null;
    }

    /**
     * One subtitle per Heart; a newer line replaces the one showing.
     */
    private static final Map<BlockPos, Subtitle> SUBTITLES = new HashMap<>();
    /** Hearts whose core is hovering, to drop back when the trial ends. */
    private static final Set<BlockPos> HOVERING = new HashSet<>();
    /** When each Heart's rage began. */
    private static final Map<BlockPos, Long> RAGE = new HashMap<>();

    /** When each Heart's rage began to calm. */
    private static final Map<BlockPos, Long> CALM = new HashMap<>();

    /** The first stage at which a non-absolute trial rages. */
    static final int RAGE_STAGE = 5;
    /** The level the states belong to; a new level clears them. */
    private static ClientLevel world;
    /** Screen-shake strength, decaying every tick. */
    private static float shake;

    private HeartTrialClient() {
    }

    /** Applies one Heart's synced trial state (negative stage = no trial running). */
    public static void accept(HeartStagePayload payload) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        // A payload from a level other than the last one drops the mirrored states, subtitles,
        // hover, rage, calm and crack records first.
        if (world != level) {
            STATES.clear();
            SUBTITLES.clear();
            HOVERING.clear();
            RAGE.clear();
            CALM.clear();
            CRACKS.clear();
            world = level;
        }
        // The key must be immutable; a mutable position changed after insertion would be lost to
        // HashMap lookups.
        BlockPos pos = payload.pos().immutable();
        State old = STATES.get(pos);
        // The boundary stands while the trial runs (stages 0-7).
        if (payload.stage() >= 0 && payload.stage() < 8) {
            // The floor is measured only while a Heart has no state and is reused after, so the
            // boundary and arena centre stay put even if the ground under them changes.
            HeartBoundary.update(level, pos, old != null ? old.floor()
                    : Spikes.groundY(level, pos, fun.zalvelio.cores.CoreSize.HEART), payload.participants());
        } else HeartBoundary.remove(level, pos);
        // The activation effect ends once the trial starts or stops.
        if (payload.stage() == 0 || payload.stage() < 0) ActivationEffects.finishHeart(pos);
        if (payload.stage() < 0) {
            STATES.remove(pos);
            SUBTITLES.remove(pos);
            RAGE.remove(pos);
            CALM.remove(pos);
            // HOVERING.remove is true only for a core marked hovering, so the fall animation plays
            // once per trial.
            if (HOVERING.remove(pos) && level.getBlockEntity(pos) instanceof CoreBlockEntity core) {
                core.triggerAnim("activation", "trial_fall");
            }
            return;
        }
        // Same rule as for the boundary: reuse the first floor measured for this Heart.
        double floor = old != null ? old.floor()
                : Spikes.groundY(level, pos, fun.zalvelio.cores.CoreSize.HEART);
        State now = new State(pos, payload.stage(), payload.start(), payload.seed(), payload.players(),
                payload.alive(), payload.marks(), floor, java.util.List.copyOf(payload.participants()));
        STATES.put(pos, now);

        // Absolute trials never rage; others rage from stage five and calm
        // once the trial resolves.
        if (HeartProtocol.absolute(now.seed())) {
            RAGE.remove(pos);
            CALM.remove(pos);
        } else if (now.stage() < RAGE_STAGE) {
            RAGE.remove(pos);
            CALM.remove(pos);
        } else if (now.stage() == 8 || now.stage() == 9) {
            // Calm starts CALM_DELAY ticks after the resolving stage's start, and only if rage had
            // begun; putIfAbsent keeps repeated payloads from pushing it later.
            if (RAGE.containsKey(pos)) CALM.putIfAbsent(pos, now.start() + CALM_DELAY);
        } else if (now.stage() <= 7) {
            // A payload that arrives 40 or more ticks into a raging stage backdates the rage by
            // 200 ticks, so a late joiner sees it already full: the core's 30-tick rise, the
            // dome's 70 and the last rage beat at 26 + 8 ticks are all past.
            RAGE.putIfAbsent(pos, level.getGameTime() - (level.getGameTime() - now.start() < 40 ? 0 : 200));
        }

        // A drop in the living voices "out"; a new stage, or one just begun,
        // voices its own line.
        boolean fresh = level.getGameTime() - now.start() < 40;
        if (old != null && old.stage() == now.stage()) {
            // Only a drop that leaves someone alive voices "out"; a fall to zero is left to the
            // failed stage's own line.
            if (now.alive() < old.alive() && now.alive() > 0) {
                SUBTITLES.put(pos, new Subtitle("out", level.getGameTime(), now.alive(), ""));
                speak(now, "out");
            }
        } else if (old != null || fresh) {
            String key = key(now);
            SUBTITLES.put(pos, new Subtitle(key, now.start(), now.players(), ""));
            speak(now, key);
        }
        HeartTrialScript.marks(old, now);
        java.util.Map<Integer, Long> seen = SEEN.computeIfAbsent(pos, p -> new java.util.HashMap<>());
        // First-seen times are per stage run; a new stage or a new start tick forgets them so each
        // tag can voice again.
        if (old == null || old.stage() != now.stage() || old.start() != now.start()) seen.clear();
        // Marks are packed three floats to a tag; the i + 2 bound skips a trailing partial triple,
        // e.g. length 7 reads triples at 0 and 3 only.
        for (int i = 0; i + 2 < now.marks().length; i += 3) {
            int tag = (int) now.marks()[i];
            // The first-seen time is stored for every tag on every trial before the absolute
            // check, so seen() answers for all of them.
            if (seen.putIfAbsent(tag, level.getGameTime()) != null) continue;
            if (!HeartProtocol.absolute(now.seed())) continue;
            String line = tag == 7300 ? "crack"
                    : tag == 7310 ? "punish" : null;
            if (line == null) continue;
            SUBTITLES.put(pos, new Subtitle(line, level.getGameTime(), now.players(), ""));
            speak(now, line);
        }
    }

    /** When each mark tag was first seen, per Heart, per stage. */
    private static final Map<BlockPos, java.util.Map<Integer, Long>> SEEN = new HashMap<>();

    /** Blend level treated as fully there. */
    static final float RAGE_FULL = 0.995f;

    /** When a tagged mark was first seen here, or -1 before it ever appeared. */
    static long seen(State S, int tag) {
        java.util.Map<Integer, Long> seen = SEEN.get(S.pos());
        Long at = seen == null ? null : seen.get(tag);
        return at == null ? -1 : at;
    }

    /** A taunt sent by the server, naming a player. */
    public static void taunt(HeartTauntPayload payload) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        State S = STATES.get(payload.pos());
        if (mc.level == null || S == null) return;
        // floorMod keeps the key within taunt_0 to taunt_7 even for a negative index, e.g. -1
        // gives taunt_7.
        String key = "taunt_" + java.lang.Math.floorMod(payload.index(), 8);
        SUBTITLES.put(S.pos(), new Subtitle(key, mc.level.getGameTime(), S.players(), payload.name()));
        speak(S, key);
    }

    /** Starts the Heart's rage, voiced once. */
    static void enrage(State S) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        // An existing rage record wins: enrage neither restarts the beats nor repeats the line.
        if (mc.level == null || RAGE.containsKey(S.pos())) return;
        RAGE.put(S.pos(), mc.level.getGameTime());
        SUBTITLES.put(S.pos(), new Subtitle("rage", mc.level.getGameTime(), S.players(), ""));
        speak(S, "rage");
    }

    /** 0..1 rage at a renderer frame. */
    public static float rage(BlockPos pos, float partial) {
        return rage(pos, partial, 30f, 40f);
    }

    /** Rage builds in three eased beats and, {@link #CALM_DELAY} ticks after
     *  the trial resolves, calms in three more. */
    static final int CALM_DELAY = 30;
    private static final int[] RAGE_BEATS = {0, 13, 26};
    private static final int[] CALM_BEATS = {0, 22, 44};

    /** 0..1 blend of the rage skin over the calm one. */
    public static float rageBlend(BlockPos pos, float partial) {
        Long since = RAGE.get(pos);
        var mc = net.minecraft.client.Minecraft.getInstance();
        if (since == null || mc.level == null) return 0f;
        long now = mc.level.getGameTime();
        float s = (now - since) + partial;
        float k = 0f;
        for (int beat : RAGE_BEATS) {
            float q = Fx.clamp01((s - beat) / 8f);
            // Each beat is a smoothstep over 8 ticks worth a third: at s = 13 the first beat is
            // whole and the others not begun, k = 0.333; k reaches 1 at s = 34.
            k += q * q * (3 - 2 * q) / RAGE_BEATS.length;
        }
        Long calm = CALM.get(pos);
        if (calm == null) return k;
        float drain = 0f;
        float c = (now - calm) + partial;
        for (int beat : CALM_BEATS) {
            float q = Fx.clamp01((c - beat) / 16f);
            // Calm beats each take 16 ticks, so the drain is complete 60 ticks after calm starts
            // and the blend returns to 0.
            drain += q * q * (3 - 2 * q) / CALM_BEATS.length;
        }
        return k * (1 - drain);
    }

    /** A flash that peaks at each rage beat, or at each calm beat once
     *  calming. */
    static float rageFlare(BlockPos pos, float partial) {
        Long since = RAGE.get(pos);
        var mc = net.minecraft.client.Minecraft.getInstance();
        if (since == null || mc.level == null) return 0f;
        Long calm = CALM.get(pos);
        float flare = 0f;
        if (calm != null) {
            float c = (mc.level.getGameTime() - calm) + partial;
            for (int beat : CALM_BEATS) {
                // Once calming, only the calm beats flash, each fading over 10 ticks; nothing
                // flashes before the first beat.
                flare = Math.max(flare, c < beat ? 0f : 1f - Fx.clamp01((c - beat) / 10f));
            }
            return flare;
        }
        float s = (mc.level.getGameTime() - since) + partial;
        for (int beat : RAGE_BEATS) {
            // Each rage beat flashes to 1 and fades over 6 ticks.
            flare = Math.max(flare, s < beat ? 0f : 1f - Fx.clamp01((s - beat) / 6f));
        }
        return flare;
    }

    /** The dome's rage: slower to rise and to fall than the core's. */
    static float domeRage(BlockPos pos, float partial) {
        return rage(pos, partial, 70f, 80f);
    }

    /** Rage rising over {@code rise} ticks, easing away over {@code fall}
     *  ticks once calming. */
    private static float rage(BlockPos pos, float partial, float rise, float fall) {
        Long since = RAGE.get(pos);
        var mc = net.minecraft.client.Minecraft.getInstance();
        if (since == null || mc.level == null) return 0f;
        long now = mc.level.getGameTime();
        // Rise is linear over rise ticks; calm scales it down, so calm without rage still yields
        // 0.
        float k = Fx.clamp01(((now - since) + partial) / rise);
        Long calm = CALM.get(pos);
        return calm == null ? k : k * (1 - Fx.ease(Fx.clamp01(((now - calm) + partial) / fall)));
    }

    // ----- core skins

    /** The Heart's calm texture. */
    static final ResourceLocation CALM_SKIN = ZalveLioCores.id("textures/block/core_heart.png");
    /** Absolute trial crack levels, whole to broken. */
    private static final ResourceLocation[] CRACKED = new ResourceLocation[4];

    static {
        for (int k = 0; k < CRACKED.length; k++) {
        CRACKED[k] = ZalveLioCores.id("textures/block/core_heart_absolute_" + k + ".png");
        }
    }
    /** Hard trial eclipse levels. */
    private static final ResourceLocation[] ECLIPSE = new ResourceLocation[4];

    static {
        for (int k = 0; k < ECLIPSE.length; k++) {
        ECLIPSE[k] = ZalveLioCores.id("textures/block/core_heart_hard_" + k + ".png");
        }
    }
    /** Per Heart: {current crack level, previous level, when it changed}, for
     *  the 30-tick cross-fade between them. */
    private static final Map<BlockPos, long[]> CRACKS = new HashMap<>();
    /** The last eclipse level per Heart, held once the trial has resolved. */
    private static final Map<BlockPos, Float> ECLIPSE_HELD = new HashMap<>();
    private static final int GOLD = 0xFFFFC94A;
    private static final int PALE = 0xFFFFF1C2;

    /** What one face draws this frame: the base and an overlay blended over
     *  it at {@code alpha} (the overlay may be absent). */
    record Skin(ResourceLocation base, ResourceLocation over, float alpha) {
    }

    /** The core's face this frame: the activation dissolve while one runs,
     *  else the eclipse ladder (hard), the crack ladder (absolute) or the
     *  rage blend (everything else). */
    static Skin skin(BlockPos pos, float partial) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        var run = ActivationEffects.running(pos);
        if (run != null && run.absoluteHeart) {
            float k = HeartAbsoluteSequence.absorbed(ActivationEffects.progress(pos, partial))
                    / HeartAbsoluteSequence.GHOSTS.length;
            // Past RAGE_FULL the overlay is dropped so a single texture draws.
            return k >= RAGE_FULL ? new Skin(CRACKED[0], null, 0f)
                    : new Skin(CALM_SKIN, CRACKED[0], k);
        }
        if (run != null && run.hardHeart) {
            // The eclipse fades in between 30% and 55% of the activation; e.g. progress 0.425
            // feeds 0.5 into the smoothing.
            float k = HeartHardSequence.smooth((ActivationEffects.progress(pos, partial) - 0.3f) / 0.25f);
            return k <= 0.002f ? new Skin(CALM_SKIN, null, 0f)
                    : k >= RAGE_FULL ? new Skin(ECLIPSE[0], null, 0f)
                    : new Skin(CALM_SKIN, ECLIPSE[0], k);
        }
        State S = STATES.get(pos);
        // Hard trials drift through the eclipse levels as the stages climb.
        if (S != null && mc.level != null && HeartProtocol.hard(S.seed()) && !HeartProtocol.absolute(S.seed())) {
            long now = mc.level.getGameTime();
            float e = eclipseLevel(S, now, partial);
            // Example: e = 2.4 gives level 2 with level 3 blended over it at 0.4; e = 3 draws
            // level 3 alone, so low + 1 never passes the array.
            int low = Math.min(3, (int) e);
            float k = e - low;
            Skin drift = (k <= 0.002f || low >= 3) ? new Skin(ECLIPSE[low], null, 0f)
                    : new Skin(ECLIPSE[low], ECLIPSE[low + 1], k);
            if (S.stage() < 8) return drift;
            // Once resolved, it fades back to calm over three seconds.
            float back = Fx.clamp01((now + partial - S.start() - 90f) / 60f);
            return back <= 0f ? drift : new Skin(drift.base(), CALM_SKIN, back);
        }
        if (S != null && mc.level != null && HeartProtocol.absolute(S.seed())) {
            long now = mc.level.getGameTime();
            int level = crackLevel(S);
            long[] c = CRACKS.get(pos);
            // A first sight is dated 100 ticks back so no cross-fade runs and crackAge already
            // reads as settled.
            if (c == null) CRACKS.put(pos, c = new long[]{level, level, now - 100});
            // Slot 0 is the current level, slot 1 the one faded from, slot 2 the game time of the
            // change.
            if (c[0] != level) { // changed since we last looked: fade the new one in
                c[1] = c[0];
                c[0] = level;
                c[2] = now;
            }
            // Once resolved, it fades back to calm over three seconds.
            if (S.stage() >= 8) {
                float k = Fx.clamp01((now + partial - S.start() - 90f) / 60f);
                return k <= 0f ? new Skin(CRACKED[level], null, 0f)
                        : new Skin(CRACKED[level], CALM_SKIN, k);
            }
            // The previous crack level cross-fades into the current one over 30 ticks.
            float k = Fx.clamp01((now + partial - c[2]) / 30f);
            return k >= RAGE_FULL ? new Skin(CRACKED[level], null, 0f)
                    : new Skin(CRACKED[(int) c[1]], CRACKED[level], k);
        }
        // Outside hard and absolute trials the crack and eclipse records are dropped, so a later
        // trial starts from scratch.
        CRACKS.remove(pos);
        ECLIPSE_HELD.remove(pos);
        float k = rageBlend(pos, partial);
        if (k <= 0.002f) return new Skin(CALM_SKIN, null, 0f);
        return k >= RAGE_FULL ? new Skin(HeartRageLayer.RAGE, null, 0f)
                : new Skin(CALM_SKIN, HeartRageLayer.RAGE, k);
    }

    /** The eclipse level in [0,3] for a renderer frame: it builds across the
     *  seven protocol stages and lands on 3 when the trial passes. */
    static float eclipseLevel(State S, long now, float partial) {
        int stage = S.stage();
        if (stage < 1) return 0f;
        if (stage == 8) return 3f;
        // Stage 9 keeps the last eclipse level computed, or 2.5 if none was.
        if (stage > 7) return ECLIPSE_HELD.getOrDefault(S.pos(), 2.5f);
        // Progress within the stage is scaled by the protocol's own length.
        HeartProtocol.Kind kind = S.kind();
        // The 80-tick intro counts toward the stage length; an unknown protocol assumes 600 ticks.
        float length = 80 + (kind == null ? 600 : HeartProtocol.length(kind));
        float within = Fx.clamp01((now + partial - S.start()) / length);
        // Example: stage 4 halfway through gives 3 × 3.5 / 7 = 1.5.
        float e = 3f * Fx.clamp01((stage - 1 + within) / 7f);
        // Stored every frame so a failed trial can hold where it stopped.
        ECLIPSE_HELD.put(S.pos(), e);
        return e;
    }

    /** Ticks since the crack level last changed (999 when unknown). */
    static float crackAge(BlockPos pos, float partial) {
        long[] c = CRACKS.get(pos);
        var mc = net.minecraft.client.Minecraft.getInstance();
        return c == null || mc.level == null ? 999 : (mc.level.getGameTime() - c[2]) + partial;
    }

    /** The crack level mirrored from the live trial: the stage's own cracks,
     *  one more on an even stage once the crack mark has landed. */
    static int crackLevel(State S) {
        if (S.stage() >= 8) return 3;
        if (S.stage() < 1) return 0;
        boolean broken = HeartProtocol.marked(S.marks(), 7300).length > 0;
        // Example: on stage 4, once the crack mark (tag 7300) is present, the level is the stage's
        // cracks plus one, capped at 3.
        return Math.min(3, HeartAbsolute.cracks(S.stage()) + ((broken && S.stage() % 2 == 0) ? 1 : 0));
    }

    /** When the rage began, or -1 before it ever did. */
    static long rageStart(BlockPos pos) {
        Long since = RAGE.get(pos);
        return since == null ? -1 : since;
    }

    private static String key(State S) {
        HeartProtocol.Kind kind = S.kind();
        // Stages without a protocol voice intro at 0, passed at 8 and failed at anything else.
        return kind != null ? kind.key() : switch (S.stage()) {
            case 0 -> "intro";
            case 8 -> "passed";
            default -> "failed";
        };
    }

    /** Marks a Heart's core as hovering, so it falls when the trial ends. */
    static void hovering(BlockPos pos) {
        HOVERING.add(pos.immutable());
    }

    /** Whether a live trial is registered at this Heart. */
    static boolean isAt(BlockPos pos) {
        return STATES.containsKey(pos);
    }

    /** Interference strength at a Heart (0 without a trial). */
    static float interference(BlockPos pos, float partial) {
        State S = STATES.get(pos);
        ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
        return S != null && level != null
                ? HeartInterference.strength(S, S.active(level.getGameTime(), partial))
                : 0f;
    }

    /** Look-down strength on the field (beam / reaper / overload). */
    static float lookDown(BlockPos pos, float partial) {
        State S = STATES.get(pos);
        ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
        if (S == null || level == null) return 0f;
        HeartProtocol.Kind kind = S.kind();
        if (kind != HeartProtocol.Kind.BEAM && kind != HeartProtocol.Kind.REAPER && kind != HeartProtocol.Kind.OVERLOAD)
            return 0f;
        float a = S.active(level.getGameTime(), partial);
        return Fx.in(a, -35, 35) * Fx.out(a, HeartProtocol.length(kind) - 12, 18);
    }

    /** Whether any trial is running. */
    static boolean active() {
        return !STATES.isEmpty();
    }

    /** Every live trial's state. */
    static Iterable<State> all() {
        return STATES.values();
    }

    /** Voices the Heart's line, within earshot. */
    private static void speak(State S, String key) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        net.neoforged.neoforge.registries.DeferredHolder<SoundEvent, SoundEvent> voice
                = CoreRegistry.HEART_VOICES.get(key);
        // On an absolute trial the glitched voice speaks where one exists.
        if (HeartProtocol.absolute(S.seed()) && CoreRegistry.HEART_GLITCH_VOICES.containsKey(key)) {
        voice = CoreRegistry.HEART_GLITCH_VOICES.get(key);
        }
        if (mc.player == null || voice == null) return;
        double d = mc.player.position().distanceTo(S.centre());
        if (d > 78) return; // out of earshot
        // Full volume within 26 blocks, fading to a quarter at 78.
        float volume = (float) Mth.clampedLerp(1.0, 0.25, (d - 26) / 52.0);
        net.minecraft.sounds.SoundEvent lineEvent = voice.get();
        // Relative to the listener and unattenuated: the volume alone carries
        // the distance fade.
        mc.getSoundManager().play(new net.minecraft.client.resources.sounds.SimpleSoundInstance(
                lineEvent.getLocation(),
                net.minecraft.sounds.SoundSource.VOICE,
                volume, 1, net.minecraft.util.RandomSource.create(),
                false, 0,
                SoundInstance.Attenuation.NONE,
                0.0, 0.0, 0.0, true));
        // Duck the score under the line.
        HeartTrialScript.duck(mc.level != null ? mc.level.getGameTime() : 0, HeartExtreme.owns(S.kind()) ? 130 : 70);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        STATES.clear();
        SUBTITLES.clear();
        HOVERING.clear();
        RAGE.clear();
        CALM.clear();
        CRACKS.clear();
        world = null;
        shake = 0f;
    }

    // ----- screen shake -----

    /** Shakes the camera near an event, weaker with distance up to
     *  {@code reach}. */
    static void shake(Vec3 at, float strength, float reach) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player == null) return;
        double d = mc.player.position().distanceTo(at);
        if (d > reach) return;
        // Falloff is linear and the total caps at 1.2: strength 1 at 5 of 20 blocks adds 0.75.
        shake = Math.min(1.2f, shake + strength * (float) (1 - d / reach));
    }

    /** Per-tick decay. */
    static void tickShake() {
        // From the 1.2 cap the shake falls under 0.01 and snaps to zero after 25 ticks.
        shake *= 0.82f;
        if (shake < 0.01f) shake = 0;
    }

    /** Applies the shake, scaled by the vanilla screen-effect option. */
    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        if (shake <= 0) return;
        var mc = net.minecraft.client.Minecraft.getInstance();
        // A screen-effect option of 0 turns the shake off entirely.
        float amount = shake * mc.options.screenEffectScale().get().floatValue();
        if (amount <= 0 || mc.level == null) return;
        float t = mc.level.getGameTime() + (float) event.getPartialTick();
        event.setYaw(event.getYaw()
                + amount * 1.6f * (0.6f * Mth.sin(t * 3.1f) + 0.4f * Mth.sin(t * 7.3f + 1)));
        event.setPitch(event.getPitch()
                + amount * 1.3f * (0.6f * Mth.sin(t * 2.7f + 2) + 0.4f * Mth.sin(t * 8.1f)));
        event.setRoll(event.getRoll() + amount * 2f * Mth.sin(t * 4.3f + 0.5f));
    }

    // ----- the HUD: banner, subtitle, countdown, per-protocol hints -----

    /** The trial nearest the viewer, if any sits within reach. */
    static State nearest() {
        var mc = net.minecraft.client.Minecraft.getInstance();
        // States from a level other than the one they were recorded in are never shown.
        if (mc.player == null || mc.level != world) return null;
        State best = null;
        // A trial counts only if its centre is strictly closer than HUD_RANGE blocks.
        double bestD = HUD_RANGE;
        for (State S : STATES.values()) {
            double d = mc.player.position().distanceTo(S.centre());
            if (d < bestD) {
                best = S;
                bestD = d;
            }
        }
        return best;
    }

    /** Draws the Heart Trial HUD for the nearest trial (hidden with the GUI
     *  and while a cinematic runs). */
    static void renderHud(GuiGraphics g, DeltaTracker delta) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.options.hideGui || CinematicCamera.active()) return;
        State S = nearest();
        if (S == null || mc.level == null) return;
        float partial = delta.getGameTimeDeltaPartialTick(false);
        long now = mc.level.getGameTime();
        float since = Math.max(0, now - S.start() + partial);
        Font font = mc.font;
        int w = g.guiWidth();
        int h = g.guiHeight();
        HeartProtocol.Kind kind = S.kind();

        Component banner = switch (S.stage()) {
            case 0 -> Component.translatable("trcores.heart.banner.intro");
            case 8 -> Component.translatable("trcores.heart.banner.passed");
            case 9 -> Component.translatable("trcores.heart.banner.failed");
            default -> Component.translatable("trcores.heart.banner.protocol",
                    String.format("%02d", S.stage()),
                    Component.translatable("trcores.heart.protocol." + (kind != null ? kind.key() : "?")));
        };
        // The tier rides the banner as a roman numeral.
        int tier = HeartProtocol.tier(S.seed());
        banner = Component.empty().append(banner)
                .append(Component.literal(tier == 3 ? " · III" : tier == 2 ? " · II" : " · I"));
        int bannerColour = S.stage() == 9 ? DANGER
                : S.stage() == 8 ? WHITE
                : kind == HeartProtocol.Kind.OVERLOAD ? DANGER : MINT;
        // A new protocol's banner lands at double size, shaking, and shrinks
        // back as the protocol begins.
        float big = kind != null ? 1 - Fx.clamp01((since - 80 + 10) / 15f) : 1;
        float scale = 1 + big;
        float jitter = kind != null && big > 0
                ? (mc.level.random.nextFloat() - 0.5f) * 2 * big : 0;
        g.pose().pushPose();
        g.pose().translate(w / 2f + jitter, 12 + 20 * big, 0);
        g.pose().scale(scale, scale, 1);
        int bw = font.width(banner);
        g.fill(-bw / 2 - 6, -3, bw / 2 + 6, 11, 0xB0050208);
        // The underline forces full alpha onto the banner colour.
        g.fill(-bw / 2 - 6, 11, bw / 2 + 6, 12, 0xFF000000 | (bannerColour & 0xFFFFFF));
        g.drawString(font, banner, -bw / 2, 0, bannerColour, true);
        g.pose().popPose();

        subtitle(g, font, w, h, S, now, partial);

        float a = S.active(now, partial);
        // Tier III trials show the shield strip while the protocols run.
        if (tier == 3 && S.stage() >= 1 && S.stage() <= 7) {
            shieldHud(g, font, w, S, now);
        }
        // Per-protocol hints start only once the intro is over.
        if (kind == null || a < 0) return;
        int infoY = 44;

        switch (kind) {
            case TIMESTOP, EYE, SILENT, PULSAR, SPLIT, STORM, SIGIL, MATRIX, NEXUS, VINES ->
                    absoluteHud(g, font, w, h, S, kind, a, infoY);
            // Extreme protocols: the instruction line, a countdown to the next
            // attack, and the remaining hold time.
            case MEMORY, PRISONS, RICOCHET, FAULTS, GUILLOTINE, TESSERACT, OBLIVION, CONSTELLATION, RHYTHM,
                    LABYRINTH -> {
                int phase = HeartExtreme.phase(kind, a);
                Component instruction = Component.translatable("trcores.heart.hud." + kind.key());
                if (kind == HeartProtocol.Kind.OBLIVION) {
                    int chapterRound = HeartExtreme.round(kind, a);
                    int chapter = HeartExtreme.chapter(chapterRound);
                    instruction = Component.translatable("trcores.heart.hud.oblivion_" + switch (chapter) {
                        case 0, 4 -> "gaze";
                        case 2 -> "sectors";
                        default -> "holes";
                    });
                    tideHud(g, font, w, h, S, chapterRound, phase, a);
                }
                if (kind == HeartProtocol.Kind.LABYRINTH) {
                    instruction = Component.translatable(HeartExtreme.mazeInward(HeartExtreme.round(kind, a))
                            ? "trcores.heart.hud.labyrinth" : "trcores.heart.hud.labyrinth_out");
                }
                if (kind == HeartProtocol.Kind.RHYTHM) rhythmHud(g, font, w, h, S, a);
                // Memory names the step being shown, then the step to recall.
                if (kind == HeartProtocol.Kind.MEMORY) {
                    int round = HeartExtreme.round(kind, a);
                    int shown = HeartExtreme.memoryShown(round, phase);
                    int step = HeartExtreme.memoryStrike(round, phase);
                    if (shown >= 0) instruction
                            = Component.translatable("trcores.heart.hud.memory_show", shown + 1);
                    else if (step >= 0) instruction
                            = Component.translatable("trcores.heart.hud.memory_recall", step + 1);
                }
                g.drawCenteredString(font, instruction, w / 2, infoY, MINT);
                int warn = HeartExtreme.warning(kind);
                if (phase < warn) {
                    countdown(g, font, w, infoY + 12, Component.translatable("trcores.heart.hud.next_attack"), (warn - phase) / 20f, VIOLET);
                }
                remaining(g, font, w, infoY + 24, HeartProtocol.length(kind) - a);
            }
            // The countdown runs within each field cycle and holds at zero once the warning window
            // has passed.
            case ECLIPSE, CONDUITS -> countdown(g, font, w, infoY, Component.translatable("trcores.heart.hud.safe_lanes"), Math.max(0, HeartProtocol.fieldWarn(kind) - (a % HeartProtocol.fieldCycle(kind))) / 20f, MINT);
            case CALIBRATION -> {
                int r = HeartProtocol.calibrationRound((int) a);
                if (r >= 0) countdown(g, font, w, infoY, Component.translatable("trcores.heart.hud.strike"), (HeartProtocol.calibrationStrike(r) - a) / 20f, MINT);
            }
            case MARKS -> marksHud(g, font, w, h, a, infoY);
            // The spectrum's current colours, with the strike beside them.
            case SPECTRUM -> {
                int r = HeartProtocol.spectrumRound((int) a);
                if (r >= 0) {
                    int[] colours = HeartProtocol.spectrumColours(S.seed(), r);
                    MutableComponent names = Component.empty();
                    for (int i = 0; i < colours.length; i++) {
                        if (i > 0) names.append(Component.literal(" + ").withColor(0xF0FFF8));
                        names.append(Component.translatable("trcores.heart.colour." + HeartProtocol.SECTOR_NAMES[colours[i]])
                                .withColor(HeartProtocol.SECTOR_COLOURS[colours[i]]));
                    }
                    g.pose().pushPose();
                    g.pose().translate(w / 2f, infoY, 0);
                    g.pose().scale(2, 2, 1);
                    g.drawCenteredString(font, names, 0, 0, WHITE);
                    g.pose().popPose();
                    countdown(g, font, w, infoY + 22, Component.translatable("trcores.heart.hud.strike"), (HeartProtocol.spectrumStrike(r) - a) / 20f, WHITE);
                }
            }
            case BEAM -> waveHint(g, font, w, h, S, a, HeartProtocol.beamWaves(S.seed()));
            case ECHO -> waveHint(g, font, w, h, S, a, HeartProtocol.echoWaves(S.seed()));
            case WAVES -> {
                waveHint(g, font, w, h, S, a, HeartProtocol.waves(S.seed(), HeartProtocol.Kind.WAVES));
                remaining(g, font, w, infoY, HeartProtocol.length(kind) - a);
            }
            case REAPER -> {
                reaperHint(g, font, w, h, S, a);
                remaining(g, font, w, infoY, HeartProtocol.length(kind) - a);
            }
            case COMB -> {
                combHint(g, font, w, h, S, a);
                remaining(g, font, w, infoY, HeartProtocol.length(kind) - a);
            }
            case POLARITY -> {
                polarityHint(g, font, w, h, S, a);
                remaining(g, font, w, infoY, HeartProtocol.length(kind) - a);
            }
            case OVERLOAD -> {
                waveHint(g, font, w, h, S, a, HeartProtocol.waves(S.seed(), HeartProtocol.Kind.OVERLOAD));
                remaining(g, font, w, infoY, HeartProtocol.length(kind) - a);
            }
            default -> remaining(g, font, w, infoY, HeartProtocol.length(kind) - a);
        }
    }

    /** The shield strip under the banner: six segments, two broken per crack
     *  level. */
    private static void shieldHud(GuiGraphics g, Font font, int w, State S, long now) {
        int level = crackLevel(S);
        int x0 = w / 2 - 45;
        int y = 30;
        for (int k = 0; k < 6; k++) {
        // Each crack level breaks two segments from the left; k / 2 adds a 4-pixel gap between
        // pairs.
        boolean whole = k >= 2 * level;
        int x = x0 + k * 15 + (k / 2) * 4;
        g.fill(x, y, x + 12, y + 5, 0xB0050208);
        g.fill(x + 1, y + 1, x + 11, y + 4, whole ? GOLD : 0xFF3A2A12);
        }
    }

    /** The absolute protocols' HUD: instruction per protocol, the live cue
     *  where one exists, and the shard meter. */
    private static void absoluteHud(GuiGraphics g, Font font, int w, int h, State S, HeartProtocol.Kind kind,
                                    float a, int infoY) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        int seed = S.seed();
        int slot = -1;
        // The viewer's slot is -1 unless they are a participant; at least one slot is checked even
        // with zero players.
        for (int s = 0; s < Math.max(1, S.players()); s++) {
        if (mc.player != null && S.participant(s) == mc.player) slot = s;
        }
        Component instruction = Component.translatable("trcores.heart.hud." + kind.key());
        float[] marks = S.marks();
        switch (kind) {
            case TIMESTOP -> instruction = Component.translatable(
                    HeartAbsolute.tsFlow(a) < 0 ? "trcores.heart.hud.timestop" : "trcores.heart.hud.timestop_run");
            case EYE -> {
                if (mc.player != null) {
                    Vec3 p = mc.player.getEyePosition().subtract(S.centre());
                    Vec3 look = mc.player.getLookAngle();
                    if (HeartAbsolute.gazing(seed, a,
                            (float) p.x, (float) p.y, (float) p.z,
                            (float) look.x, (float) look.y, (float) look.z)) {
                        hint(g, font, w, h, Component.translatable("trcores.heart.hud.eye_look"), DANGER, true);
                    }
                }
            }
            case SILENT -> meter(g, font, w, infoY + 24,
                    Component.translatable("trcores.heart.hud.noise"), marks, 7550, slot, 100f, 0xFF29DFEB);
            case PULSAR -> meter(g, font, w, infoY + 24,
                    Component.translatable("trcores.heart.hud.heat"), marks, 7600, slot, 100f, 0xFFF2862E);
            case SPLIT -> {
                if (HeartAbsolute.touching(a)) {
                    hint(g, font, w, h, Component.translatable("trcores.heart.hud.split_cross"), MINT, false);
                }
            }
            case STORM -> {
                if (mc.player != null) {
                    Vec3 p = mc.player.position().subtract(S.centre());
                    if (HeartAbsolute.lee(seed, a, (float) p.x, (float) p.z)) {
                        hint(g, font, w, h, Component.translatable("trcores.heart.hud.storm_lee"), MINT, false);
                    }
                }
            }
            // Sigils run 225-tick cycles; the seal countdown shows from tick 20 to 180 of each.
            case SIGIL -> { int p = (int) a % 225;
                if (p >= 20 && p < 180) {
                    countdown(g, font, w, infoY + 12, Component.translatable("trcores.heart.hud.seal"),
                            (180 - p) / 20f, GOLD);
                    if (slot >= 0) instruction = Component.translatable("trcores.heart.hud.sigil_mine", slot + 1);
                } }
            // Matrix rounds are 220 ticks; the sum appears 10 ticks into each and stops after 1400
            // active ticks.
            case MATRIX -> { int round = (int) a / 220;
                int p = (int) a % 220;
                int[] q = HeartAbsolute.question(seed, round);
                int close = HeartAbsolute.matrixClose(round);
                if (p >= 10 && a < 1400) {
                    String sum = HeartAbsolute.expression(q);
                    g.pose().pushPose();
                    g.pose().translate(w / 2f, infoY + 12, 0);
                    g.pose().scale(2.5f, 2.5f, 1);
                    g.drawCenteredString(font, sum, 0, 0, PALE);
                    g.pose().popPose();
                    if (p < close) countdown(g, font, w, infoY + 40,
                            Component.translatable("trcores.heart.hud.strike"), (close - p) / 20f, GOLD);
                    // The tiles' numbers, laid out as the tiles lie (north up); the viewer's own tile is gold.
                    int[] numbers = HeartAbsolute.numbers(seed, round);
                    Vec3 d = mc.player != null ? mc.player.position().subtract(S.centre()) : null;
                    int mine = d != null ? HeartAbsolute.tileOf((float) d.x, (float) d.z) : -1;
                    for (int n = 0; n < 9; n++) {
                        g.drawCenteredString(font, String.valueOf(numbers[n]), w / 2 + (n % 3 - 1) * 28,
                                infoY + 78 + n / 3 * 11, n == mine ? GOLD : PALE);
                    }
                } }
            case NEXUS -> { if (a >= 800) {
                float[][] hold = HeartProtocol.marked(marks, 7900);
                // Hold progress is the first value of the 7900 mark, 0 before it appears; the
                // bar's line marks the 0.75 target.
                float done = hold.length > 0 ? hold[0][0] : 0;
                instruction = Component.translatable("trcores.heart.hud.nexus_hold");
                bar(g, w, infoY + 24, done, 0.75f,
                        done >= 0.75f ? MINT : GOLD);
            } else if (a < 400) {
                instruction = Component.translatable("trcores.heart.hud.nexus_arms");
            } }
            case VINES -> { if (mc.player != null && a < 1400) {
                int round = HeartAbsolute.leafRound(a);
                // Vine rounds are 460 ticks apart; p is ticks into the current one.
                float p = a - round * 460f;
                float front = HeartAbsolute.blightFront(p);
                float angle = HeartAbsolute.blightAngle(seed, round);
                Vec3 d = mc.player.position().subtract(S.centre());
                float proj = (float) (d.x * Math.cos(angle) + d.z * Math.sin(angle));
                if (Float.isNaN(front)) { // no blight front yet
                    hint(g, font, w, h, Component.translatable("trcores.heart.hud.vines_coming"), MINT, false);
                } else if (proj - front < 5) {
                    hint(g, font, w, h, Component.translatable("trcores.heart.hud.vines_blight"), DANGER,
                            proj - front < 2);
                } } }
            default -> { }
        }
        g.drawCenteredString(font, instruction, w / 2, infoY, MINT);

        // The shard meter, with the hold time until the crack lands.
        if (HeartAbsolute.shards(kind)) {
            int lit = 0;
            for (int k = 0; k < 4; k++) {
                // Shards are tags 7200 to 7203; carrying is tag 7100 plus the viewer's slot.
                if (HeartProtocol.marked(marks, 7200 + k).length > 0) lit++;
            }
            boolean carrying = slot >= 0 && HeartProtocol.marked(marks, 7100 + slot).length > 0;
            Component meter = Component.translatable(carrying
                    ? "trcores.heart.hud.shard_carry" : "trcores.heart.hud.shards", lit, 3);
            g.drawCenteredString(font, meter, w / 2, infoY + (kind == HeartProtocol.Kind.MATRIX ? 64 : 48),
                    carrying ? GOLD : PALE);
            // The hold time is hidden once the crack mark is down.
            if (HeartProtocol.marked(marks, 7300).length == 0) {
                remaining(g, font, w, infoY + (kind == HeartProtocol.Kind.MATRIX ? 52 : 36),
                        HeartProtocol.length(kind) - a);
            }
        } else {
            remaining(g, font, w, infoY + 36, HeartProtocol.length(kind) - a);
        }
    }

    /** The player's own reading from the marks, as a bar that turns red past
     *  75%. */
    private static void meter(GuiGraphics g, Font font, int w, int y, Component label,
                              float[] marks, int base, int slot, float max, int colour) {
        if (slot < 0) return;
        float[][] m = HeartProtocol.marked(marks, base + slot);
        // The reading is the first value of the player's tagged mark divided by max, 0 before it
        // appears.
        float k = m.length > 0 ? m[0][0] / max : 0;
        g.drawCenteredString(font, label, w / 2, y - 10, GREY);
        bar(g, w, y, k, -1, k > 0.75f ? DANGER : colour);
    }

    /** A thin reading bar with an optional mark line. */
    private static void bar(GuiGraphics g, int w, int y, float k, float mark, int colour) {
        int x0 = w / 2 - 60;
        int x1 = w / 2 + 60;
        g.fill(x0 - 1, y - 1, x1 + 1, y + 6, 0xB0050208);
        g.fill(x0, y, x0 + (int) (120 * Mth.clamp(k, 0f, 1f)), y + 5, colour);
        // A mark of 0 or below draws no line; callers pass -1 for none.
        if (mark > 0) g.fill(x0 + (int) (120 * mark), y - 2, x0 + (int) (120 * mark) + 1, y + 7, WHITE);
    }

    /** The subtitle: Heart code plus phrase, word-wrapped and
     *  typewriter-revealed. */
    private static void subtitle(GuiGraphics g, Font font, int w, int h, State S, long now, float partial) {
        Subtitle line = SUBTITLES.get(S.pos());
        if (line == null) return;
        float since = Math.max(0, now - line.start() + partial);
        // A subtitle lasts SUBTITLE ticks (seven seconds) and fades over its last 20.
        if (since >= SUBTITLE) return;
        Component code = Component.translatable("trcores.heart.code." + line.key());
        Component say = line.key().equals("intro")
                ? Component.translatable("trcores.heart.say.intro", line.players())
                : line.key().startsWith("taunt_")
                ? Component.translatable("trcores.heart.say." + line.key(), line.name())
                : Component.translatable("trcores.heart.say." + line.key());
        float fade = Fx.clamp01((SUBTITLE - since) / 20f);
        int alpha = (int) (255 * fade) << 24;
        String text = say.getString();
        // The typewriter reveals 1.4 characters per tick, e.g. 70 characters after 50 ticks.
        int shown = Mth.clamp((int) (since * 1.4f), 0, text.length());
        java.util.List<String> rows = new java.util.ArrayList<>();
        // Rows wrap to the screen width less 32 pixels, at most 440.
        for (FormattedText part : font.getSplitter().splitLines(text, Math.min(w - 32, 440), Style.EMPTY)) {
            rows.add(part.getString());
        }
        int widest = font.width(code);
        for (String row : rows) widest = Math.max(widest, font.width(row));
        // The box is anchored at the bottom and grows upward 10 pixels per extra row.
        int y = h - 92 - 10 * (rows.size() - 1);
        int lw = widest + 16;
        g.fill(w / 2 - lw / 2, y - 4, w / 2 + lw / 2, y + 12 + 10 * rows.size(),
                (int) (176 * fade) << 24 | 0x50208);
        g.fill(w / 2 - lw / 2, y - 4, w / 2 + lw / 2, y - 3,
                (int) (255 * fade) << 24 | 0xFF4D5E);
        // The code flickers red in one 3-tick window out of seven.
        boolean glitch = ((int) (since / 3) % 7 == 0);
        g.drawCenteredString(font, code, w / 2 + (glitch ? 1 : 0), y,
                alpha | (glitch ? DANGER : MINT) & 0xFFFFFF);
        int i = 0;
        for (int left = shown; i < rows.size() && left > 0; i++) {
            String row = rows.get(i);
            g.drawString(font, row.substring(0, Math.min(left, row.length())),
                    w / 2 - font.width(row) / 2, y + 11 + 10 * i, alpha | 0xF0FFF8, true);
            // The extra one counts the break between rows as a revealed character.
            left -= row.length() + 1;
        }
    }

    /** The rhythm strip: beats scroll toward the cursor, ▼ to crouch and ▲ to
     *  jump. */
    private static void rhythmHud(GuiGraphics g, Font font, int w, int h, State S, float a) {
        HeartExtreme.cycle(HeartProtocol.Kind.RHYTHM);
        int round = HeartExtreme.round(HeartProtocol.Kind.RHYTHM, a);
        float p = HeartExtreme.at(HeartProtocol.Kind.RHYTHM, a);
        int y = h - 62;
        int x0 = w / 2 - 90;
        int x1 = w / 2 + 90;
        int now = w / 2 - 70;
        g.fill(x0, y - 7, x1, y + 9, 0x90050208);
        g.fill(now - 1, y - 9, now + 1, y + 11, WHITE);
        HeartExtreme.Beat next = null;
        for (HeartExtreme.Beat beat : HeartExtreme.beats(S.seed(), round)) {
            float left = beat.at() - p;
            // Only beats from 4 ticks past to 60 ticks ahead are drawn, at 2.6 pixels per tick.
            if (left < -4 || left > 60) continue;
            // The hinted beat is the first in list order not more than a tick past.
            if (left >= -1 && next == null) next = beat;
            int x = (int) (now + left * 2.6f);
            if (x <= x1 - 4) {
                g.drawCenteredString(font, beat.high() ? "▼" : "▲", x, y - 3, beat.high() ? VIOLET : MINT);
            }
        }
        // The hint shows within 14 ticks of the beat and turns urgent inside 5.
        if (next != null && next.at() - p < 14) hint(g, font, w, h,
                Component.translatable(next.high() ? "trcores.heart.hud.crouch" : "trcores.heart.hud.jump"),
                next.high() ? VIOLET : MINT, next.at() - p < 5);
    }

    /** A label with the seconds left, flashing red under 1.5 s. */
    private static void countdown(GuiGraphics g, Font font, int w, int y, Component label, float seconds, int colour) {
        if (seconds < 0) return;
        Component text = label.copy().append(String.format(" %.1f", seconds));
        // Under 1.5 seconds the colour alternates with red every sixth of a second.
        g.drawCenteredString(font, text, w / 2, y, seconds < 1.5f && ((int) (seconds * 6)) % 2 == 0 ? DANGER : colour);
    }

    /** Remaining hold time, in whole seconds. */
    private static void remaining(GuiGraphics g, Font font, int w, int y, float ticks) {
        if (ticks < 0) return;
        g.drawCenteredString(font,
                Component.translatable("trcores.heart.hud.hold", String.format("%.0f", Math.ceil(ticks / 20))),
                w / 2, y, GREY);
    }

    /** Oblivion's tide rings: a jump hint as the nearest one closes on the
     *  player. */
    private static void tideHud(GuiGraphics g, Font font, int w, int h, State S, int round, int phase, float a) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player == null) return;
        Vec3 p = rel(S);
        float d = (float) java.lang.Math.hypot(p.x, p.z);
        float best = 40f;
        for (int on : HeartExtreme.tides(round)) {
            float ring = HeartExtreme.tideRadius(on, phase, a);
            // Only rings not yet past the player count.
            if (Float.isNaN(ring) || ring < d - 1) continue;
            // The gap is turned into ticks at 0.3 blocks per tick; the hint shows under 30 ticks
            // and turns urgent under 6.
            best = java.lang.Math.min(best, (ring - d) / HeartExtreme.TIDE_SPEED);
        }
        if (best < 30) {
            hint(g, font, w, h, Component.translatable("trcores.heart.hud.jump"), MINT, best < 6);
        }
    }

    /** A centred hint under the crosshair; urgent ones flash white. */
    private static void hint(GuiGraphics g, Font font, int w, int h, Component text, int colour, boolean urgent) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        // Urgent hints swap to white every other 2-tick window.
        if (urgent && mc.level != null && (mc.level.getGameTime() / 2) % 2 == 0) colour = WHITE;
        g.pose().pushPose();
        g.pose().translate(w / 2f, h / 2f + 14, 0);
        // Scaled up to 1.5×, or down so the text fits 16 pixels inside the screen.
        float scale = java.lang.Math.min(1.5f, (float) (w - 16) / java.lang.Math.max(1, font.width(text)));
        g.pose().scale(scale, scale, 1);
        g.drawCenteredString(font, text, 0, 0, colour);
        g.pose().popPose();
    }

    /** The marks protocol: a countdown to the next lock, then a run hint and
     *  the countdown to its strike. */
    private static void marksHud(GuiGraphics g, Font font, int w, int h, float a, int infoY) {
        HeartProtocol.Mark next = HeartProtocol.nextMark(a);
        HeartProtocol.Mark striking = null;
        for (HeartProtocol.Mark m : HeartProtocol.marks()) {
        // The last mark in list order whose lock-to-strike window holds a wins.
        if (a >= m.lock() && a < m.strike()) striking = m;
        }
        if (striking != null) {
        hint(g, font, w, h, Component.translatable("trcores.heart.hud.run"), DANGER, true);
        countdown(g, font, w, infoY, Component.translatable("trcores.heart.hud.strike"), (striking.strike() - a) / 20f, DANGER);
        } else if (next != null) {
        countdown(g, font, w, infoY, Component.translatable("trcores.heart.hud.lock"), (next.lock() - a) / 20f, VIOLET);
        }
    }

    /** Viewer position relative to the arena centre. */
    private static Vec3 rel(State S) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        // Needs a player; every caller checks for one first.
        return mc.player.position().subtract(S.centre());
    }

    /** Whichever wave reaches the player next within 14 ticks, hinted as a
     *  jump or a crouch. */
    private static void waveHint(GuiGraphics g, Font font, int w, int h, State S, float a,
                                 HeartProtocol.Wave[] waveDefs) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player == null) return;
        Vec3 p = rel(S);
        float d = (float) java.lang.Math.hypot(p.x, p.z);
        Boolean high = null;
        float best = 14f; // ticks of warning
        for (HeartProtocol.Wave wave : waveDefs) {
            float r = wave.radius(a);
            if (Float.isNaN(r)) continue;
            // Inward waves close from outside the player, outward ones from inside.
            float gap = wave.inward() ? (r - d) : (d - r);
            // A wave 0.6 blocks or more past the player no longer counts.
            if (gap < -0.6f) continue; // already passed
            // The gap in blocks over speed gives ticks to impact; the soonest within 14 wins.
            if (gap / wave.speed() > best) continue;
            best = gap / wave.speed();
            high = wave.high();
        }
        if (high == null) return;
        hint(g, font, w, h,
                Component.translatable(high ? "trcores.heart.hud.crouch" : "trcores.heart.hud.jump"),
                high ? VIOLET : MINT, best < 6);
    }

    /** A jump or crouch hint as a reaper arm is about to cross the player's
     *  angle. */
    private static void reaperHint(GuiGraphics g, Font font, int w, int h, State S, float a) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player == null) return;
        Vec3 p = rel(S);
        float angle = (float) java.lang.Math.atan2(p.z, p.x);
        float[] now = HeartProtocol.reaperAngles(S.seed(),a);
        // A crossing is an arm within 0.5 radians whose offset changes sign over the next 12
        // ticks, or ends within 0.08 radians.
        float[] soon = HeartProtocol.reaperAngles(S.seed(),a + 12);
        for (int k = 0; k < java.lang.Math.min(now.length, soon.length); k++) {
            float d0 = HeartProtocol.wrap(angle - now[k]);
            float d1 = HeartProtocol.wrap(angle - soon[k]);
            boolean crossing = java.lang.Math.abs(d0) < 0.5f
                    && (java.lang.Math.signum(d0) != java.lang.Math.signum(d1) || java.lang.Math.abs(d1) < 0.08f);
            if (!crossing) continue;
            boolean high = HeartProtocol.reaperHigh(S.seed(),a, k);
            hint(g, font, w, h,
                    Component.translatable(high ? "trcores.heart.hud.crouch" : "trcores.heart.hud.jump"),
                    high ? VIOLET : MINT, true);
            return;
        }
    }

    /** The nearest approaching wall: jump a low one, otherwise steer toward
     *  its nearest gap. */
    private static void combHint(GuiGraphics g, Font font, int w, int h, State S, float a) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player == null) return;
        Vec3 p = rel(S);
        HeartProtocol.Wall best = null;
        float bestTicks = 40f;
        for (HeartProtocol.Wall wall : HeartProtocol.walls(S.seed())) {
            float pos = wall.position(a);
            if (Float.isNaN(pos)) continue;
            // along is the player's distance on the wall's travel axis, across is the offset along
            // the wall itself.
            float along = (float) (p.x * java.lang.Math.cos(wall.angle()) + p.z * java.lang.Math.sin(wall.angle()));
            float ticks = (along - pos) / wall.speed();
            // Walls up to 2 ticks past still count, so the hint lingers as the wall goes by.
            if (ticks > -2 && ticks < bestTicks) {
                bestTicks = ticks;
                best = wall;
            }
        }
        if (best == null) return;
        if (best.low()) {
            hint(g, font, w, h, Component.translatable("trcores.heart.hud.jump"), MINT, bestTicks < 6);
            return;
        }
        // The player's offset along the wall, against its nearest gap.
        float across = (float) (-p.x * java.lang.Math.sin(best.angle()) + p.z * java.lang.Math.cos(best.angle()));
        float gap = best.gaps()[0];
        for (float x : best.gaps()) {
        if (java.lang.Math.abs(x - across) < java.lang.Math.abs(gap - across)) gap = x;
        }
        // Within 1.5 blocks of the nearest gap counts as in it.
        if (java.lang.Math.abs(gap - across) < 1.5f) {
            hint(g, font, w, h, Component.translatable("trcores.heart.hud.in_gap"), MINT, false);
            return;
        }
        // LEFT/RIGHT relative to where the player looks.
        float yaw = mc.player.getYRot() * Mth.DEG_TO_RAD;
        float ux = -(float) java.lang.Math.sin(best.angle());
        float uz = (float) java.lang.Math.cos(best.angle());
        // (-cos yaw, -sin yaw) is the player's right-hand direction under Minecraft's yaw, so a
        // positive product means the gap lies to the right.
        float sideDot = -Mth.cos(yaw) * ux + -Mth.sin(yaw) * uz;
        boolean right = (gap - across) * sideDot > 0;
        Component text = Component.literal(right ? "" : "◀ ")
                .append(Component.translatable("trcores.heart.hud.gap"))
                .append(right ? " ▶" : "");
        hint(g, font, w, h, text, VIOLET, bestTicks < 12);
    }

    /** Polarity: a freeze or move call around each flood, otherwise for the
     *  nearest approaching pulse. */
    private static void polarityHint(GuiGraphics g, Font font, int w, int h, State S, float a) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player == null) return;
        for (HeartProtocol.Flood f : HeartProtocol.floods(S.seed())) {
            // A flood is called from 50 ticks before its start to 30 after, urgent once it has
            // begun.
            if (a >= f.start() - 50 && a < f.start() + 30) {
                hint(g, font, w, h,
                        Component.translatable(f.blue() ? "trcores.heart.hud.freeze" : "trcores.heart.hud.move"),
                        f.blue() ? BLUE : ORANGE, a >= f.start());
                return;
            }
        }
        Vec3 p = rel(S);
        float d = (float) java.lang.Math.hypot(p.x, p.z);
        HeartProtocol.Pulse best = null;
        float bestTicks = 24f;
        for (HeartProtocol.Pulse pulse : HeartProtocol.pulses(S.seed())) {
            float r = pulse.radius(a);
            if (Float.isNaN(r)) continue;
            // Pulses only travel outward, so ticks are the distance still to cover; pulses up to 3
            // ticks past still count.
            float ticks = (d - r) / pulse.speed();
            if (ticks > -3 && ticks < bestTicks) {
                bestTicks = ticks;
                best = pulse;
            }
        }
        if (best == null) return;
        hint(g, font, w, h,
                Component.translatable(best.blue() ? "trcores.heart.hud.freeze" : "trcores.heart.hud.move"),
                best.blue() ? BLUE : ORANGE, bestTicks < 6);
    }
}

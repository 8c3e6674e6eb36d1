package fun.zalvelio.cores.client;

import fun.zalvelio.cores.DragonHazards;
import fun.zalvelio.cores.DragonTier;
import fun.zalvelio.cores.network.DragonStatePayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.EnderDragonPart;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.joml.Vector3f;

/** Receives dragon broadcasts and keeps, per dragon, its tier, rage, roar time and the attacks it
    is currently running. Each client tick plays the sounds and particles of those attacks by their age. */
@EventBusSubscriber(modid = "trcores", value = Dist.CLIENT)
public final class DragonClient {

    /** One running attack as the client sees it: its kind, the tick it began, two world points and an
        extra value. Meaning depends on kind — see {@link fun.zalvelio.cores.network.DragonStatePayload.Hazard}. */
    record Hazard(int kind, long start, Vec3 a, Vec3 b, int extra) {}

    /** Everything broadcast about one dragon, plus the few bits the client tracks itself. {@code aim}
        is the latest beam target and {@code aimBefore} the one it swivels from, starting at {@code aimAt}.
        {@code heard} remembers the last tick whose cues were played for each attack, so none plays twice. */
    static final class Look {
        int tier;
        boolean rage;
        long roar = Long.MIN_VALUE;
        long seen;
        List<Hazard> hazards = new ArrayList<>();
        Vec3 aim;
        Vec3 aimBefore;
        long aimAt;
        final Map<Long, Integer> heard = new HashMap<>();
    }

    private static final Map<Integer, Look> LOOKS = new HashMap<>();
    private static ClientLevel world;

    private DragonClient() {}

    public static void accept(DragonStatePayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        // Entity ids belong to one level, so a new level drops every dragon kept for the old one.
        if (level != world) { LOOKS.clear(); world = level; }
        long now = level.getGameTime();
        Look look = LOOKS.computeIfAbsent(payload.dragon(), k -> new Look());
        look.tier = DragonTier.clamp(payload.tier());
        look.rage = payload.rage();
        look.seen = now;
        // The payload carries the roar's age, not its tick: age 12 received at tick 500 stores
        // 488. A negative age keeps the previous roar.
        if (payload.roar() >= 0) look.roar = now - payload.roar();
        List<Hazard> list = new ArrayList<>();
        for (DragonStatePayload.Hazard h : payload.hazards()) {
            Hazard hz = new Hazard(h.kind(), now - h.age(), new Vec3(h.ax(), h.ay(), h.az()), new Vec3(h.bx(), h.by(), h.bz()), h.extra());
            list.add(hz);
            if (hz.kind == DragonHazards.BEAM) { // a beam is being swept: the swivel turns around the previous heading
                // Swivel from where the beam is drawn now (the lerp at its end), not from the last
                // target, so a retarget mid-turn stays smooth. The first beam has nothing to turn
                // from and starts on its target.
                look.aimBefore = look.aim == null ? hz.b : beamAim(look, 1);
                look.aim = hz.b;
                look.aimAt = now;
            }
        }
        // A payload with no beam ends the beam, so a stale aim never lingers.
        if (list.stream().noneMatch(hazard -> hazard.kind == DragonHazards.BEAM)) { look.aimBefore = null; look.aim = null; }
        // Each payload is the whole list of attacks; any attack it omits is gone.
        look.hazards = list;
    }

    static boolean active() {
        return world != null && world == Minecraft.getInstance().level && !LOOKS.isEmpty();
    }

    static Map<Integer, Look> looks() { return LOOKS; }

    static Look look(EnderDragon dragon) {
        // A dragon from another level never matches, even if its id does.
        return world == dragon.level() ? LOOKS.get(dragon.getId()) : null;
    }

    public static int tier(EnderDragon dragon) {
        Look state = look(dragon);
        return state == null ? 0 : state.tier;
    }

    static boolean rage(EnderDragon dragon) { Look state = look(dragon); return state != null && state.rage; }

    /** Ticks since {@code start} at render time; negative before it, -1 without a level. */
    static float age(long start, float partial) {
        return world == null ? -1 : world.getGameTime() - start + partial;
    }

    /** How wide the jaw hangs, 0..1 — opening, holding, then closing over the roar. */
    public static float jaw(EnderDragon dragon, float partial) {
        Look state = look(dragon);
        if (state == null || state.roar == Long.MIN_VALUE) return 0;
        float t = age(state.roar, partial);
        // From tick 0 to 4 the jaw opens, from 4 to 26 it stays fully open, and from 26 to 40 it
        // closes: at 33 it is half open.
        if (t < 0 || t > 40) return 0;
        return t < 4 ? t / 4
            : t < 26 ? 1 : 1 - (t - 26) / 14f;
    }

    /** The body scale. Only the dive changes it — everything else keeps the vanilla 1.0. */
    public static float scale(EnderDragon dragon, float partial) {
        Look state = look(dragon);
        if (state == null) return 1;
        float s = 1;
        // Overlapping dives take the smallest scale.
        for (Hazard h : state.hazards) if (h.kind == DragonHazards.DIVE) s = Math.min(s, DragonHazards.diveScale(age(h.start, partial)));
        return s;
    }

    /** The aim this frame — lerped between headings so the sweep is a turn, not four facings. */
    static Vec3 beamAim(Look state, float partial) {
        if (state.aim == null) return null;
        if (state.aimBefore == null) return state.aim;
        // The swivel lasts one tick: mix is 0 at the broadcast tick and reaches 1 a tick later.
        float mix = Mth.clamp(age(state.aimAt, partial), 0, 1);
        return state.aimBefore.lerp(state.aim, mix);
    }

    /** Where the aim actually lands: a block raycast from the head toward the aim, up to 70 blocks. */
    static Vec3 beamEnd(EnderDragon dragon, Vec3 head, Vec3 aim) {
        Vec3 dir = aim.subtract(head);
        // A head almost on the aim (under 0.01 blocks) has no usable direction to normalize, so
        // the aim itself is the end.
        if (dir.lengthSqr() < 1.0E-4) return aim;
        Vec3 far = head.add(dir.normalize().scale(DragonHazards.BEAM_RANGE));
        BlockHitResult hit = dragon.level().clip(new ClipContext(head, far, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, dragon));
        return hit.getType() == HitResult.Type.MISS ? far : hit.getLocation();
    }

    /** The mouth — just above the head part. */
    static Vec3 jaws(EnderDragon dragon, float partial) {
        return dragon.head.getPosition(partial).add(0, 0.5, 0);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        ClientLevel level = Minecraft.getInstance().level;
        // Nothing runs while paused or with no dragons. A level change also drops everything, but
        // only accept() adopts the new level.
        if (level == null || level != world || LOOKS.isEmpty() || Minecraft.getInstance().isPaused()) {
            if (level != world) LOOKS.clear();
            return;
        }
        long now = level.getGameTime();
        Iterator<Map.Entry<Integer, Look>> it = LOOKS.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            Look state = e.getValue();
            Entity entity = level.getEntity(e.getKey());
            // Drops an entry once its id no longer holds a dragon, or after 100 ticks with no
            // broadcast.
            if (!(entity instanceof EnderDragon dragon) || now - state.seen > 100) { it.remove(); continue; }
            // Kept four ticks past the attack's length so cues on its final ticks still play after
            // a late or skipped tick.
            state.hazards.removeIf(hazard -> now - hazard.start > DragonHazards.length(hazard.kind, hazard.extra) + 4);
            trails(level, dragon, state, now);
            for (Hazard h : state.hazards) {
                int t = (int) (now - h.start);
                long key = h.start * 31 + h.kind * 7 + (long) (h.a.x * 13 + h.a.z * 17);
                Integer last = state.heard.get(key);
                // First sight of an attack plays only its current tick. Otherwise every tick after
                // the last one heard plays, capped at t-3: last heard 10, now 16, plays 13 to 16.
                int from = last == null ? t : last + 1;
                for (int at = Math.max(from, t - 3); at <= t; at++) cue(level, dragon, state, h, at);
                state.heard.put(key, t);
                particles(level, dragon, state, h, t);
            }
            // Bounds the memory at 64 entries. After a clear each attack counts as first seen
            // again and plays only its current tick, so nothing earlier repeats.
            if (state.heard.size() > 64) state.heard.clear();
        }
    }

    // --- wing trails -----------------------------------------------------------

    /** The portal trail off each wingtip — its density the tier — and, in rage, dragon breath around
        the body. Skipped while dying or shrunk by a dive. */
    private static void trails(ClientLevel level, EnderDragon dragon, Look state, long now) {
        if (dragon.dragonDeathTime > 0 || scale(dragon, 0) < 0.5f) return;
        RandomSource rand = level.random;
        EnderDragonPart[] parts = dragon.getSubEntities();
        Vec3 body = parts[2].position();
        for (int w = 6; w <= 7; w++) { // the two wings
            Vec3 wing = parts[w].position();
            // The wingtip lies 65% beyond the wing part, measured out from the body, lifted half a
            // block.
            Vec3 tip = body.add(wing.subtract(body).scale(1.65)).add(0, 0.5, 0);
            // Tier 1 emits on 1 tick in 3, tier 2 on 1 in 2, tier 3 or more on every tick.
            if (rand.nextInt(3 - Math.min(2, state.tier - 1)) == 0)
                level.addParticle(ParticleTypes.PORTAL, tip.x, tip.y, tip.z, rand.nextGaussian() * 0.1, 0, rand.nextGaussian() * 0.1);
        }
        // Breath on every other tick.
        if (state.rage && now % 2 == 0) {
            Vec3 c = body.add(rand.nextGaussian() * 2, rand.nextGaussian(), rand.nextGaussian() * 2);
            level.addParticle(ParticleTypes.DRAGON_BREATH, c.x, c.y, c.z, 0, 0.03, 0);
        }
    }

    /**
     * Unpacks 0xRRGGBB into 0..1 channels: 0xFF8000 gives (1, 0.502, 0).
     */
    private static Vector3f rgb(int c) {
        return new Vector3f((c >> 16 & 0xff) / 255.0F, (c >> 8 & 0xff) / 255.0F, (c & 0xff) / 255.0F);
    }

    // --- the storyboards: sound ------------------------------------------------

    /** Plays the sounds scheduled at tick {@code t} of an attack. Called for every tick since the last one
        heard (at most four back), so a lagging client still hears them. */
    private static void cue(ClientLevel level, EnderDragon dragon, Look state, Hazard h, int t) {
        switch (h.kind) {
            case DragonHazards.METEOR -> {
                // extra is the burst tick; the warning comes 8 ticks before it.
                if (t == h.extra - 8)
                    play(level, h.a, SoundEvents.FIRECHARGE_USE, 2.5f, 0.5f);
                if (t == h.extra) {
                    play(level, h.a, SoundEvents.END_PORTAL_FRAME_FILL, 3, 0.5f);
                    play(level, h.a, SoundEvents.AMETHYST_CLUSTER_BREAK, 3, 0.6f);
                }
            }
            case DragonHazards.WAVE -> {
                // One ring every 34 ticks from tick 6, so ring 2 sounds at 74. Each ring is 0.1
                // higher in pitch.
                for (int ring = 0; ring < h.extra; ring++)
                    if (t == DragonHazards.WAVE_WARN + ring * DragonHazards.RING_GAP) {
                        play(level, h.a, SoundEvents.WARDEN_SONIC_BOOM, 5, 0.55f + 0.1f * ring);
                        play(level, h.a, SoundEvents.ENDER_DRAGON_FLAP, 8, 0.5f);
                    }
            }
            case DragonHazards.DIVE -> {
                if (t == DragonHazards.DIVE_ENTER) {
                    play(level, h.b, SoundEvents.END_GATEWAY_SPAWN, 8, 0.8f);
                    play(level, h.b, SoundEvents.ENDER_DRAGON_GROWL, 8, 1.1f);
                }
                // Set on each of five ticks, not just once.
                if (t >= DragonHazards.DIVE_ENTER && t <= 24) dragon.posPointer = -1; // restarts the dragon's position history
            }
            case DragonHazards.GROW -> {
                if (t == 0) play(level, h.a, SoundEvents.BEACON_ACTIVATE, 5, 1.3f);
                if (t == DragonHazards.GROW_SPAWN) play(level, h.a, SoundEvents.END_PORTAL_SPAWN, 3, 1.4f);
            }
            case DragonHazards.BEAM -> {
                Vec3 at = jaws(dragon, 0);
                if (t == DragonHazards.BEAM_AIM) { play(level, at, SoundEvents.WARDEN_SONIC_CHARGE, 6, 0.7f); play(level, at, SoundEvents.ENDER_DRAGON_GROWL, 8, 0.6f); }
                // Hums every 20 ticks after the charge: 28, 48, 68 and so on.
                if (t > DragonHazards.BEAM_AIM && (t - DragonHazards.BEAM_AIM) % 20 == 0) play(level, at, SoundEvents.BEACON_AMBIENT, 5, 0.5f);
                if (t == 84) play(level, at, SoundEvents.BEACON_DEACTIVATE, 5, 0.5f);
            }
            case DragonHazards.LANE -> {
                if (t == DragonHazards.LANE_WARN) play(level, h.a, SoundEvents.PHANTOM_SWOOP, 6, 0.5f);
                if (t == 22) play(level, h.a.add(h.b).scale(0.5), SoundEvents.PHANTOM_FLAP, 5, 0.4f);
            }
            case DragonHazards.CALL -> {
                if (t == 0) play(level, jaws(dragon, 0), SoundEvents.AMETHYST_BLOCK_RESONATE, 4, 0.5f);
            }
            default -> { }
        }
    }

    // --- the storyboards: particles --------------------------------------------

    /** The particles of an attack at tick {@code t}. */
    private static void particles(ClientLevel level, EnderDragon dragon, Look state, Hazard h, int t) {
        RandomSource rand = level.random;
        switch (h.kind) {
            case DragonHazards.METEOR -> {
                if (t == h.extra) { // the burst, all at once
                    for (int i = 0; i < 40; i++)
                        level.addParticle(i % 4 == 0 ? ParticleTypes.EXPLOSION : ParticleTypes.REVERSE_PORTAL,
                            h.a.x + rand.nextGaussian() * 1.5, h.a.y + 0.3, h.a.z + rand.nextGaussian() * 1.5,
                            rand.nextGaussian() * 0.3, rand.nextDouble() * 0.4, rand.nextGaussian() * 0.3);
                    level.addParticle(ParticleTypes.EXPLOSION_EMITTER, h.a.x, h.a.y + 0.5, h.a.z, 0, 0, 0);
                }
            }
            case DragonHazards.DIVE -> {
                // alternating between the rift at the start point and the exit at the end point
                for (int i = 0; i < 4; i++) {
                    boolean exit = i % 2 == 1;
                    if ((exit ? DragonHazards.diveExit(t) : DragonHazards.diveRift(t)) < 0.2f) continue;
                    Vec3 at = (exit ? h.b : h.a).add(rand.nextGaussian() * 3, rand.nextGaussian() * 2, rand.nextGaussian() * 3);
                    level.addParticle(ParticleTypes.REVERSE_PORTAL, at.x, at.y, at.z, 0, 0, 0);
                }
            }
            case DragonHazards.GROW -> {
                if (t < DragonHazards.GROW_SPAWN && t >= 0) { // a streak from the mouth to the target
                    Vec3 from = jaws(dragon, 0);
                    Vec3 to = h.a;
                    Vec3 p = from.lerp(to, rand.nextDouble());
                    level.addParticle(ParticleTypes.END_ROD, p.x, p.y, p.z, 0, 0, 0);
                }
                if (t == DragonHazards.GROW_SPAWN)
                    for (int i = 0; i < 30; i++)
                        level.addParticle(ParticleTypes.END_ROD, h.a.x, h.a.y + 1, h.a.z,
                            rand.nextGaussian() * 0.25, rand.nextGaussian() * 0.25, rand.nextGaussian() * 0.25);
            }
            case DragonHazards.BEAM -> {
                Vec3 aim = beamAim(state, 0);
                // Ends the whole method, which handles only this one attack.
                if (aim == null || t < DragonHazards.BEAM_AIM) return;
                Vec3 end = beamEnd(dragon, jaws(dragon, 0), aim);
                for (int i = 0; i < 3; i++)
                    level.addParticle(i == 0 ? ParticleTypes.LAVA : ParticleTypes.REVERSE_PORTAL,
                        end.x, end.y + 0.1, end.z, rand.nextGaussian() * 0.2, rand.nextDouble() * 0.3, rand.nextGaussian() * 0.2);
                if (t % 3 == 0) // smoke rising from the hit point
                    level.addParticle(ParticleTypes.LARGE_SMOKE, end.x, end.y + 0.2, end.z, 0, 0.05, 0);
            }
            case DragonHazards.LANE -> {
                // Ink on the ground along the lane's front, spread across its width.
                float front = DragonHazards.laneFront(t);
                // NaN means no front this tick. A front more than 46 blocks from the midpoint
                // falls outside the lane.
                if (Float.isNaN(front) || Math.abs(front) > DragonHazards.LANE_HALF) return;
                Vec3 dir = h.b.subtract(h.a).normalize();
                Vec3 mid = h.a.add(h.b).scale(0.5);
                for (int i = 0; i < 6; i++) {
                    double across = (rand.nextDouble() - 0.5) * 2 * 2.3F;
                    // (-dir.z, dir.x) is the horizontal perpendicular, so across shifts the point
                    // sideways within ±2.3 blocks of the lane's axis.
                    double x = mid.x + dir.x * front - dir.z * across;
                    double z = mid.z + dir.z * front + dir.x * across;
                    // Sets the ink on the top motion-blocking surface of that column.
                    double y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(x), Mth.floor(z));
                    level.addParticle(ParticleTypes.SQUID_INK, x, y + 0.2 + rand.nextDouble() * 2, z,
                        dir.x * 0.3, 0.02, dir.z * 0.3);
                }
            }
            default -> { }
        }
    }

    private static void play(ClientLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        level.playLocalSound(at.x, at.y, at.z, sound, SoundSource.HOSTILE, volume, pitch, false);
    }
}

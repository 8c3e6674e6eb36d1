package fun.zalvelio.cores.client;

import fun.zalvelio.cores.CoreRegistry;
import fun.zalvelio.cores.DragonTier;
import fun.zalvelio.cores.EnderKeeperSequence;
import fun.zalvelio.cores.block.CoreBlockEntity;
import fun.zalvelio.cores.network.EnderKeeperPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * The client's side of a Keeper sequence: the figure's pose, the dragon it
 * works on, and the sounds and particles of each phase.
 *
 * <p>Everything here is derived from the server's broadcast and the game clock.
 */
@EventBusSubscriber(modid = "trcores", value = Dist.CLIENT)
public final class EnderKeeperClient {

  /** The sequence as last broadcast by the server. */
  record State(int phase, long start, BlockPos station, Vec3 rift, int dragon,
               int[] spikes, int tier) {
  }

  /** Where the figure is, how large, and what it is looking at. */
  record Pose(Vec3 at, float scale, Vec3 look) {

    Vec3 centre() {
      return at.add(0, 0.5, 0);
    }
  }

  private static State state;
  private static ClientLevel world;
  /** The stand-in core at the station. */
  private static CoreBlockEntity phantom;
  /**
   * The last sequence tick whose cues were played, or {@code Integer.MIN_VALUE}
   * before the first one of a sequence.
   */
  private static int heard = Integer.MIN_VALUE;

  private EnderKeeperClient() {
  }

  public static void accept(EnderKeeperPayload p) {
    ClientLevel level = Minecraft.getInstance().level;
    if (level == null) {
      return;
    }
    world = level;
    Vec3 rift = new Vec3(p.riftX(), p.riftY(), p.riftZ());
    // A new phase or start time re-arms the cues; a repeated broadcast of the same sequence leaves
    // them as already heard.
    if (state == null || state.phase() != p.phase() || state.start() != p.start()) {
      heard = Integer.MIN_VALUE;
    }
    // Phases 0 and 3 clear the state, so nothing is drawn or heard.
    state = p.phase() == 0 || p.phase() == 3
        ? null
        : new State(p.phase(), p.start(), p.station(), rift, p.dragon(), p.spikes(),
            DragonTier.clamp(p.tier()));
  }

  static State state() {
    ClientLevel level = Minecraft.getInstance().level;
    // The state counts only in the level it was received in, and only in the End.
    if (level == null || level != world || level.dimension() != Level.END) {
      return null;
    }
    return state;
  }

  static boolean active() {
    return state() != null;
  }

  /** Ticks since the sequence started, or negative outside a sequence. */
  static float time(float partial) {
    State s = state();
    return s == null || world == null ? -1f : (float) (world.getGameTime() - s.start) + partial;
  }

  /**
   * The core the figure carries, rebuilt whenever the station or the world
   * changes.
   */
  static CoreBlockEntity phantom() {
    State s = state();
    if (s == null) {
      return null;
    }
    // Rebuilt on a new station or level; isPhantom compares by identity, so this instance is what
    // marks the phantom.
    if (phantom == null || !phantom.getBlockPos().equals(s.station) || phantom.getLevel() != world) {
      phantom = new CoreBlockEntity(s.station,
          CoreRegistry.CORES.get("core_large_ender").get().defaultBlockState());
      phantom.setLevel(world);
    }
    return phantom;
  }

  /** Whether this core is the Keeper's phantom. */
  static boolean isPhantom(CoreBlockEntity core) {
    // The null check keeps a null core from matching when there is no phantom.
    return core == phantom && phantom != null;
  }

  /**
   * What the figure is looking at: its centre, and the point its gaze meets;
   * {@code null} when the figure is not shown.
   */
  static Vec3[] gaze(float partial) {
    Pose p = pose(partial);
    return p == null ? null : new Vec3[] { p.centre(), p.look() };
  }

  /** This sequence's dragon, or {@code null} once it is gone. */
  static EnderDragon dragon() {
    State s = state();
    if (s == null || s.dragon < 0 || world == null) {
      return null;
    }
    Entity e = world.getEntity(s.dragon);
    // The id may now belong to another entity, or to none; only an EnderDragon counts.
    return e instanceof EnderDragon d ? d : null;
  }

  /**
   * The dragon's place for this frame: the entity's position while it exists,
   * otherwise a point below the rift that rises with time.
   */
  static Vec3 dragonAt(float partial) {
    State s = state();
    EnderDragon d = dragon();
    if (d != null) {
      return d.getPosition(partial).add(0, 2, 0);
    }
    if (s == null) {
      return Vec3.ZERO;
    }
    // Clamped to 0 to 158: at t = 0 the point is 32 blocks below the rift, at 158 it is 16.2
    // below.
    float t = Math.min(time(partial), 158f);
    return s.rift.subtract(0, 34 - 0.1 * Math.max(0f, t) - 2, 0);
  }

  private static Vec3 station(State s) {
    return new Vec3(s.station.getX() + 0.5, s.station.getY(), s.station.getZ() + 0.5);
  }

  private static Vec3 playerEye(float partial) {
    LocalPlayer player = Minecraft.getInstance().player;
    return player == null ? Vec3.ZERO : player.getEyePosition(partial);
  }

  /** Position, scale and gaze for this frame, or {@code null} when nothing is shown. */
  static Pose pose(float partial) {
    State s = state();
    if (s == null || world == null) {
      return null;
    }
    float t = time(partial);
    Vec3 home = station(s);
    Vec3 rift = s.rift;
    boolean landed = world.getBlockEntity(s.station) instanceof CoreBlockEntity;
    return switch (s.phase) {
      case 1 -> {
        // Phase 1 in ticks: out of the rift from 12, orbit from 62, off to the hover point from
        // 158, home from 200, gone at 308.
        if (t < 12 || t >= 308) {
          yield null;
        }
        if (landed && t >= 266) {
          // The real core is already standing at the station.
          yield null;
        }
        Vec3 dragon = dragonAt(partial);
        // Derived from the start tick, so every client begins the orbit at the same bearing: start
        // 1000 gives 372 / 100 = 3.72 rad, always within 0 to 6.27.
        float a0 = (float) (s.start % 628L) / 100f;
        // One and a quarter turns, so aEnd lies a quarter turn past a0.
        float turns = 2.5f * (float) Math.PI;
        float aEnd = a0 + turns;
        float grow = EnderKeeperSequence.smooth((t - 12) / 22f);
        // Where it hangs below the rift after the orbit.
        Vec3 hover = rift.add(Mth.cos(aEnd) * 8, -6, Mth.sin(aEnd) * 8);
        if (t < 62) {
          // Out of the rift to the orbit, on an arc rather than a straight line.
          float k = EnderKeeperSequence.smooth((t - 12) / 50f);
          Vec3 at = rift.lerp(orbit(dragon, a0), k)
              .add(0, 3 * Mth.sin(k * (float) Math.PI), 0);
          yield new Pose(at.subtract(0, 0.5, 0), grow, dragon);
        }
        if (t < 158) {
          // Circling the dragon while scanning it.
          float k = (t - 62) / 96f;
          Vec3 at = orbit(dragon, a0 + turns * k).add(0, 1.2 * Mth.sin(t * 0.10f), 0);
          yield new Pose(at.subtract(0, 0.5, 0), 1f, scan(dragon, t));
        }
        if (t < 200) {
          float k = EnderKeeperSequence.smooth((t - 158) / 20f);
          yield new Pose(orbit(dragon, aEnd).lerp(hover, k).subtract(0, 0.5, 0),
              1f, dragon);
        }
        // Then home: the eye keeps to the rift for the first half of the
        // descent, then turns to the player.
        float k = EnderKeeperSequence.smooth((t - 200) / 62f);
        Vec3 centre = hover.lerp(home.add(0, 0.5, 0), k)
            .add(0, 4 * Mth.sin(k * (float) Math.PI), 0);
        yield new Pose(centre.subtract(0, 0.5, 0), 1f,
            k < 0.5f ? rift : playerEye(partial));
      }
      case 2 -> {
        // Hidden from tick 148 once the real core stands at the station, and always from 190.
        if (t < EnderKeeperSequence.SOLO_FROM || landed && t >= 148) {
          yield null;
        }
        if (t >= 190) {
          yield null;
        }
        // Straight from the rift down to the station, growing in as it comes.
        float k = EnderKeeperSequence.smooth((t - EnderKeeperSequence.SOLO_FROM) / 102f);
        float grow = EnderKeeperSequence.smooth((t - EnderKeeperSequence.SOLO_FROM) / 25f);
        Vec3 centre = rift.lerp(home.add(0, 0.5, 0), k);
        yield new Pose(centre.subtract(0, 0.5, 0), grow, playerEye(partial));
      }
      case 4 -> {
        // spikes holds x, y, z per spike, so spike k sits at indices 3k to 3k+2; the bound check
        // falls back to the rift.
        int k = EnderKeeperSequence.spike((int) t);
        // Looks down before the spikes begin, then at the current spike, or
        // at the rift when there is none.
        Vec3 look = t < WRIT_START
            ? home.subtract(0, 8, 0)
            : k >= 0 && k * 3 + 2 < s.spikes.length
                ? new Vec3(s.spikes[k * 3] + 0.5, s.spikes[k * 3 + 1],
                    s.spikes[k * 3 + 2] + 0.5)
                : rift;
        yield new Pose(home.add(0, 0.25 * Mth.sin(t * 0.15f), 0), 1f, look);
      }
      case 5 -> {
        if (t >= EnderKeeperSequence.VANISH_TO) {
          yield null;
        }
        float k = EnderKeeperSequence.smooth((t - EnderKeeperSequence.VANISH_FROM) / 46f);
        // A small swell before it shrinks away.
        float swell = 1f + 0.25f * Mth.sin(Math.min(1f, k * 2.5f) * (float) Math.PI);
        yield new Pose(home.add(0, 0.4 * k, 0), Math.max(0f, swell * (1 - k)),
            dragonAt(partial));
      }
      default -> null;
    };
  }

  /** A point on the circle the figure flies round the dragon, above it. */
  private static Vec3 orbit(Vec3 dragon, float a) {
    return dragon.add(Mth.cos(a) * EnderKeeperSequence.ORBIT_RADIUS, EnderKeeperSequence.ORBIT_UP, Mth.sin(a) * EnderKeeperSequence.ORBIT_RADIUS);
  }

  /**
   * Where it looks while circling: a point wandering slowly around the dragon,
   * so the search is seen to be a search.
   */
  static Vec3 scan(Vec3 dragon, float t) {
    return dragon.add(6 * Mth.sin(t * 0.09f),
        1.5f * Mth.sin(t * 0.23f),
        6 * Mth.cos(t * 0.07f));
  }

  /**
   * How far along this dragon the scan has reached, as a fraction of its
   * length; {@code NaN} when this dragon is not being scanned.
   */
  public static float scanFront(EnderDragon dragon, float partial) {
    State s = state();
    if (s == null || s.phase != 1
        || dragon.getId() != s.dragon) {
      return Float.NaN;
    }
    float t = time(partial);
    if (t < 66) {
      return Float.NaN;
    }
    return EnderKeeperSequence.scan(t);
  }

  /**
   * A point along the dragon: {@code u} is the fraction along its body, and
   * {@code side} the offset to either side, in blocks.
   */
  static Vec3 alongDragon(float u, float side, float partial) {
    EnderDragon d = dragon();
    Vec3 c = dragonAt(partial).subtract(0, 0.5, 0);
    // The latency position's first entry is read as a yaw in degrees and converted to radians.
    float yaw = d == null ? 0 : (float) d.getLatencyPos(7, partial)[0] * Mth.DEG_TO_RAD;
    // Runs from -10.5 at u = 0 to 6.5 at u = 1 along the body.
    float z = -8.5f + u * 17f - 2;
    return c.add(-z * Mth.sin(yaw) + side * Mth.cos(yaw),
        0,
        z * Mth.cos(yaw) + side * Mth.sin(yaw));
  }

  /**
   * How far to either side of the spine the body reaches at {@code u}: wide
   * around the wings, narrow elsewhere.
   */
  static float halfWidth(float u) {
    // A bell around u = 0.36: 8.1 blocks at its peak, about 4.0 at u = 0.23 or 0.49, and 1.6 far
    // from it.
    float d = (u - 0.36f) / 0.13f;
    return 1.6f + 6.5f * (float) Math.exp(-d * d);
  }

  private static final float WRIT_START = EnderKeeperSequence.PILLARS;

  /**
   * The scale the dragon is drawn at: it shrinks away at the end of the scan,
   * and grows back in when it is released.
   */
  public static float dragonScale(net.minecraft.world.entity.boss.enderdragon.EnderDragon dragon,
                                  float partial) {
    State s = state();
    if (s == null || dragon.getId() != s.dragon) {
      return 1f;
    }
    float t = time(partial);
    if (s.phase == 1) {
      // Shrinks towards 0.04 from tick 168, over 32 ticks.
      return 1f - 0.96f * EnderKeeperSequence.smooth((t - 168f) / 32f);
    }
    if (s.phase == 5) {
      // Grows back from 0.04 over the first 40 ticks of phase 5.
      return 0.04f + 0.96f * EnderKeeperSequence.smooth(t / 40f);
    }
    return 1f;
  }

  @SubscribeEvent
  public static void onClientTick(ClientTickEvent.Post event) {
    State s = state();
    if (s == null || world == null || Minecraft.getInstance().isPaused()) {
      return;
    }
    int t = (int) (world.getGameTime() - s.start);
    // Game time may not advance between client ticks; each sequence tick plays its cues once.
    if (t == heard) {
      return;
    }
    // The first tick heard plays only its own cue; after that, missed ticks
    // are caught up, at most the last few.
    int from = heard == Integer.MIN_VALUE ? t : heard + 1;
    heard = t;
    // At most four ticks, t - 3 to t, are played, so a long stall does not fire a burst of stale
    // sounds at once.
    for (int at = Math.max(from, t - 3); at <= t; at++) {
      cue(s, at);
    }
    // Particles run for the current tick only; unlike cues, skipped ticks are not caught up, so
    // the tick-61 burst can be missed.
    particles(s, t);
  }

  /** The sounds of each phase, by sequence tick. */
  private static void cue(State s, int t) {
    Vec3 rift = s.rift;
    Vec3 home = station(s);
    // The pose at the tick's start places the sounds that follow the figure.
    Pose p = pose(0f);
    Vec3 core = p == null ? home : p.centre();
    switch (s.phase) {
      case 1 -> {
        if (t == 1) {
          play(rift, SoundEvents.END_GATEWAY_SPAWN, 6f, 0.55f);
          play(rift, SoundEvents.PORTAL_TRIGGER, 4f, 0.5f);
        }
        if (t == 12) {
          play(rift, SoundEvents.BEACON_ACTIVATE, 5f, 0.6f);
        }
        if (t == 62) {
          play(core, SoundEvents.RESPAWN_ANCHOR_CHARGE, 4f, 0.7f);
        }
        // A hum at 86, 110 and 134.
        if (t > 62 && t < 158 && (t - 62) % 24 == 0) {
          play(core, SoundEvents.BEACON_AMBIENT, 4f, 1.5f);
        }
        if (t == EnderKeeperSequence.SCAN_FROM) {
          play(core, SoundEvents.BEACON_POWER_SELECT, 4f, 1.6f);
        }
        // Chimes at 77, 84 and so on up to 140, pitch rising from 0.8 to 1.7 in whole steps of (t
        // - 70) / 7.
        if (t > EnderKeeperSequence.SCAN_FROM && t <= EnderKeeperSequence.SCAN_TO && (t - EnderKeeperSequence.SCAN_FROM) % 7 == 0) {
          // A chime at the scan front, rising in pitch as it goes.
          play(alongDragon(EnderKeeperSequence.scan(t), 0, 0),
              SoundEvents.AMETHYST_BLOCK_CHIME, 3f, 0.7f + 0.1f * ((t - EnderKeeperSequence.SCAN_FROM) / 7));
        }
        if (t == EnderKeeperSequence.SCAN_TO) {
          play(core, SoundEvents.ENCHANTMENT_TABLE_USE, 5f, 0.7f);
          play(core, SoundEvents.AMETHYST_BLOCK_RESONATE, 4f, 1.2f);
        }
        if (t == 158) {
          play(dragonAt(0), SoundEvents.PORTAL_TRIGGER, 6f, 0.8f);
          play(core, SoundEvents.BEACON_POWER_SELECT, 4f, 0.5f);
        }
        if (t == 197) {
          play(rift, SoundEvents.ENDERMAN_TELEPORT, 6f, 0.35f);
        }
        if (t == 214) {
          play(rift, SoundEvents.BEACON_DEACTIVATE, 5f, 0.6f);
        }
        if (t == 262) {
          play(home, SoundEvents.END_PORTAL_FRAME_FILL, 4f, 0.7f);
          play(home, SoundEvents.BEACON_POWER_SELECT, 4f, 1f);
          LocalPlayer player = Minecraft.getInstance().player;
          // The overlay message reaches only a player within 160 blocks of the station.
          if (player != null && player.position().distanceTo(home) < 160) {
            var name = s.tier > 0
                ? Component.translatable("entity.trcores.dragon." + s.tier)
                : Component.translatable("entity.minecraft.ender_dragon");
            Minecraft.getInstance().gui.setOverlayMessage(
                Component.translatable("message.trcores.ender.analysed", name), false);
          }
        }
      }
      case 2 -> {
        if (t == 1) {
          play(rift, SoundEvents.END_GATEWAY_SPAWN, 5f, 0.6f);
        }
        if (t == EnderKeeperSequence.SOLO_FROM) {
          play(rift, SoundEvents.BEACON_ACTIVATE, 4f, 0.7f);
        }
        if (t == EnderKeeperSequence.SOLO_TO) {
          play(home, SoundEvents.END_PORTAL_FRAME_FILL, 4f, 0.7f);
          play(home, SoundEvents.BEACON_POWER_SELECT, 4f, 1f);
        }
        if (t == EnderKeeperSequence.SOLO_CLOSE_FROM) {
          play(rift, SoundEvents.BEACON_DEACTIVATE, 4f, 0.6f);
        }
      }
      case 4 -> {
        if (t == 2) {
          play(home, SoundEvents.BEACON_ACTIVATE, 5f, 0.5f);
          play(home, SoundEvents.RESPAWN_ANCHOR_CHARGE, 4f, 0.6f);
        }
        int k = EnderKeeperSequence.spike(t);
        // Every 40 ticks from 102 while a spike is current, the pitch rising 0.05 per spike.
        if (k >= 0 && (t - WRIT_START) % EnderKeeperSequence.SPIKE == 0) {
          play(home, SoundEvents.EVOKER_CAST_SPELL, 4f, 0.8f + 0.05f * k);
          play(home, SoundEvents.BEACON_POWER_SELECT, 3f, 1.2f);
        }
        if (t == EnderKeeperSequence.DRAGON) {
          play(rift, SoundEvents.END_GATEWAY_SPAWN, 7f, 0.45f);
          play(home, SoundEvents.BEACON_ACTIVATE, 5f, 1.3f);
        }
      }
      case 5 -> {
        if (t == 0) {
          play(rift, SoundEvents.PORTAL_TRIGGER, 6f, 0.6f);
        }
        if (t == EnderKeeperSequence.VANISH_FROM) {
          play(home, SoundEvents.BEACON_DEACTIVATE, 5f, 0.6f);
          play(home, SoundEvents.ENDERMAN_TELEPORT, 5f, 0.5f);
        }
        if (t == 60) {
          play(home, SoundEvents.AMETHYST_BLOCK_BREAK, 4f, 0.5f);
        }
        if (t == EnderKeeperSequence.EMERGE_CLOSE_FROM) {
          play(rift, SoundEvents.BEACON_DEACTIVATE, 5f, 0.5f);
        }
      }
      default -> {
      }
    }
  }

  /** The particles of each phase: around the rift, the figure and the dragon. */
  private static void particles(State s, int t) {
    RandomSource random = world.random;
    Vec3 rift = s.rift;

    float open = EnderKeeperFx.riftOpen(s, t);
    // No rift particles until it is more than 0.1 open; the radius is 4 plus up to 10 × open
    // blocks.
    for (int i = 0; open > 0.1f && i < 6; i++) {
      double a = random.nextDouble() * (float) (Math.PI * 2);
      double r = 4 + random.nextDouble() * 10 * open;
      world.addParticle(ParticleTypes.REVERSE_PORTAL,
          rift.x + Math.cos(a) * r, rift.y + (random.nextDouble() - 0.5) * 3, rift.z + Math.sin(a) * r,
          0, -0.05, 0);
    }

    Pose p = pose(0f);
    if (p != null && p.scale() > 0.2f && random.nextInt(2) == 0) {
      Vec3 c = p.centre();
      world.addParticle(ParticleTypes.PORTAL,
          c.x + random.nextGaussian(), c.y + random.nextGaussian(), c.z + random.nextGaussian(),
          0, 0, 0);
    }

    if (s.phase == 1 && p != null && t >= EnderKeeperSequence.SCAN_FROM && t < 158) {
      // The scan: threads between the figure and the part of the dragon the
      // scan has reached, thicker near its end.
      Vec3 c = p.centre();
      float reached = Math.min(1f, EnderKeeperSequence.scan(t));
      for (int i = 0; i < (t > 140 ? 6 : 3); i++) {
        // A floor of 0.02 keeps a span to pick from before the scan has advanced.
        float u = random.nextFloat() * Math.max(0.02f, reached);
        Vec3 from = alongDragon(u, (random.nextFloat() * 2 - 1) * halfWidth(u), 0)
            .add(0, random.nextGaussian(), 0);
        Vec3 d = from.subtract(c);
        world.addParticle(ParticleTypes.ENCHANT, c.x, c.y, c.z, d.x, d.y, d.z);
      }
    }

    if (s.phase == 1 && t >= EnderKeeperSequence.PULL_FROM && t < EnderKeeperSequence.DEATH) {
      // The dragon drawn up into the rift.
      Vec3 d = dragonAt(0f);
      for (int i = 0; i < 4; i++) {
        Vec3 from = d.add(random.nextGaussian() * 4, random.nextGaussian() * 2, random.nextGaussian() * 4);
        // Drift speed is 6% of the remaining distance to the rift per tick.
        Vec3 v = rift.subtract(from).scale(0.06);
        world.addParticle(ParticleTypes.REVERSE_PORTAL, from.x, from.y, from.z, v.x, v.y, v.z);
      }
    }

    // One burst, a tick after the break sound at 60.
    if (s.phase == 5 && t == 61) {
      Vec3 c = station(s).add(0, 0.9, 0);
      for (int i = 0; i < 60; i++) {
        world.addParticle(i % 3 == 0 ? ParticleTypes.END_ROD : ParticleTypes.REVERSE_PORTAL,
            c.x, c.y, c.z,
            random.nextGaussian() * 0.35, random.nextGaussian() * 0.35, random.nextGaussian() * 0.35);
      }
    }
  }

  private static void play(Vec3 at, SoundEvent sound, float volume, float pitch) {
    world.playLocalSound(at.x, at.y, at.z, sound, SoundSource.HOSTILE, volume, pitch, false);
  }
}

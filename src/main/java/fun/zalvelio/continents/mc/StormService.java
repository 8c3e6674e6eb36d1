/*
 * Tracks each server player's place relative to the storm island, the sea storms, the winter
 * blizzard and the desert sandstorm. It turns that into a StormPayload and into lightning around
 * them. Every 10 ticks check resamples the position, updates the storm-walk state through
 * crossing, and picks at most one set of lightning rates. On every tick between checks, strike
 * rolls bolts with those rates. Bolts carry tags that onStruck reads to decide how a hit lands.
 * Per-player State lives in STATES until logout, and send forwards the payload only when it
 * changed.
 */
package fun.zalvelio.continents.mc;

import fun.zalvelio.continents.core.Blizzard;
import fun.zalvelio.continents.core.ContinentGenerator;
import fun.zalvelio.continents.core.SeaStorms;
import fun.zalvelio.continents.core.StormIsland;
import fun.zalvelio.continents.core.Weather;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.VehicleEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityStruckByLightningEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The weather each player lives in, beyond the world's own: the everlasting storm around the storm
 * island and the island's own weather inside it, the sea storm zones, the blizzard of the winter
 * continent and the sandstorms of the desert. Sends it to the client as a {@link StormPayload}, throws
 * the storms' lightning around the player, and follows the walk through the storm for the advancement.
 */
final class StormService {
    /** The storm advancement: walking from the open sea through the ring onto the reefs. */
    static final ResourceLocation ADVANCEMENT = Achievements.STORM;

    /** Tags of our bolts: every storm bolt, and in addition the sea storms' and the island's. */
    static final String TAG = "zalvelio_continents_storm";
    /**
     * Added after TAG, so a sea or island bolt carries two tags and a ring bolt carries only TAG.
     */
    static final String SEA_TAG = "zalvelio_continents_sea";
    static final String ISLAND_TAG = "zalvelio_continents_island";

    /**
     * check runs every 10 ticks, so the teleport test below compares positions 10 ticks apart.
     */
    private static final int CHECK_INTERVAL = 10;
    /** Blocks moved between two checks that can only be a teleport. */
    private static final double TELEPORT = 40;

    /** One kind of lightning around a player: mean seconds between strikes, and their reach. */
    private record Strikes(double aimed, double near, double far, double nearMin, double nearMax, float damage,
                           String tag) {}

    /**
     * placed tells whether lastX and lastZ hold a real position yet. seaWarned keeps the sea storm
     * message to one per entry. sent is the last payload delivered, used to skip repeats.
     */
    private static final class State {
        StormIsland.Band band;
        // the walk through the storm: the band reached so far, null when not walking in from outside
        StormIsland.Band walk;
        boolean placed;
        double lastX, lastZ;
        double sea;
        boolean seaWarned;
        // the strike rates while in a storm, scaled by its strength
        Strikes strikes;
        double strength;
        StormPayload sent;
    }

    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    private StormService() {
    }

    static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        State st = STATES.computeIfAbsent(player.getUUID(), k -> new State());
        // Checks at phase 3 of every 10 ticks. Lightning is rolled on every tick with the rates
        // from the last check.
        if (player.tickCount % CHECK_INTERVAL == 3) check(player, st);
        // Spectators get no bolts.
        if (st.strikes != null && !player.isSpectator()) strike(player, st.strikes, st.strength);
    }

    static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        STATES.remove(event.getEntity().getUUID());
    }

    /** The sea storm's strength at the player at the last check, 0..1 (above 0.99 at its middle). */
    static double sea(ServerPlayer player) {
        State st = STATES.get(player.getUUID());
        return st == null ? 0 : st.sea;
    }

    /**
     * A step of the walk into the storm: it starts in the open sea and must go band by band inward
     * (back and forth allowed); a teleport or a skipped band ends it. Reaching the reefs this way
     * grants the advancement.
     */
    static void crossing(ServerPlayer player, StormIsland.Band band, boolean teleported) {
        // Created here too, since this can be reached from check before any other State use.
        State st = STATES.computeIfAbsent(player.getUUID(), k -> new State());
        if (teleported) {
            st.walk = null;
            return;
        }
        // Reaching the open sea starts the walk, or starts it over.
        if (band == StormIsland.Band.OUTSIDE) {
            st.walk = band;
            return;
        }
        // Without a walk started in the open sea, inner bands count for nothing.
        if (st.walk == null) return;
        // Bands are ordered from the land outward, so one step inward lowers the ordinal by one.
        int step = st.walk.ordinal() - band.ordinal();
        if (Math.abs(step) > 1) {
            st.walk = null;
            return;
        }
        st.walk = band;
        // Granted only on an inward step onto the reefs, not when coming out from the land onto
        // them.
        if (band == StormIsland.Band.REEF && step == 1) Achievements.award(player, ADVANCEMENT, "done");
    }

    /** Storm bolts spare boats at sea and set no fire on the island; ring bolts burn only players. */
    static void onStruck(EntityStruckByLightningEvent event) {
        LightningBolt bolt = event.getLightning();
        // Bolts from other sources keep their normal effect.
        if (!bolt.getTags().contains(TAG)) return;
        Entity entity = event.getEntity();
        boolean sea = bolt.getTags().contains(SEA_TAG);
        // A sea storm bolt does not touch vehicles at all.
        if (sea && entity instanceof VehicleEntity) {
            event.setCanceled(true);
            return;
        }
        // Island bolts hit anything this way, and ring bolts hit anything but players this way.
        // Players struck by a ring bolt get the full normal strike.
        if (bolt.getTags().contains(ISLAND_TAG) || !sea && !(entity instanceof Player)) {
            // the hit without the fire that comes with it
            event.setCanceled(true);
            entity.hurt(entity.damageSources().lightningBolt(), bolt.getDamage());
        }
    }

    private static void check(ServerPlayer player, State st) {
        ServerLevel level = player.serverLevel();
        ContinentGenerator gen = ContinentsAccess.overworld(level);
        // Cleared on every check, so lightning and the sea strength only reflect the current
        // position.
        st.strikes = null;
        st.sea = 0;
        if (gen == null) {
            send(player, st, StormPayload.CLEAR);
            return;
        }
        double x = player.getX();
        double z = player.getZ();
        // The first check has no earlier position to compare against, so it never counts as a
        // teleport.
        boolean teleported = st.placed && Math.hypot(x - st.lastX, z - st.lastZ) > TELEPORT;
        st.placed = true;
        st.lastX = x;
        st.lastZ = z;

        double rain = 0, fog = 0, snow = 0, wind = 0, sand = 0, sandFog = 0;
        boolean own = false;
        StormIsland storm = gen.storm();
        if (storm != null) {
            double d = gen.stormDistance(x, z);
            StormIsland.Band band = storm.band(d);
            // Walk steps are reported only when the band changes or on a teleport, not on every
            // check.
            if (Config.STORM_ENABLED.get() && (band != st.band || teleported)) crossing(player, band, teleported);
            st.band = band;
            if (Config.STORM_ENABLED.get()) {
                double r = storm.rain(d);
                if (r > 0) {
                    own = true;
                    rain = r;
                    boolean reef = band == StormIsland.Band.REEF || band == StormIsland.Band.LAND;
                    // The configured value is a visibility in blocks, so fog becomes its
                    // reciprocal scaled by rain. Example: rain 1 with a 32-block visibility gives
                    // 1/32.
                    fog = r / (reef ? Config.STORM_REEF_FOG : Config.STORM_RING_FOG).get();
                    if (band == StormIsland.Band.RING) {
                        // Near strikes fall 10 to 64 blocks away; with a null tag the bolts carry
                        // only TAG.
                        setStrikes(st, r, new Strikes(Config.STORM_AIMED_SECONDS.get(), Config.STORM_NEAR_SECONDS.get(),
                                Config.STORM_FAR_SECONDS.get(), 10, 64,
                                Config.STORM_LIGHTNING_DAMAGE.get().floatValue(), null));
                    }
                }
            }
            // inside the storm limit the island keeps its own weather
            if (Config.ISLAND_WEATHER.get() && (band == StormIsland.Band.LAND || band == StormIsland.Band.REEF)) {
                own = true;
                double s = WorldWeather.islandStorm(level, gen);
                rain = Math.max(rain, s);
                // Each source sets strikes only while they are still null, so ring lightning comes
                // before island lightning, and island lightning before sea lightning.
                if (s > 0.5 && st.strikes == null) {
                    setStrikes(st, s, new Strikes(Config.ISLAND_AIMED_SECONDS.get(), Config.ISLAND_NEAR_SECONDS.get(),
                            Config.ISLAND_FAR_SECONDS.get(), 16, 96,
                            Config.ISLAND_LIGHTNING_DAMAGE.get().floatValue(), ISLAND_TAG));
                }
            }
        }

        SeaStorms seas = ContinentsAccess.seaStorms(gen);
        if (seas != null) {
            st.sea = seas.intensity(x, z);
            if (st.sea > 0) {
                own = true;
                rain = Math.max(rain, st.sea);
                fog = Math.max(fog, st.sea / Config.SEA_FOG.get());
                if (st.strikes == null) {
                    setStrikes(st, st.sea, new Strikes(Config.SEA_AIMED_SECONDS.get(), Config.SEA_NEAR_SECONDS.get(),
                            Config.SEA_FAR_SECONDS.get(), 10, 64, Config.SEA_LIGHTNING_DAMAGE.get().floatValue(),
                            SEA_TAG));
                }
            }
            // Warns once when the strength passes 0.5 and rearms only at exactly 0, so hovering
            // around 0.5 does not repeat the message.
            if (st.sea > 0.5 && !st.seaWarned) {
                st.seaWarned = true;
                String text = Config.SEA_MESSAGE.get();
                // A blank message turns the warning off.
                if (!text.isBlank())
                    player.displayClientMessage(Component.literal(text).withStyle(ChatFormatting.RED), true);
            } else if (st.sea == 0) {
                st.seaWarned = false;
            }
        }

        if (Config.BLIZZARD_ENABLED.get()) {
            double d = gen.winterCoastDistance(x, z);
            double w = gen.winter(x, z, d);
            if (Blizzard.cold(w)) {
                // on the land the blizzard front thickens the snow and the haze
                double front = WorldWeather.winterBlizzard(level, gen);
                // Blends the two land fogs by the front. Example: land fog 0.01, storm fog 0.05
                // and front 0.5 give 0.03.
                double landFog = Config.BLIZZARD_LAND_FOG.get()
                        + (Config.BLIZZARD_LAND_STORM_FOG.get() - Config.BLIZZARD_LAND_FOG.get()) * front;
                snow = Blizzard.snow(d, w);
                // Moves snow toward 1 by the front. Example: snow 0.4 with front 0.5 gives 0.4 +
                // 0.6 × 0.5 = 0.7.
                if (d <= 0) snow += (1 - snow) * front;
                fog = Math.max(fog, Blizzard.fogDensity(d, w, Config.BLIZZARD_SEA_FOG.get(),
                        Config.BLIZZARD_COAST_FOG.get(), landFog));
                wind = Blizzard.wind(d, w, front);
            }
        }

        double desert = gen.desert(x, z);
        // The sandstorm is looked up only inside the desert.
        Weather.Sandstorm sandstorm = desert > 0 ? WorldWeather.sandstorm(level, gen) : null;
        if (sandstorm != null) {
            // Scaled by how deep into the desert the player is.
            sand = desert * sandstorm.intensity(level.getGameTime());
            sandFog = sand / Config.SAND_FOG.get();
            // Wind takes the larger of the blizzard's and the sand's.
            wind = Math.max(wind, sand);
        }

        send(player, st, new StormPayload((float) rain, (float) fog, (float) snow, own, (float) sand, (float) sandFog,
                (float) wind, (float) WorldWeather.windAngle(level, gen)));
    }

    private static void setStrikes(State st, double strength, Strikes strikes) {
        st.strikes = strikes;
        st.strength = strength;
    }

    /** Rolls this tick's lightning: aimed at the player, near them on the surface, and far flashes. */
    private static void strike(ServerPlayer player, Strikes s, double strength) {
        RandomSource random = player.getRandom();
        ServerLevel level = player.serverLevel();
        // Per-tick chance is strength / (20 × seconds). Example: a mean of 30 seconds at strength
        // 1 gives 1/600 per tick, about one bolt every 30 seconds; strength 0.5 halves the rate.
        // Aimed bolts land within 4 blocks on each axis of the player.
        if (random.nextDouble() < strength / (20 * s.aimed)) {
            bolt(level, player.getX() + (random.nextDouble() * 2 - 1) * 4,
                    player.getZ() + (random.nextDouble() * 2 - 1) * 4, s, false);
        }
        if (random.nextDouble() < strength / (20 * s.near)) {
            double a = random.nextDouble() * 2 * Math.PI;
            // Distance lies between nearMin, included, and nearMax, excluded, in a random
            // direction.
            double r = s.nearMin + random.nextDouble() * (s.nearMax - s.nearMin);
            bolt(level, player.getX() + r * Math.cos(a), player.getZ() + r * Math.sin(a), s, false);
        }
        if (random.nextDouble() < strength / (20 * s.far)) {
            double a = random.nextDouble() * 2 * Math.PI;
            // Far bolts land 120 to 220 blocks away and are visual only.
            double r = 120 + random.nextDouble() * 100;
            bolt(level, player.getX() + r * Math.cos(a), player.getZ() + r * Math.sin(a), s, true);
        }
    }

    private static void bolt(ServerLevel level, double x, double z, Strikes s, boolean visual) {
        LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
        // Nothing is struck when the bolt entity cannot be created.
        if (bolt == null) return;
        BlockPos pos = BlockPos.containing(x, 0, z);
        // Placed on the top of the MOTION_BLOCKING heightmap at that column, centred in the block.
        bolt.moveTo(Vec3.atBottomCenterOf(pos.atY(level.getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()))));
        bolt.setVisualOnly(visual);
        bolt.setDamage(s.damage);
        // onStruck reads these tags to tell storm bolts apart.
        bolt.addTag(TAG);
        if (s.tag != null) bolt.addTag(s.tag);
        level.addFreshEntity(bolt);
    }

    /** Sends the weather when it changed by more than a hair since the last one sent. */
    private static void send(ServerPlayer player, State st, StormPayload p) {
        StormPayload last = st.sent;
        // Fog values are reciprocals and small, so they are compared after multiplying by 100.
        // Example: 0.005 and 0.012 differ by less than 0.01 but by 0.7 once multiplied, so the
        // change is sent.
        if (last != null && last.ownWeather() == p.ownWeather() && near(last.rain(), p.rain())
                && near(last.fogDensity() * 100, p.fogDensity() * 100) && near(last.snow(), p.snow())
                && near(last.sand(), p.sand()) && near(last.sandFog() * 100, p.sandFog() * 100)
                && near(last.wind(), p.wind()) && near(last.windAngle(), p.windAngle())) return;
        // When the client cannot receive the payload, sent stays unchanged and the next check
        // tries again.
        if (!Payloads.canSend(player, StormPayload.TYPE)) return;
        st.sent = p;
        PacketDistributor.sendToPlayer(player, p);
    }

    private static boolean near(float a, float b) {
        // Near means a difference below 0.01 and agreement on exact zero, so any change to or from
        // 0 is always sent.
        return Math.abs(a - b) < 0.01f && (a == 0) == (b == 0);
    }
}

/*
 * Grants the mod's advancements from server events. onPlayerTick runs once a second for each
 * overworld player. It checks the places reached through places() and, while a sandstorm exists,
 * counts time inside it through sandstorm(). onDeath grants the heat death, and cooled() grants
 * the cooling criteria. award() and done() look advancements up by id on the server; for an
 * unknown id they do nothing or report false.
 */
package fun.zalvelio.continents.mc;

import fun.zalvelio.continents.core.Blizzard;
import fun.zalvelio.continents.core.ContinentGenerator;
import fun.zalvelio.continents.core.Weather;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The mod's advancements and when they are granted. Each has one criterion "done", except cooling,
 * whose criteria are the five ways to cool off.
 */
final class Achievements {
    static final ResourceLocation ICY_WATERS = ModRegistries.id("icy_waters");
    static final ResourceLocation WINTER_SHORE = ModRegistries.id("winter_shore");
    static final ResourceLocation DESERT_SHORE = ModRegistries.id("desert_shore");
    static final ResourceLocation STORM = ModRegistries.id("storm");
    static final ResourceLocation SANDSTORM = ModRegistries.id("sandstorm");
    static final ResourceLocation COOLING = ModRegistries.id("cooling");
    static final ResourceLocation HEAT_DEATH = ModRegistries.id("heat_death");
    static final ResourceLocation LAST_CAMPFIRE = ModRegistries.id("last_campfire");

    /**
     * Every advancement id above, in one list.
     */
    static final List<ResourceLocation> ALL = List.of(ICY_WATERS, WINTER_SHORE, DESERT_SHORE, STORM, SANDSTORM,
            COOLING, HEAT_DEATH, LAST_CAMPFIRE);

    /** Seconds a player must spend inside one sandstorm. */
    private static final int SANDSTORM_SECONDS = 60;

    /** Per player: the sandstorm being sat out (its start) and the seconds spent inside it. */
    private static final Map<UUID, long[]> SAND = new ConcurrentHashMap<>();

    private Achievements() {
    }

    static void award(ServerPlayer player, ResourceLocation id, String criterion) {
        AdvancementHolder holder = player.server.getAdvancements().get(id);
        // If the server has no advancement with this id, nothing is granted.
        if (holder != null) player.getAdvancements().award(holder, criterion);
    }

    static boolean done(ServerPlayer player, ResourceLocation id) {
        AdvancementHolder holder = player.server.getAdvancements().get(id);
        // getOrStartProgress returns progress even for an advancement the player never touched, so
        // such an advancement reads as not done.
        return holder != null && player.getAdvancements().getOrStartProgress(holder).isDone();
    }

    /** The places reached at (x, z): the icy sea, the winter continent's land, the desert continent's land. */
    static void places(ServerPlayer player, ContinentGenerator gen, double x, double z) {
        // The sign of the winter coast distance chooses the advancement. Above 0 the cold counts
        // as icy waters, otherwise as the winter shore.
        double d = gen.winterCoastDistance(x, z);
        if (Blizzard.cold(gen.winter(x, z, d))) award(player, d > 0 ? ICY_WATERS : WINTER_SHORE, "done");
        // The desert shore needs both a negative desert coast distance and a positive desert
        // value.
        if (gen.desertCoastDistance(x, z) < 0 && gen.desert(x, z) > 0) award(player, DESERT_SHORE, "done");
    }

    /**
     * Called once a second: counts the seconds spent inside the sandstorm while it blows and grants
     * the advancement once it is over, if at least a minute was spent in it.
     */
    static void sandstorm(ServerPlayer player, Weather.Sandstorm storm, long gameTime, boolean inside) {
        // Storing Long.MIN_VALUE as the start makes the first storm a player meets always look new
        // and reset the count.
        long[] st = SAND.computeIfAbsent(player.getUUID(), k -> new long[]{Long.MIN_VALUE, 0});
        // A different start means a new storm, so the count restarts at 0 and seconds never carry
        // over between storms.
        if (st[0] != storm.start()) {
            st[0] = storm.start();
            st[1] = 0;
        }
        // One second is counted per call, only while the player is inside and the storm is active.
        if (inside && storm.active(gameTime)) st[1]++;
        if (gameTime >= storm.end() && st[1] >= SANDSTORM_SECONDS) {
            // Resetting the count after the grant stops the calls that keep coming after the
            // storm's end from granting it again. With fewer than 60 seconds nothing is granted,
            // and the count stays until the next storm resets it.
            st[1] = 0;
            award(player, SANDSTORM, "done");
        }
    }

    /** One of the ways to cool off: "shade", "night", "outside" (off the desert), "water" or "drink". */
    static void cooled(ServerPlayer player, String way) {
        award(player, COOLING, way);
    }

    /** Dying of the desert heat; lava and the rest do not count. */
    static void onDeath(LivingDeathEvent event) {
        // Only the DRY_OUT damage type grants this advancement.
        if (event.getEntity() instanceof ServerPlayer player && event.getSource().is(DamageTypes.DRY_OUT))
            award(player, HEAT_DEATH, "done");
    }

    static void onPlayerTick(PlayerTickEvent.Post event) {
        // tickCount % 20 == 9 runs the check once every 20 ticks, which the per-second counting in
        // sandstorm relies on. Only overworld players who are not spectators are checked.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 20 != 9
                || player.level().dimension() != Level.OVERWORLD || player.isSpectator()) return;
        ServerLevel level = player.serverLevel();
        ContinentGenerator gen = ContinentsAccess.overworld(level);
        // A level without a continent generator has nothing to check.
        if (gen == null) return;
        places(player, gen, player.getX(), player.getZ());
        Weather.Sandstorm storm = WorldWeather.sandstorm(level, gen);
        // A desert value of at least 0.5 counts as inside the sandstorm. That is stricter than the
        // positive value places() accepts for the desert shore.
        if (storm != null)
            sandstorm(player, storm, level.getGameTime(), gen.desert(player.getX(), player.getZ()) >= 0.5);
    }
}

/*
 * Checks the mod's world generation and gameplay services on a running server, logging a summary
 * line for each area and throwing an AssertionError at the first expectation that does not hold.
 * run is the entry point: it either writes a terrain dump, when a system property asks for one, or
 * calls check. check builds a seeded noise router for seed 42, compares the router's continent
 * densities with a freshly built ContinentGenerator, then calls the per-area checks in a fixed
 * order. Most later checks work on the live level: they place blocks high over points found with
 * the level's own generator, create throwaway players that reuse the fake player's connection, and
 * reset cold and heat afterwards. Pictures and a binary map dump go under the server directory,
 * and the server is halted when run finishes.
 */
package fun.zalvelio.continents.mc;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import fun.zalvelio.continents.core.Blizzard;
import fun.zalvelio.continents.core.ContinentGenerator;
import fun.zalvelio.continents.core.ContinentParams;
import fun.zalvelio.continents.core.OilFields;
import fun.zalvelio.continents.core.SeaStorms;
import fun.zalvelio.continents.core.StormIsland;
import fun.zalvelio.continents.core.Tepui;
import fun.zalvelio.continents.core.Weather;
import fun.zalvelio.continents.core.map.MapGrid;
import fun.zalvelio.continents.core.map.Mountains;
import fun.zalvelio.continents.core.map.ParchmentMap;
import fun.zalvelio.continents.core.names.WorldNames;
import fun.zalvelio.continents.core.preview.BaseDump;

import io.netty.buffer.Unpooled;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.DoubleBinaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownEnderpearl;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterLists;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.entity.EntityStruckByLightningEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.slf4j.Logger;

/**
 * Self-test of the mod's wiring on a running server: the results go to the
 * log, then the server halts. With {@code zalvelio_continents.terrain} set
 * it writes a terrain dump instead.
 */
final class SelfTest {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * No instances are made; everything here is static and reached through run.
     */
    private SelfTest() {}

    /** An empty game test, so that the game test holder has something to run. */
    @GameTestHolder("zalvelio_continents")
    @PrefixGameTestTemplate(false)
    public static final class Placeholder {
        private Placeholder() {
        }

        /**
         * An empty test that passes at once, so the game test runner finds at least one test under
         * this holder's namespace.
         */
        @GameTest(template = "empty")
        public static void placeholder(GameTestHelper helper) {
            // Succeeds without touching any blocks, so the outcome never depends on the template's
            // contents.
            helper.succeed();
        }
    }

    /**
     * Entry point. The terrain property switches to dump mode; otherwise the full self-test runs.
     * Either way the server is halted here, so only one of "TERRAIN DONE", "SELFTEST PASS" or
     * "SELFTEST FAIL" marks the end of the log.
     */
    static void run(MinecraftServer server) {
        try {
            // A missing or blank property both mean "no dump": the isBlank test treats a value of
            // only spaces like no value at all.
            String terrain = System.getProperty("zalvelio_continents.terrain");
            if (terrain != null && !terrain.isBlank()) {
                // The dump seed falls back to 0 when the seed property is absent or does not parse
                // as a long, and the tag falls back to "dump".
                TerrainDump.run(server, terrain,
                        Long.getLong("zalvelio_continents.terrain_seed", 0L),
                        System.getProperty("zalvelio_continents.terrain_tag", "dump"));
                LOGGER.info("TERRAIN DONE");
                // Dump mode halts and returns early, so check is never reached and no PASS line is
                // logged. If the dump throws, the catch below logs FAIL and the final halt still
                // stops the server.
                server.halt(false);
                return;
            }
            // Every check throws on failure rather than returning a flag, so reaching the PASS log
            // means every assertion in check and its callees held.
            check(server.overworld());
            LOGGER.info("SELFTEST PASS");
        } catch (Throwable t) {
            // Throwable is caught, not just Exception: the Helper failures are AssertionErrors,
            // which are Errors, and would otherwise skip the log and the halt.
            LOGGER.error("SELFTEST FAIL: {}", t.toString(), t);
        }
        // Reached after both PASS and FAIL, so the server stops whatever the outcome. halt(false)
        // does not wait for the server thread to end.
        server.halt(false);
    }

    /**
     * Minimal assertion helper with the same method shape as GameTestHelper.assertTrue. A false
     * condition throws AssertionError carrying the message, which propagates up to run.
     */
    private static final class Helper {
        void assertTrue(boolean condition, String message) {
            if (!condition) {
                throw new AssertionError(message);
            }
        }
    }

    /**
     * Verifies that the two continent density functions are this mod's and are wired into the
     * seeded overworld router, then runs every sub-check. Each sub-check either returns quietly
     * after logging or throws, so the first failure ends the chain.
     */
    private static void check(ServerLevel level) {
        Helper helper = new Helper();
        RegistryAccess ra = level.registryAccess();

        // template returns null when the registered density is not one of this mod's
        // ContinentDensity objects; the unseeded templates are kept to read their settings below.
        ContinentDensity continents = ContinentsAccess.template(level, ModRegistries.RAW_CONTINENTS);
        ContinentDensity islands = ContinentsAccess.template(level, ModRegistries.RAW_ISLANDS);

        helper.assertTrue(continents != null, "tectonic:noise/raw_continents is not ours");
        helper.assertTrue(islands != null, "tectonic:noise/raw_islands is not ours");

        // The vanilla overworld noise settings, so the router built below is the same one a normal
        // overworld uses, but with a fixed seed.
        NoiseGeneratorSettings overworld = ra.registryOrThrow(Registries.NOISE_SETTINGS)
                .getOrThrow(NoiseGeneratorSettings.OVERWORLD);

        // The elapsed time covers only RandomState.create, the step that seeds and wires every
        // density function, and is logged as the wiring time in milliseconds.
        long t0 = System.nanoTime();
        // A fixed seed of 42 rather than the level's seed, so the numbers in the log are
        // comparable from run to run.
        RandomState rs = RandomState.create(overworld, ra.lookupOrThrow(Registries.NOISE), 42L);
        long wireMs = (System.nanoTime() - t0) / 1_000_000L;

        // walk the seeded router and collect our density references
        List<ContinentDensity> found = new ArrayList<>();
        // mapAll visits each density function in the router. The visitor hands back every function
        // unchanged and the rebuilt router is discarded, so this only collects the
        // ContinentDensity nodes.
        rs.router().mapAll(f -> {
            if (f instanceof ContinentDensity cd) {
                found.add(cd);
            }
            return f;
        });
        // An empty list means seeding replaced or dropped the mod's functions, so nothing below
        // would test them.
        helper.assertTrue(!found.isEmpty(), "no ContinentDensity in the seeded overworld router");

        // Keyed by identity, so two generators that compare equal still count twice. The size
        // check below needs exactly two distinct instances among all references found.
        Map<ContinentGenerator, Boolean> generators = new IdentityHashMap<>();
        ContinentDensity seededContinents = null;
        ContinentDensity seededIslands = null;
        for (ContinentDensity cd : found) {
            helper.assertTrue(cd.generator() != null, "unseeded ContinentDensity inside the seeded router");
            generators.put(cd.generator(), true);
            // Only two outputs exist; anything that is not CONTINENTS is taken as the islands
            // output. If an output appears more than once, the last one seen is kept.
            if (cd.output() == ContinentDensity.Output.CONTINENTS) {
                seededContinents = cd;
            } else {
                seededIslands = cd;
            }
        }
        helper.assertTrue(seededContinents != null && seededIslands != null, "router lacks one of the two outputs");
        helper.assertTrue(
                generators.size() == 2, "expected one generator per output, got " + generators.size());

        // The seed the densities should have derived from the level noise. A generator seeded
        // differently would draw a different map than the one the rest of the mod samples.
        long seed = ContinentDensity.seedOf(rs.getOrCreateNoise(ModRegistries.SEED_NOISE));
        helper.assertTrue(seededContinents.generator().seed() == seed, "seed differs from the level noise");

        // Cross-check against a fresh generator with the same config: any drift
        // between the density path and the core generator fails here.
        ContinentGenerator reference = new ContinentGenerator(seed, continents.settings().value());
        int mismatches = 0;
        // A 25 by 25 grid, 625 points, 1000 blocks apart. x runs from -11963 to 12037 and z from
        // -12011 to 11989, so no point lies on a round multiple of 1000.
        for (int i = -12; i <= 12; i++) {
            for (int j = -12; j <= 12; j++) {
                int x = i * 1000 + 37;
                int z = j * 1000 - 11;
                DensityFunction.SinglePointContext ctx = new DensityFunction.SinglePointContext(x, 64, z);
                // Doubles are compared with != and no tolerance, so both paths must give
                // bit-identical values. y is fixed at 64 because these outputs depend only on x
                // and z.
                if (seededContinents.compute(ctx) != reference.rawContinents(x, z)
                        || seededIslands.compute(ctx) != reference.rawIslands(x, z)) {
                    mismatches++;
                }
            }
        }
        helper.assertTrue(mismatches == 0, mismatches + " points differ from the core generator");

        // the router's continentalness must agree with our land layout at
        // nearly all of the sampled points
        DensityFunction routerContinents = rs.router().continents();
        int land = 0;
        int agree = 0;
        for (int i = -12; i <= 12; i++) {
            for (int j = -12; j <= 12; j++) {
                int x = i * 1000 + 37;
                int z = j * 1000 - 11;
                boolean ours = reference.sample(x, z).zone().isContinentLand();
                // A router value above -0.11 is counted as land for this comparison. ours comes
                // from the reference generator's zone, so the two tests measure the same thing by
                // different routes.
                boolean theirs = routerContinents.compute(new DensityFunction.SinglePointContext(x, 64, z))
                        > -0.11;
                land += ours ? 1 : 0;
                agree += ours == theirs ? 1 : 0;
            }
        }
        LOGGER.info(
                "GAMETEST zalvelio_continents: seed {} -> continents seed {}, {} ContinentDensity refs, wiring {} ms, "
                        + "land points {}/625, router agrees on {}/625",
                42L,
                seed,
                found.size(),
                wireMs,
                land,
                agree);
        // At least 600 of the 625 points must agree, so up to 25 disagreements near coasts are
        // tolerated.
        helper.assertTrue(
                agree >= 600, "router continentalness disagrees with our layout at " + (625 - agree) + " points");

        // Generation checks come first and use the seed-42 reference generator and router, not the
        // live level's terrain. checkWinter also receives the seeded generator.
        checkWinter(helper, level, rs, reference, seededContinents.generator());
        checkDesert(helper, level, rs, reference);
        reportDepths(rs, reference);
        checkOil(helper, level, reference);
        checkTepui(helper, level, rs, reference);
        checkStorm(helper, level, rs, reference);
        checkBlizzard(helper, reference);

        // From here on most checks act on the live level: they find points with the level's own
        // generator, place and remove blocks, and drive service handlers directly with hand-made
        // events. Some of them rely on a winter continent that an earlier check in this order has
        // already asserted.
        checkWeather(helper, level, reference);
        checkPearls(helper, level);
        checkAchievements(helper, level);
        checkSeaStormsAndQuakes(helper, level);
        checkDrinkLists(helper, level);
        checkIcyWater(helper, level);
        measureLoad(helper, level, reference);
        checkMaps(helper, level);
        checkMarks(helper, level);
        checkPioneer(helper, level);
        checkTabNames(helper, level);
        checkColdFire(helper, level);
        checkHeatSources(helper, level);

        // The permissions check runs only when that mod is present. Checked exceptions are wrapped
        // as AssertionError so run reports them as a failure; an AssertionError thrown inside
        // passes through the Exception catch untouched.
        if (net.neoforged.fml.ModList.get().isLoaded("luckperms")) {
            try {
                LuckPermsSelfTest.check(level);
            } catch (Exception e) {
                throw new AssertionError("ranks: " + e, e);
            }
        }
    }

    /**
     * Heat sources next to a player on cold winter land, and fire that goes
     * out on stone in the frost but not on netherrack or outside the frost.
     */
    private static void checkColdFire(Helper helper, ServerLevel level) {
        // Each of these sub-checks asks ContinentsAccess for the level's own generator, so their
        // points follow the live world rather than the seed-42 reference.
        ContinentGenerator gen = ContinentsAccess.overworld(level);
        ContinentGenerator.Continent winter = null;
        // Keeps the last winter continent in list order, not the first; with one winter continent
        // the two are the same.
        for (ContinentGenerator.Continent c : gen.continents()) {
            winter = c.winter() ? c : winter;
        }
        helper.assertTrue(winter != null, "no winter continent");
        // inland returns a point more than 50 blocks inside the winter coast, or null if there is
        // none within 4000 blocks of the centre.
        double[] land = inland(winter, gen::winterCoastDistance);
        helper.assertTrue(land != null && Blizzard.cold(gen.winter(land[0], land[1])), "no cold winter land");

        // Test blocks go at y 240 over the inland point rather than on the surface; only the
        // column's winter value matters to the cold checks.
        BlockPos at = BlockPos.containing(land[0], 240, land[1]);
        // Loads or generates the chunk first, so the setBlock calls below land in a loaded chunk.
        level.getChunkAt(at);
        BlockState air = Blocks.AIR.defaultBlockState();
        BlockState stone = Blocks.STONE.defaultBlockState();
        // The heat source sits two blocks east of the probe point on a stone floor, and is
        // replaced by each row of the table in turn.
        BlockPos source = at.offset(2, 0, 0);
        level.setBlock(source.below(), stone, Block.UPDATE_CLIENTS);

        BooleanProperty lit = BlockStateProperties.LIT;
        // Each row is a label, the block to place, and the heat key ColdService.heat should report
        // two blocks away, where null means no heat. Lit state decides the outcome: an unlit
        // furnace, lamp or candle and a campfire with LIT false give nothing.
        Object[][] sources = {
            {"nothing", air, null},
            {"torch", Blocks.TORCH.defaultBlockState(), "torch"},
            {"soul torch", Blocks.SOUL_WALL_TORCH.defaultBlockState(), "torch"},
            {"redstone torch", Blocks.REDSTONE_TORCH.defaultBlockState(), null},
            {"lantern", Blocks.SOUL_LANTERN.defaultBlockState(), "lantern"},
            {"cold furnace", Blocks.FURNACE.defaultBlockState(), null},
            {"furnace", Blocks.FURNACE.defaultBlockState().setValue(lit, true), "furnace"},
            {"smoker", Blocks.SMOKER.defaultBlockState().setValue(lit, true), "furnace"},
            {"dark lamp", Blocks.REDSTONE_LAMP.defaultBlockState(), null},
            {"lamp", Blocks.REDSTONE_LAMP.defaultBlockState().setValue(lit, true), "lamp"},
            {"cold candle", Blocks.CANDLE.defaultBlockState(), null},
            {"candle", Blocks.CANDLE.defaultBlockState().setValue(lit, true), "candle"},
            {"fire", Blocks.FIRE.defaultBlockState(), "fire"},
            {"magma", Blocks.MAGMA_BLOCK.defaultBlockState(), "magma"},
            {"lava", Blocks.LAVA.defaultBlockState(), "lava"},
            {"lava cauldron", Blocks.LAVA_CAULDRON.defaultBlockState(), "lava"},
            {"campfire", Blocks.CAMPFIRE.defaultBlockState(), "campfire"},
            {"dead campfire", Blocks.CAMPFIRE.defaultBlockState().setValue(lit, false), null},
        };
        StringBuilder got = new StringBuilder();
        // For each source the probe at `at` is two blocks away and the far probe six blocks
        // further west, eight from the source. The near list may hold at most one entry with the
        // expected key; the far list must be empty.
        for (Object[] s : sources) {
            level.setBlock(source, (BlockState) s[1], Block.UPDATE_CLIENTS);
            List<ColdService.Heat> near = ColdService.heat(level, at);
            List<ColdService.Heat> far = ColdService.heat(level, at.offset(-6, 0, 0));
            // An empty list becomes null, so the "nothing" row passes through Objects.equals(null,
            // null) without any special case.
            String key = near.isEmpty() ? null : near.get(0).key();
            // Collects "label key, " pairs for the summary line, for example "torch torch, " or
            // "cold furnace null, ".
            got.append(s[0]).append(' ').append(key).append(", ");
            helper.assertTrue(
                    near.size() <= 1 && Objects.equals(key, s[2]) && far.isEmpty(),
                    "heat of " + s[0] + ": " + near + " / far " + far);
        }
        // The source position is cleared before the fire tests, so the last table row does not
        // count as heat for them.
        level.setBlock(source, air, Block.UPDATE_CLIENTS);

        // fire in the frost goes out on stone, but not on netherrack
        BlockPos fire = at.offset(0, 0, 3);
        BlockState flame = Blocks.FIRE.defaultBlockState();
        level.setBlock(fire.below(), stone, Block.UPDATE_CLIENTS);
        level.setBlock(fire, flame, Block.UPDATE_CLIENTS);
        // fireGoesOut is the predicate; the next step checks that the block's own tick actually
        // acts on it.
        helper.assertTrue(ColdService.fireGoesOut(level, fire), "fire on stone in the frost does not go out");
        // its own tick must put it out
        flame.tick(level, fire, level.random);
        helper.assertTrue(
                level.getBlockState(fire).isAir(),
                "fire on stone still burns after its tick: " + level.getBlockState(fire));

        // Netherrack under the same fire must keep it burning even in the frost.
        level.setBlock(fire.below(), Blocks.NETHERRACK.defaultBlockState(), Block.UPDATE_CLIENTS);
        level.setBlock(fire, flame, Block.UPDATE_CLIENTS);
        helper.assertTrue(!ColdService.fireGoesOut(level, fire), "fire on netherrack goes out");

        // Removes the fire, its floor and the source floor, leaving nothing behind at the test
        // spot.
        level.setBlock(fire, air, Block.UPDATE_CLIENTS);
        level.setBlock(fire.below(), air, Block.UPDATE_CLIENTS);
        level.setBlock(source.below(), air, Block.UPDATE_CLIENTS);

        // outside the frost fire keeps burning
        BlockPos warm = BlockPos.containing(0, 240, 0);
        int x = 0;
        while (Blizzard.cold(gen.winter(warm.getX(), warm.getZ())) && x < 40000) {
            warm = BlockPos.containing(x, 240, 0);
            x += 500;
        }
        // Only the predicate is asked at the warm position; no fire is placed there.
        helper.assertTrue(!ColdService.fireGoesOut(level, warm), "fire outside the frost goes out");

        LOGGER.info(
                "SELFTEST cold fire: heat {}fire out on stone, kept on netherrack and outside ok",
                got);
    }

    /**
     * How far each heat source brings a player's cold down (or up) when the
     * player stands next to it for a while on cold winter land.
     */
    private static void checkHeatSources(Helper helper, ServerLevel level) {
        MinecraftServer server = level.getServer();
        ContinentGenerator gen = ContinentsAccess.overworld(level);
        ContinentGenerator.Continent winter = null;
        for (ContinentGenerator.Continent c : gen.continents()) {
            winter = c.winter() ? c : winter;
        }
        double[] land = inland(winter, gen::winterCoastDistance);

        // The fake player only lends its connection. The real ServerPlayer gets a UUID derived by
        // nameUUIDFromBytes from a fixed string, so it is the same player on every run; nothing
        // here adds it to the level.
        FakePlayer fake = FakePlayerFactory.getMinecraft(level);
        ServerPlayer player = new ServerPlayer(
                server,
                level,
                new GameProfile(
                        UUID.nameUUIDFromBytes("zalvelio_continents heat".getBytes(StandardCharsets.UTF_8)),
                        "tr_heat"),
                ClientInformation.createDefault());
        // With the fake player's connection, packets the handlers send to this player have
        // somewhere to go.
        player.connection = fake.connection;

        // y 245 over cold winter land. heatRun puts each source two blocks east of the player on
        // the stone floor placed next.
        BlockPos at = BlockPos.containing(land[0], 245, land[1]);
        level.getChunkAt(at);
        BlockPos source = at.offset(2, 0, 0);
        level.setBlock(source.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        player.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);

        // The cold stage thresholds; index 4 is used as the deadly stage and index 2 as frostbite
        // elsewhere in this class.
        double[] stages = ColdService.stages();
        BooleanProperty lit = BlockStateProperties.LIT;
        // Each run places one block, sets the starting cold, and ticks the cold handler for the
        // given number of seconds. The floor torch and the wall torch both count as a torch.
        double torchDown =
                heatRun(player, level, source, Blocks.TORCH.defaultBlockState(), stages[4], 40);
        double torchUp = heatRun(player, level, source, Blocks.WALL_TORCH.defaultBlockState(), 0, 80);
        double lava = heatRun(player, level, source, Blocks.LAVA.defaultBlockState(), stages[4], 60);
        double candle = heatRun(
                player,
                level,
                source,
                Blocks.CANDLE.defaultBlockState().setValue(lit, true),
                stages[4],
                60);
        // The unlit furnace starts at stages[2] for 10 s. The assertion expects a rise of about
        // 10, that is 1 cold per second with no heat nearby.
        double unlit = heatRun(player, level, source, Blocks.FURNACE.defaultBlockState(), stages[2], 10);
        double campfire =
                heatRun(player, level, source, Blocks.CAMPFIRE.defaultBlockState(), stages[3], 40);
        // Clears the stone floor and zeroes the player's cold, so no state is left for later
        // checks.
        level.setBlock(source.below(), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        ColdService.set(player, 0);

        LOGGER.info(
                "GAMETEST zalvelio_continents: heat sources: torch {} -> {} (40 s), 0 -> {} (80 s); lava {} -> {}; candle"
                        + " {} -> {}; unlit furnace {} -> {} (10 s); campfire {} -> {}",
                stages[4],
                torchDown,
                torchUp,
                stages[4],
                lava,
                stages[4],
                candle,
                stages[2],
                unlit,
                stages[3],
                campfire);
        // Exact equality for torch, lava, candle and campfire means the handler clamps cold to a
        // stage value rather than stepping past it. A torch holds at stages[2] from above and
        // below, a candle at stages[3], lava and a campfire bring it to 0, and the unlit furnace
        // may be off by at most 0.05.
        helper.assertTrue(
                torchDown == stages[2] && torchUp == stages[2] && lava == 0 && candle == stages[3]
                        && Math.abs(unlit - (stages[2] + 10.0)) < 0.05 && campfire == 0,
                "heat sources: torch "
                        + torchDown
                        + " / "
                        + torchUp
                        + ", lava "
                        + lava
                        + ", candle "
                        + candle
                        + ", unlit furnace "
                        + unlit
                        + ", campfire "
                        + campfire);
    }

    /** {@code seconds} of the player next to {@code state}, starting at {@code cold}; returns the cold afterwards. */
    private static double heatRun(
            ServerPlayer player, ServerLevel level, BlockPos source, BlockState state, double cold, int seconds) {
        // Puts the source in place before the cold is set, so the first handler tick already sees
        // it.
        level.setBlock(source, state, Block.UPDATE_CLIENTS);
        ColdService.set(player, cold);
        // 20 ticks per second, for example 40 s gives 800 handler calls. tickCount is advanced by
        // hand because the server never ticks this player, and the handler reads it.
        for (int tick = 0; tick < seconds * 20; tick++) {
            player.tickCount++;
            ColdService.onPlayerTick(new PlayerTickEvent.Post(player));
        }
        // Removes the source so the next heatRun starts with only its own block present.
        level.setBlock(source, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        return ColdService.cold(player);
    }

    /**
     * Tab list names ({@link TabNames}): the dimension icons and their font,
     * names with and without a rank, the away state and being knocked down.
     */
    private static void checkTabNames(Helper helper, ServerLevel level) {
        // The single icon character expected for the overworld with both flags false.
        String ow = "\ue000";
        // icons depends on the dimension and the two flags: the overworld with no flags, the
        // nether with the first flag and the End with both each give fixed character strings; the
        // End with both flags gives three characters. A dimension the mod does not know gives an
        // empty string.
        helper.assertTrue(
                ow.equals(
                                TabNames.icons(Level.OVERWORLD, false, false)
                                        .getString())
                        && "\ue002".equals(
                                TabNames.icons(Level.NETHER, true, false)
                                        .getString())
                        && "\ue001\ue002\ue003".equals(
                                TabNames.icons(Level.END, true, true)
                                        .getString())
                        && TabNames.icons(
                                        ResourceKey.create(Registries.DIMENSION, ModRegistries.id("elsewhere")),
                                        false,
                                        false)
                                .getString()
                                .isEmpty(),
                "tab icons");
        // The icons must carry TabNames.FONT in their style; the characters only display as icons
        // in that font.
        helper.assertTrue(
                TabNames.FONT.equals(TabNames.icons(Level.OVERWORLD, false, false).getStyle().getFont()),
                "tab icons not in our font");

        // With no rank the name is the player name, a space, then the icons. With a rank "&aX" the
        // code is stripped to "X", and with empty icons there is no trailing space, giving "X A".
        Component plain = TabNames.name(null, Component.literal("A"), TabNames.icons(Level.OVERWORLD, false, false));
        Component ranked = TabNames.name(
                "&aX",
                Component.literal("A"),
                TabNames.icons(
                        ResourceKey.create(Registries.DIMENSION, ModRegistries.id("elsewhere")),
                        false,
                        false));
        helper.assertTrue(
                ("A " + ow).equals(plain.getString()) && "X A".equals(ranked.getString()),
                "tab names: " + plain.getString() + " / " + ranked.getString());

        FakePlayer fake = FakePlayerFactory.getMinecraft(level);
        ServerPlayer player = new ServerPlayer(
                level.getServer(),
                level,
                new GameProfile(
                        UUID.nameUUIDFromBytes("zalvelio_continents tab".getBytes(StandardCharsets.UTF_8)),
                        "tr_tab"),
                ClientInformation.createDefault());
        player.connection = fake.connection;
        // Activity tracks a player's away state from timestamps passed in, in milliseconds, so the
        // test controls the clock. t is an arbitrary starting time.
        TabNames.Activity activity = new TabNames.Activity();
        long t = 1_000_000L;

        // The away threshold traced here is 180,000 ms, three minutes of no change: 179 s after
        // the first update is not away, 180 s is.
        helper.assertTrue(!activity.update(player, t), "away at once");
        helper.assertTrue(!activity.update(player, t + 180_000L - 1000), "away too early");
        helper.assertTrue(activity.update(player, t + 180_000L), "not away after the time");
        // a turn of the head brings back
        player.setYRot(player.getYRot() + 10);
        helper.assertTrue(!activity.update(player, t + 180_000L + 1000), "a turn of the head did not count");
        helper.assertTrue(activity.update(player, t + 360_000L + 1000), "not away again");
        // an action brings back and resets the clock
        player.resetLastActionTime();
        helper.assertTrue(
                !activity.update(player, t + 360_000L + 2000),
                "an action did not count");

        // not hurt, so not knocked down
        helper.assertTrue(!TabNames.downed(player), "knocked down without being hurt");
        String bleeding = "no PlayerRevive";
        // Only when the optional revive mod is loaded: its startBleeding is called by reflection
        // with generic damage, and TabNames.downed must then notice it.
        if (net.neoforged.fml.ModList.get().isLoaded("playerrevive")) {
            try {
                Class.forName("team.creative.playerrevive.server.PlayerReviveServer")
                        .getMethod("startBleeding", Player.class, DamageSource.class)
                        .invoke(null, player, level.damageSources().generic());
            } catch (ReflectiveOperationException e) {
                // Any reflection problem, including an exception thrown inside startBleeding,
                // becomes an AssertionError so run logs it as a failure.
                throw new AssertionError("PlayerRevive's startBleeding: " + e, e);
            }
            helper.assertTrue(TabNames.downed(player), "bleeding (PlayerRevive) but not knocked down");
            bleeding = "PlayerRevive bleeding ok";
        }
        LOGGER.info("SELFTEST tab names: icons/font/names/away ok, {}", bleeding);
    }

    /**
     * The pioneer ({@link Discovery}): no second claim, it survives saving,
     * completeness counts everything and exactly everything, and ranks
     * parse their legacy colour codes.
     */
    private static void checkPioneer(Helper helper, ServerLevel level) {
        // Loading from an empty tag gives fresh data. The same registry access is used for load
        // and save so the round trip is like for like.
        Discovery d = Discovery.load(new CompoundTag(), level.registryAccess());
        UUID a = UUID.randomUUID();
        helper.assertTrue(d.pioneerName() == null, "a pioneer in fresh data");
        // claimPioneer returns true only for the first claim; a later claim by any other UUID is
        // refused and leaves the first name.
        helper.assertTrue(d.claimPioneer(a, "First"), "the first claim refused");
        helper.assertTrue(!d.claimPioneer(UUID.randomUUID(), "Second"), "a second pioneer");
        // survives saving
        CompoundTag tag = d.save(new CompoundTag(), level.registryAccess());
        helper.assertTrue(
                "First".equals(Discovery.load(tag, level.registryAccess()).pioneerName()), "the pioneer not saved");

        // complete needs all six numbers to line up: lowering the fifth below the sixth breaks it,
        // and a Progress of all zeros is never complete.
        helper.assertTrue(new Discovery.Progress(3, 3, 2, 2, 5, 5).complete(), "full progress not complete");
        helper.assertTrue(!new Discovery.Progress(3, 3, 2, 2, 4, 5).complete(), "a sea short counted complete");
        helper.assertTrue(!new Discovery.Progress(0, 0, 0, 0, 0, 0).complete(), "an empty world counted complete");

        // rank prefix: the codes are stripped from the text
        Component prefix = Ranks.parse("&f[&aИгрок&f] &lx&r y & z");
        helper.assertTrue("[Игрок] x y & z".equals(prefix.getString()), "prefix text: " + prefix.getString());
        // and turned into the styles of its parts
        List<Component> parts = prefix.getSiblings();
        // The parse yields five sibling parts, one per run of text between codes. The bracketed
        // word is green, the following "] " white, the bold part keeps a colour, and the text
        // after "&r" has an empty style.
        helper.assertTrue(
                parts.size() == 5
                        && TextColor.fromLegacyFormat(ChatFormatting.GREEN).equals(parts.get(1).getStyle().getColor())
                        && TextColor.fromLegacyFormat(ChatFormatting.WHITE).equals(parts.get(2).getStyle().getColor())
                        && parts.get(3).getStyle().isBold()
                        && parts.get(3).getStyle().getColor() != null
                        && parts.get(4).getStyle().isEmpty(),
                "prefix styles: " + parts);

        LOGGER.info("SELFTEST pioneer: first only/saved/complete/colour codes ok");
    }

    /**
     * Map marks ({@link Discovery}): putting, no duplicates, the limit, none
     * off the map, taking away near a click, kept on a progress reset, saved.
     */
    private static void checkMarks(Helper helper, ServerLevel level) {
        // The live discovery data of the running server, not a copy. Everything the test adds is
        // keyed by a random UUID and removed in the finally block.
        Discovery d = Discovery.get(level.getServer());
        helper.assertTrue(d != null, "no discovery data");
        UUID uuid = UUID.randomUUID();
        // the solo book: one person, no team
        Discovery.Owner owner = Discovery.Owner.solo(uuid);
        try {
            // The last argument of mark is the limit. A limit of 3 lets (100,200), (-500,40) and
            // (7,7) in; a fourth mark at (9,9) is refused, and a second (100,200) is refused as a
            // duplicate.
            helper.assertTrue(d.mark(owner, true, 100, 200, 3), "mark not put");
            helper.assertTrue(!d.mark(owner, true, 100, 200, 3), "the same mark put twice");
            helper.assertTrue(
                    d.mark(owner, true, -500, 40, 3) && d.mark(owner, true, 7, 7, 3), "marks not put");
            helper.assertTrue(!d.mark(owner, true, 9, 9, 3), "more marks than the limit");
            // A point ten blocks west of the grid's minimum x lies off the map and is refused even
            // with room under the limit of 10.
            helper.assertTrue(
                    !d.mark(owner, true, d.grid().minX() - 10, 0, 10), "a mark off the map");
            // With the second argument false, mark removes the mark near the click: (102,198) is
            // about 2.8 blocks from (100,200), within 3. A click at (1000,1000) finds nothing and
            // returns false.
            helper.assertTrue(d.mark(owner, false, 102, 198, 3), "a mark 3 blocks off the click not taken away");
            helper.assertTrue(!d.mark(owner, false, 1000, 1000, 3), "a mark taken away where there is none");
            // The two marks left come back in the order they were put, each packed into a long
            // that MapMarksPayload.x and .z unpack.
            long[] m = d.marks(owner);
            helper.assertTrue(
                    m.length == 2
                            && MapMarksPayload.x(m[0]) == -500
                            && MapMarksPayload.z(m[0]) == 40
                            && MapMarksPayload.x(m[1]) == 7,
                    "marks " + java.util.Arrays.toString(m));

            // a progress reset leaves the marks
            d.reset(uuid);
            helper.assertTrue(d.marks(owner).length == 2, "a progress reset took the marks");

            // saving
            CompoundTag tag = d.save(new CompoundTag(), level.registryAccess());
            helper.assertTrue(
                    java.util.Arrays.equals(
                            Discovery.load(tag, level.registryAccess()).marks(owner), d.marks(owner)),
                    "marks not saved");

            // packing round-trips negative coordinates
            long p = MapMarksPayload.pack(-12345, -678);
            helper.assertTrue(
                    MapMarksPayload.x(p) == -12345 && MapMarksPayload.z(p) == -678, "mark packing");
        } finally {
            // Removes this UUID's solo book from the live data even when an assertion above
            // failed.
            d.forget(uuid);
        }
        LOGGER.info("SELFTEST marks: put/limit/remove/reset/save ok");
        // Team maps are tested on the same live data, after the solo marks are gone.
        checkTeamMaps(helper, level, d);
    }

    /**
     * A team's shared map ({@link Discovery}): own marks poured into the team
     * book once, edits and looks seen by both members, own books untouched,
     * the fog a union of the members', and all of it saved.
     */
    private static void checkTeamMaps(Helper helper, ServerLevel level, Discovery d) {
        // Two members and a team, all random, so nothing collides with real players in the live
        // data. The solo owners are each player's own book; the team owners carry the member set.
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        UUID team = UUID.randomUUID();
        Discovery.Owner soloA = Discovery.Owner.solo(a);
        Discovery.Owner soloB = Discovery.Owner.solo(b);
        Discovery.Owner inA = new Discovery.Owner(a, team, Set.of(a, b));
        Discovery.Owner inB = new Discovery.Owner(b, team, Set.of(a, b));
        try {
            // Before any team access, A has two own marks with a named look on (10,10), and B has
            // one own mark, all with a limit of 10.
            helper.assertTrue(
                    d.mark(soloA, true, 10, 10, 10) && d.mark(soloA, true, 20, 20, 10), "own marks of A");
            helper.assertTrue(
                    d.style(soloA, MapMarksPayload.pack(10, 10), 3, 0x123456, "Дом"), "A's own look");
            helper.assertTrue(d.mark(soloB, true, 30, 30, 10), "own mark of B");

            // both members' own marks are poured into the team book: the
            // same three marks for both
            long[] seenByA = d.marks(inA);
            long[] seenByB = d.marks(inB);
            helper.assertTrue(
                    seenByB.length == 3 && java.util.Arrays.equals(seenByA, seenByB),
                    "team book after pouring: A " + java.util.Arrays.toString(seenByA) + ", B "
                            + java.util.Arrays.toString(seenByB));
            // the looks come along
            helper.assertTrue("Дом".equals(d.style(inB, MapMarksPayload.pack(10, 10)).name()), "A's look not in the team book");

            // both ways: B adds a mark, A sees it; A restyles it, B sees that
            helper.assertTrue(d.mark(inB, true, 40, 40, 10), "B's mark in the team");
            helper.assertTrue(d.marks(inA).length == 4, "B's new mark not seen by A");
            helper.assertTrue(
                    d.style(inA, MapMarksPayload.pack(40, 40), 5, 0xABCDEF, "Склад")
                            && "Склад".equals(d.style(inB, MapMarksPayload.pack(40, 40)).name()),
                    "A's restyle not seen by B");

            // a poured mark taken away from the team book stays away
            helper.assertTrue(d.mark(inB, false, 10, 10, 10), "B took A's poured mark away");
            helper.assertTrue(d.marks(inA).length == 3 && d.marks(inB).length == 3, "a poured mark came back");
            // A's own marks are untouched
            helper.assertTrue(d.marks(soloA).length == 2, "A's own marks changed by the team");

            // a later own mark is poured into the team as well
            helper.assertTrue(d.mark(soloA, true, 50, 50, 10) && d.marks(inA).length == 4, "A's later own mark not poured");

            // survives saving
            CompoundTag tag = d.save(new CompoundTag(), level.registryAccess());
            Discovery loaded = Discovery.load(tag, level.registryAccess());
            helper.assertTrue(java.util.Arrays.equals(loaded.marks(inA), d.marks(inA)), "team book not saved");
            helper.assertTrue(
                    "Склад".equals(loaded.style(inA, MapMarksPayload.pack(40, 40)).name()), "team looks not saved");

            // the fog: what B has seen shows in A's team fog, not in A's own
            int cx = Math.floorDiv(d.grid().minX(), 16) + 3;
            int cz = Math.floorDiv(d.grid().minZ(), 16) + 3;
            // see returns true when the chunk is new to that player, here B.
            helper.assertTrue(d.see(b, cx, cz), "B's chunk not new");
            // The fog is a bit set in longs: word bit >> 6, position bit & 63. For example bit 130
            // is word 2, position 2. B's chunk must be set in A's team fog but not in A's own.
            int bit = d.grid().index(cx, cz);
            helper.assertTrue(
                    (d.snapshot(inA).chunks()[bit >> 6] >>> (bit & 63) & 1) == 1, "B's chunk not in A's team fog");
            helper.assertTrue(
                    (d.snapshot(soloA).chunks()[bit >> 6] >>> (bit & 63) & 1) == 0, "B's chunk in A's own fog");
        } finally {
            // Removes both members' books and the team book from the live data.
            d.forget(a);
            d.forget(b);
            d.forgetTeam(team);
        }
        LOGGER.info("SELFTEST team maps: poured once/shared edits/fog union/saved ok");
    }

    /**
     * The default drink lists of {@link ColdService} and {@link HeatService}:
     * only vanilla and Kaleidoscope items, all of them existing, and with
     * Kaleidoscope loaded its drinks really warm and cool.
     */
    private static void checkDrinkLists(Helper helper, ServerLevel level) {
        // Only the config defaults are checked here, not what the server's config currently holds.
        List<String> entries = new ArrayList<>();
        entries.addAll(Config.COLD_DRINKS.getDefault());
        entries.addAll(Config.HEAT_DRINKS.getDefault());
        // The only namespaces the default lists may use: vanilla and the three optional drink
        // mods.
        Set<String> spaces = Set.of(
                "minecraft",
                "kaleidoscope_world_liquor",
                "kaleidoscope_tavern",
                "kaleidoscope_cookery");
        int foreign = 0;
        int missing = 0;
        // The optional items can only be looked up when all three drink mods are loaded.
        boolean kaleidoscope = net.neoforged.fml.ModList.get().isLoaded("kaleidoscope_tavern")
                && net.neoforged.fml.ModList.get().isLoaded("kaleidoscope_cookery")
                && net.neoforged.fml.ModList.get().isLoaded("kaleidoscope_world_liquor");
        for (String entry : entries) {
            // Entries have the form id=..., so the id is everything before the first '='. An entry
            // without '=' or with an invalid id throws, which ends the self-test as a failure.
            String id = entry.substring(0, entry.indexOf('='));
            ResourceLocation rl = ResourceLocation.parse(id);
            if (!spaces.contains(rl.getNamespace())) {
                foreign++;
                LOGGER.error("GAMETEST zalvelio_continents: a drink of another mod: {}", entry);
            }
            // without Kaleidoscope only the vanilla items can be checked
            if ((kaleidoscope || rl.getNamespace().equals("minecraft")) && !BuiltInRegistries.ITEM.containsKey(rl)) {
                missing++;
                LOGGER.error("GAMETEST zalvelio_continents: no such item: {}", entry);
            }
        }
        LOGGER.info(
                "GAMETEST zalvelio_continents: drinks: {} warming, {} cooling, other mods {}, missing items {} (Kaleidoscope"
                        + " loaded: {})",
                Config.COLD_DRINKS.getDefault().size(),
                Config.HEAT_DRINKS.getDefault().size(),
                foreign,
                missing,
                kaleidoscope);
        helper.assertTrue(foreign == 0 && missing == 0, "drink lists: " + foreign + " of other mods, " + missing + " missing");

        // With the drink mods present, one warming drink is drunk while cold and one cooling drink
        // while hot, and each must lower its value.
        if (kaleidoscope) {
            // a strong drink warms the cold, and a cool one cools the hot
            double[] cold = drinkFor(level, "kaleidoscope_tavern:whiskey", true);
            double[] heat = drinkFor(level, "kaleidoscope_world_liquor:cool_tea", false);
            LOGGER.info(
                    "GAMETEST zalvelio_continents: drunk: tavern whiskey cold {} -> {} (5 s later), world liquor cool"
                            + " tea heat {} -> {}",
                    cold[0],
                    cold[1],
                    heat[0],
                    heat[1]);
            helper.assertTrue(
                    cold[1] < cold[0] && heat[1] < heat[0],
                    "the Kaleidoscope drinks did nothing: whiskey " + java.util.Arrays.toString(cold) + ", cool tea "
                            + java.util.Arrays.toString(heat));
        }
    }

    /** A player drinks {@code id}; returns the cold (or heat) before and after drinking. */
    private static double[] drinkFor(ServerLevel level, String id, boolean cold) {
        // A separate player per drink id, with a UUID derived from the id, so the two drinks never
        // share state.
        FakePlayer fake = FakePlayerFactory.getMinecraft(level);
        ServerPlayer player = new ServerPlayer(
                level.getServer(),
                level,
                new GameProfile(
                        UUID.nameUUIDFromBytes(("zalvelio_continents drink " + id).getBytes(StandardCharsets.UTF_8)),
                        "tr_drink"),
                ClientInformation.createDefault());
        player.connection = fake.connection;
        // A fixed spot at y 250 near the origin; the chunk is loaded before the player is placed.
        BlockPos at = new BlockPos(3, 250, 3);
        level.getChunkAt(at);
        player.moveTo(3.5, 250, 3.5, 0, 0);
        // Starts at 100 of the relevant value, so a drop is visible.
        if (cold) {
            ColdService.set(player, 100);
        } else {
            HeatService.set(player, 100);
        }
        double before = cold ? ColdService.cold(player) : HeatService.heat(player);

        // The item is used from the main hand the way a player starts drinking; using records
        // whether use actually began.
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(id)));
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        stack.use(level, player, InteractionHand.MAIN_HAND);
        boolean using = player.isUsingItem();
        // like a player: while we drink, and a moment for the hand to let go
        for (int i = 0; i < 200 && (player.isUsingItem() || i < 100); i++) {
            player.doTick();
        }
        double after = cold ? ColdService.cold(player) : HeatService.heat(player);
        LOGGER.info(
                "GAMETEST zalvelio_continents: {} used {}, now in hand {}",
                id,
                using,
                player.getMainHandItem());
        // Both values are zeroed, so this player leaves nothing behind whichever value was tested.
        ColdService.set(player, 0);
        HeatService.set(player, 0);
        return new double[] {before, after};
    }

    /**
     * Icy water on the winter continent in full leather: frostbite and the
     * deadly stage come at the configured times, and the player gets hurt.
     */
    private static void checkIcyWater(Helper helper, ServerLevel level) {
        MinecraftServer server = level.getServer();
        ContinentGenerator gen = ContinentsAccess.overworld(level);
        ContinentGenerator.Continent winter = null;
        for (ContinentGenerator.Continent c : gen.continents()) {
            winter = c.winter() ? c : winter;
        }
        // No null check: checkAchievements, which runs earlier in check with the same generator,
        // already asserted that this inland winter point exists.
        double[] land = inland(winter, gen::winterCoastDistance);

        FakePlayer fake = FakePlayerFactory.getMinecraft(level);
        ServerPlayer player = new ServerPlayer(
                server,
                level,
                new GameProfile(
                        UUID.nameUUIDFromBytes("zalvelio_continents icy water".getBytes(StandardCharsets.UTF_8)),
                        "tr_icy"),
                ClientInformation.createDefault());
        player.connection = fake.connection;
        // full leather
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.LEATHER_HELMET));
        player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.LEATHER_CHESTPLATE));
        player.setItemSlot(EquipmentSlot.LEGS, new ItemStack(Items.LEATHER_LEGGINGS));
        player.setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.LEATHER_BOOTS));

        // a small pool of water on stone, high over the winter land
        BlockPos at = BlockPos.containing(land[0], 250, land[1]);
        level.getChunkAt(at);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dy = -1; dy <= 2; dy++) {
                    level.setBlockAndUpdate(
                            at.offset(dx, dy, dz),
                            dy < 0 ? Blocks.STONE.defaultBlockState() : Blocks.WATER.defaultBlockState());
                }
            }
        }
        player.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
        // let the player settle in the water
        for (int i = 0; i < 61; i++) {
            player.tick();
        }
        // The player is moved back to the pool's centre in case the ticks moved it; baseTick then
        // refreshes the in-water state read next.
        player.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
        player.baseTick();
        boolean wet = player.isInWater();

        double[] stages = ColdService.stages();
        // Cold starts at 0, and health is noted to detect harm by the end.
        ColdService.set(player, 0);
        float health = player.getHealth();
        double frostbiteAt = -1;
        double deadlyAt = -1;
        double afterFour = -1;
        // 1200 ticks is 60 s. Tick 80, 4 s in, is sampled, and the first ticks at which cold
        // reaches stages[2] and stages[4] are kept in seconds, for example tick 600 gives 30.0.
        for (int tick = 1; tick <= 1200; tick++) {
            player.tickCount++;
            ColdService.onPlayerTick(new PlayerTickEvent.Post(player));
            double cold = ColdService.cold(player);
            if (tick == 80) {
                afterFour = cold;
            }
            if (frostbiteAt < 0 && cold >= stages[2]) {
                frostbiteAt = tick / 20.0;
            }
            if (deadlyAt < 0 && cold >= stages[4]) {
                deadlyAt = tick / 20.0;
            }
        }
        boolean hurt = player.getHealth() < health;
        // Removes the pool and its floor.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dy = -1; dy <= 2; dy++) {
                    level.setBlockAndUpdate(at.offset(dx, dy, dz), Blocks.AIR.defaultBlockState());
                }
            }
        }
        ColdService.set(player, 0);

        // The configured seconds to frostbite and then to the deadly stage; the deadly stage is
        // expected at their sum.
        double shock = Config.COLD_WATER_SHOCK.get();
        double deadly = Config.COLD_WATER_DEADLY.get();
        LOGGER.info(
                "GAMETEST zalvelio_continents: icy water in full leather: in water {}, cold after 4 s {}, frostbite at {}"
                        + " s, deadly at {} s, hurt {} ({} -> {})",
                wet,
                afterFour,
                frostbiteAt,
                deadlyAt,
                hurt,
                health,
                player.getHealth());
        // Frostbite must come within 0.6 s of the shock time and the deadly stage within 1.1 s of
        // shock plus deadly. With shock 30 and deadly 20, frostbite must fall between 29.4 and
        // 30.6 s and the deadly stage between 48.9 and 51.1 s. Cold after 4 s must stay below
        // stages[1], and the player must lose health.
        helper.assertTrue(
                wet
                        && afterFour < stages[1]
                        && Math.abs(frostbiteAt - shock) < 0.6
                        && Math.abs(deadlyAt - (shock + deadly)) < 1.1
                        && hurt,
                "icy water: in water " + wet + ", after 4 s " + afterFour + ", frostbite " + frostbiteAt + ", deadly "
                        + deadlyAt + ", hurt " + hurt);
    }

    /**
     * Sea storms and earthquakes: the middle of a sea storm is stormy, a sea
     * bolt spares a boat while a ring bolt does not, a quake is felt on its
     * island group (a weak rumble before, shaking after) and not out at sea.
     */
    private static void checkSeaStormsAndQuakes(Helper helper, ServerLevel level) {
        MinecraftServer server = level.getServer();
        ContinentGenerator gen = ContinentsAccess.overworld(level);

        // null means sea storms are off for this generator; at least six storms must exist when
        // they are on.
        SeaStorms seas = ContinentsAccess.seaStorms(gen);
        helper.assertTrue(
                seas != null && seas.storms().size() >= 6,
                "sea storms: " + (seas == null ? "off" : seas.storms().size()));

        FakePlayer fake = FakePlayerFactory.getMinecraft(level);
        ServerPlayer player = new ServerPlayer(
                server,
                level,
                new GameProfile(
                        UUID.nameUUIDFromBytes("zalvelio_continents quakes".getBytes(StandardCharsets.UTF_8)),
                        "tr_quakes"),
                ClientInformation.createDefault());
        player.connection = fake.connection;

        // The first storm's centre. The chunk is loaded and the player placed there with a fixed
        // tickCount before the storm handler is called once.
        SeaStorms.Storm sea = seas.storms().get(0);
        BlockPos seaAt = BlockPos.containing(sea.x(), 64, sea.z());
        level.getChunk(seaAt);
        player.moveTo(sea.x(), 64, sea.z(), 0, 0);
        player.tickCount = 3;
        StormService.onPlayerTick(new PlayerTickEvent.Post(player));
        double stormy = StormService.sea(player);

        // a boat: a sea bolt leaves it whole, a ring bolt hits it
        Boat boat = new Boat(level, sea.x(), 64, sea.z());
        level.addFreshEntity(boat);
        // Tags mark the bolt as one of the mod's storm bolts; the extra sea tag marks it as a sea
        // bolt. Damage comes from the matching config value.
        net.minecraft.world.entity.LightningBolt seaBolt =
                EntityType.LIGHTNING_BOLT.create(level);
        seaBolt.addTag("zalvelio_continents_storm");
        seaBolt.addTag("zalvelio_continents_sea");
        seaBolt.setDamage(Config.SEA_LIGHTNING_DAMAGE.get().floatValue());
        // onStruck is called directly with a built event. After a sea bolt the boat must be
        // neither removed nor damaged.
        StormService.onStruck(new EntityStruckByLightningEvent(boat, seaBolt));
        boolean boatAfterSea = !boat.isRemoved() && boat.getDamage() == 0f;

        net.minecraft.world.entity.LightningBolt ringBolt =
                EntityType.LIGHTNING_BOLT.create(level);
        // A bolt with only the storm tag is a ring bolt: the boat must then be removed or damaged.
        ringBolt.addTag("zalvelio_continents_storm");
        ringBolt.setDamage(Config.STORM_LIGHTNING_DAMAGE.get().floatValue());
        StormService.onStruck(new EntityStruckByLightningEvent(boat, ringBolt));
        boolean boatAfterRing = boat.isRemoved() || boat.getDamage() > 0f;
        boat.discard();

        // an island group whose first island has land in its middle
        WorldNames names = ContinentsAccess.names(ContinentsAccess.find(level));
        WorldNames.Group group = null;
        double[] land = null;
        for (WorldNames.Group g : names.groups()) {
            ContinentGenerator.Island is = g.islands().get(0);
            ContinentGenerator.Sample s = gen.sample(is.x(), is.z());
            if (s.zone().isIslandLand()
                    && s.island() != null
                    && names.group(s.island()) == g) {
                group = g;
                land = new double[] {is.x(), is.z()};
                break;
            }
        }
        helper.assertTrue(group != null, "no island group with land in its middle");

        // the quake felt on the island during the warning and the shaking, and at sea
        long now = level.getGameTime();
        double[] felt = new double[3];
        String[] modes = {"warn", "start", "start"};
        long[] since = {40, 20, 20}; // ticks since the forced phase began
        double[][] where = {land, land, {sea.x(), sea.z()}};
        for (int k = 0; k < 3; k++) {
            QuakeService.force(group.key(), modes[k], now - since[k]);
            BlockPos at = BlockPos.containing(where[k][0], 64, where[k][1]);
            level.getChunk(at);
            // The player stands on the top of the column, by the MOTION_BLOCKING heightmap, at
            // each probe point.
            player.moveTo(
                    where[k][0],
                    level.getHeight(Heightmap.Types.MOTION_BLOCKING, at.getX(), at.getZ()),
                    where[k][1],
                    0,
                    0);
            player.tickCount = 6;
            QuakeService.onPlayerTick(new PlayerTickEvent.Post(player));
            felt[k] = QuakeService.intensity(player);
        }

        // back to the group's own schedule
        QuakeService.force(group.key(), "auto", now);
        // The group's own quake for the current period, as a Sandstorm record, is logged in
        // seconds from now; null is logged as "-".
        Weather.Sandstorm next = QuakeService.quake(level, gen, group.key());
        LOGGER.info(
                "GAMETEST zalvelio_continents: {} sea storms, the first at {} {} r {}: stormy {} there; a boat after a sea"
                        + " bolt whole {}, after a ring bolt hit {}; quake on «{}»: rumble {}, shaking {}, out at sea {}; its own"
                        + " quake of this period {}..{} s",
                seas.storms().size(),
                Math.round(sea.x()),
                Math.round(sea.z()),
                Math.round(sea.radius()),
                stormy,
                boatAfterSea,
                boatAfterRing,
                group.name(),
                felt[0],
                felt[1],
                felt[2],
                next == null ? "-" : (next.start() - now) / 20,
                next == null ? "-" : (next.end() - now) / 20);
        helper.assertTrue(stormy > 0.99, "the middle of a sea storm is not stormy: " + stormy);
        helper.assertTrue(
                boatAfterSea && boatAfterRing,
                "boats: after a sea bolt whole " + boatAfterSea + ", after a ring bolt hit " + boatAfterRing);
        // The warning rumble must be felt but stay below 0.3, the quake must be at least as
        // strong, and nothing may be felt at sea.
        helper.assertTrue(
                felt[0] > 0 && felt[0] < 0.3 && felt[1] >= felt[0] && felt[2] == 0,
                "quake felt: rumble " + felt[0] + ", shaking " + felt[1] + ", at sea " + felt[2]);
    }

    /**
     * What our player tick handlers cost per player in several places, plus
     * the cost of a continents and islands sample and of the storm geometry
     * of a ring chunk. Fails if the worst place takes 2 ms or more per tick.
     */
    private static void measureLoad(Helper helper, ServerLevel level, ContinentGenerator reference) {
        MinecraftServer server = level.getServer();
        ContinentGenerator gen = ContinentsAccess.overworld(level);
        StormIsland storm = gen.storm();
        FakePlayer fake = FakePlayerFactory.getMinecraft(level);
        ServerPlayer player = new ServerPlayer(
                server,
                level,
                new GameProfile(
                        UUID.nameUUIDFromBytes("zalvelio_continents load".getBytes(StandardCharsets.UTF_8)),
                        "tr_load"),
                ClientInformation.createDefault());
        player.connection = fake.connection;

        ContinentGenerator.Continent winter = null;
        ContinentGenerator.Continent desert = null;
        for (ContinentGenerator.Continent c : gen.continents()) {
            winter = c.winter() ? c : winter;
            desert = c.desert() ? c : desert;
        }
        // Both inland points were already asserted non-null by checkAchievements, which runs
        // earlier in check.
        double[] winterLand = inland(winter, gen::winterCoastDistance);
        double[] desertLand = inland(desert, gen::desertCoastDistance);
        // an icy sea point off the winter coast
        double icyX = winterLand[0];
        while (gen.winterCoastDistance(icyX, winterLand[1]) < 60) {
            icyX += 20;
        }
        // a point in the storm ring, one in the reefs, and open sea away from
        // the winter, the desert and the storm
        double ringX = storm.x();
        while (gen.stormDistance(ringX, storm.z()) < (storm.reefOuter() + storm.ringOuter()) / 2) {
            ringX += 10;
        }
        double reefX = storm.x();
        while (gen.stormDistance(reefX, storm.z()) < storm.reefOuter() / 2) {
            reefX += 10;
        }
        // Scans a 20 by 20 grid, 1000 blocks apart, with x from -9963 to 9037 and z from -10011 to
        // 8989, row by row, for open sea with no winter, no desert, and more than 300 blocks
        // beyond the storm's reach.
        double[] sea = null;
        for (int i = 0; i < 400 && sea == null; i++) {
            double x = (i % 20 - 10) * 1000 + 37;
            double z = (i / 20 - 10) * 1000 - 11;
            if (!gen.sample(x, z).zone().isContinentLand()
                    && gen.winter(x, z) == 0
                    && gen.desert(x, z) == 0
                    && gen.stormDistance(x, z) > storm.reach() + 300) {
                sea = new double[] {x, z};
            }
        }

        String[] names = {"open sea", "storm ring", "reefs", "desert", "icy sea", "winter land"};
        double[][] at = {sea, {ringX, storm.z()}, {reefX, storm.z()}, desertLand, {icyX, winterLand[1]}, winterLand};
        // The names line up index by index with the handlers in calls, and the report relies on
        // that order.
        String[] handlers = {
            "storm", "cold", "heat", "wind", "titles", "discovery", "achievements", "quakes",
        };
        java.util.List<java.util.function.Consumer<PlayerTickEvent.Post>> calls = java.util.List.of(
                StormService::onPlayerTick,
                ColdService::onPlayerTick,
                HeatService::onPlayerTick,
                WindService::onPlayerTick,
                AreaTitles::onPlayerTick,
                Discovery::onPlayerTick,
                Achievements::onPlayerTick,
                QuakeService::onPlayerTick);
        StringBuilder report = new StringBuilder();
        double worst = 0;
        for (int p = 0; p < at.length; p++) {
            BlockPos pos = BlockPos.containing(at[p][0], 0, at[p][1]);
            // load the chunks around the point first
            for (int cx = -2; cx <= 2; cx++) {
                for (int cz = -2; cz <= 2; cz++) {
                    level.getChunk((pos.getX() >> 4) + cx, (pos.getZ() >> 4) + cz);
                }
            }
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ());
            player.moveTo(at[p][0], y, at[p][1], 0, 0);
            long[] spent = new long[calls.size()];
            long maxTick = 0;
            // 200 warm-up ticks (t from -200 to -1) run uncounted, then 2000 ticks are timed. Each
            // handler's time is summed separately, and the largest whole-tick sum is kept as the
            // worst single tick.
            int ticks = 2000;
            // the first 200 ticks warm up and are not counted
            for (int t = -200; t < ticks; t++) {
                player.tickCount++;
                PlayerTickEvent.Post event = new PlayerTickEvent.Post(player);
                long tick = 0;
                for (int k = 0; k < calls.size(); k++) {
                    long t0 = System.nanoTime();
                    calls.get(k).accept(event);
                    long dt = System.nanoTime() - t0;
                    tick += dt;
                    if (t >= 0) {
                        spent[k] += dt;
                    }
                }
                if (t >= 0) {
                    maxTick = Math.max(maxTick, tick);
                }
            }
            // Resets what the handlers built up at this point, so the next place starts fresh.
            ColdService.set(player, 0);
            HeatService.set(player, 0);
            long total = 0;
            StringBuilder parts = new StringBuilder();
            for (int k = 0; k < spent.length; k++) {
                total += spent[k];
                // Converts nanoseconds to microseconds per tick: 3,000,000 ns over 2000 ticks is
                // 1.5 us.
                parts.append(k == 0 ? "" : " ")
                        .append(handlers[k])
                        .append(' ')
                        .append(String.format(java.util.Locale.ROOT, "%.1f", spent[k] / 1000.0 / ticks));
            }
            double perTick = total / 1000.0 / ticks;
            // The worst place's average, not its single worst tick, is what the 2 ms limit checks
            // at the end.
            worst = Math.max(worst, perTick);
            report.append(String.format(
                    java.util.Locale.ROOT,
                    "%n  %-12s %6.1f us/tick (max %5.0f us): %s",
                    names[p],
                    perTick,
                    maxTick / 1000.0,
                    parts));
        }

        // generation: continents and islands samples at random points of the world
        Random random = new Random(7);
        double half = reference.params().get(ContinentParams.P.WORLD_SIZE) / 2.0;
        long t0 = System.nanoTime();
        // The samples are summed into sink and reported as "ok" when the sum is nonzero, so the
        // results are used by the log.
        double sink = 0;
        int samples = 200_000;
        for (int i = 0; i < samples; i++) {
            double x = (random.nextDouble() * 2 - 1) * half;
            double z = (random.nextDouble() * 2 - 1) * half;
            sink += reference.rawContinents(x, z) + reference.rawIslands(x, z);
        }
        double perSample = (double) (System.nanoTime() - t0) / samples;

        // the storm geometry of chunks around the ring, column by column
        t0 = System.nanoTime();
        // 40 chunks on a circle around the storm centre, at the land radius plus the middle of the
        // ring band. Each chunk's corner is floored to a multiple of 16: x 1000.7 gives 992.
        int chunks = 40;
        int columns = 0;
        for (int c = 0; c < chunks; c++) {
            double a = 2 * Math.PI * c / chunks;
            double r = storm.landRadius() + (storm.reefOuter() + storm.ringOuter()) / 2;
            int x0 = (int) Math.floor((storm.x() + r * Math.cos(a)) / 16) * 16;
            int z0 = (int) Math.floor((storm.z() + r * Math.sin(a)) / 16) * 16;
            List<StormIsland.Rock> rocks =
                    storm.giants(x0, z0, x0 + 15, z0 + 15, gen::stormDistance);
            // All 256 columns of each chunk: i & 15 is the x offset and i >> 4 the z offset.
            // columnTop runs with floor 20 and surface 62; Integer.MIN_VALUE means no rock in that
            // column.
            for (int i = 0; i < 256; i++) {
                columns += storm.columnTop(rocks, x0 + (i & 15), z0 + (i >> 4), 20, 62, null)
                                != Integer.MIN_VALUE
                        ? 1
                        : 0;
            }
        }
        double perRingChunk = (System.nanoTime() - t0) / 1e6 / chunks;

        LOGGER.info(
                "GAMETEST zalvelio_continents: load of one player, our tick handlers:{}\n"
                        + "  generation: continents + islands sample {} us ({}), ring chunk storm geometry {}"
                        + " ms ({} rock columns in {} chunks)",
                report,
                String.format(java.util.Locale.ROOT, "%.2f", perSample / 1000),
                sink != 0 ? "ok" : "?",
                String.format(java.util.Locale.ROOT, "%.2f", perRingChunk),
                columns,
                chunks);
        // 2000 microseconds is 2 ms per player tick at the worst place.
        helper.assertTrue(worst < 2000, "our tick handlers take " + worst + " us per player tick");
    }

    /**
     * The advancements of {@link Achievements}: every one exists and has a
     * coloured title, and each is granted exactly when its condition is met.
     */
    private static void checkAchievements(Helper helper, ServerLevel level) {
        MinecraftServer server = level.getServer();
        FakePlayer fake = FakePlayerFactory.getMinecraft(level);
        ServerPlayer player = new ServerPlayer(
                server,
                level,
                new GameProfile(
                        UUID.nameUUIDFromBytes("zalvelio_continents selftest".getBytes(StandardCharsets.UTF_8)),
                        "tr_selftest"),
                ClientInformation.createDefault());
        player.connection = fake.connection;

        // clean state: a previous run may have granted them
        for (ResourceLocation id : Achievements.ALL) {
            var holder = server.getAdvancements().get(id);
            helper.assertTrue(holder != null, "no advancement " + id);
            helper.assertTrue(
                    holder.value()
                            .display()
                            .map(d -> d.getTitle().getStyle().getColor() != null)
                            .orElse(false),
                    "advancement " + id + " has no colour");
            for (String criterion : holder.value().criteria().keySet()) {
                player.getAdvancements().revoke(holder, criterion);
            }
        }

        // one mark per check: x when the advancement is done, . when not
        StringBuilder got = new StringBuilder();
        // Appends x when the advancement is done at that moment and a dot when not, building the
        // string compared with want at the end.
        java.util.function.Consumer<ResourceLocation> mark = id -> got.append(Achievements.done(player, id) ? 'x' : '.');

        ContinentGenerator gen = ContinentsAccess.overworld(level);
        ContinentGenerator.Continent winter = null;
        ContinentGenerator.Continent desert = null;
        for (ContinentGenerator.Continent c : gen.continents()) {
            winter = c.winter() ? c : winter;
            desert = c.desert() ? c : desert;
        }
        helper.assertTrue(winter != null && desert != null, "no winter or desert continent");
        double[] winterLand = inland(winter, gen::winterCoastDistance);
        double[] desertLand = inland(desert, gen::desertCoastDistance);
        helper.assertTrue(winterLand != null && desertLand != null, "no land on the winter or the desert continent");

        // an icy sea point off the winter coast
        double icyX = winterLand[0];
        // An icy sea point 20 blocks or more off the winter coast, which must also be cold.
        while (gen.winterCoastDistance(icyX, winterLand[1]) < 20) {
            icyX += 20;
        }
        helper.assertTrue(Blizzard.cold(gen.winter(icyX, winterLand[1])), "no icy sea off the winter continent");

        // icy waters, winter shore, desert shore: not before, but after being there
        Achievements.places(player, gen, 3.0, 3.0);
        mark.accept(Achievements.ICY_WATERS);
        Achievements.places(player, gen, icyX, winterLand[1]);
        mark.accept(Achievements.ICY_WATERS);
        mark.accept(Achievements.WINTER_SHORE);
        Achievements.places(player, gen, winterLand[0], winterLand[1]);
        mark.accept(Achievements.WINTER_SHORE);
        mark.accept(Achievements.DESERT_SHORE);
        Achievements.places(player, gen, desertLand[0], desertLand[1]);
        mark.accept(Achievements.DESERT_SHORE);
        got.append(' ');

        // the storm: a teleport into the ring does not count, walking through it does
        StormService.crossing(player, StormIsland.Band.OUTSIDE, false);
        StormService.crossing(player, StormIsland.Band.RING, true);
        StormService.crossing(player, StormIsland.Band.REEF, false);
        mark.accept(Achievements.STORM);
        StormService.crossing(player, StormIsland.Band.OUTSIDE, false);
        StormService.crossing(player, StormIsland.Band.APPROACH, false);
        StormService.crossing(player, StormIsland.Band.RING, false);
        StormService.crossing(player, StormIsland.Band.RING, false);
        StormService.crossing(player, StormIsland.Band.REEF, false);
        mark.accept(Achievements.STORM);
        got.append(' ');

        // sandstorm: 59 s is too short, 60 s counts once the storm is over
        Weather.Sandstorm first = new Weather.Sandstorm(0, 1000, 5000, 800, 1);
        Weather.Sandstorm second = new Weather.Sandstorm(9000, 10000, 14000, 800, 1);
        for (int s = 0; s < 59; s++) {
            Achievements.sandstorm(player, first, 1000 + s * 20L, true);
        }
        Achievements.sandstorm(player, first, 5000, false);
        mark.accept(Achievements.SANDSTORM);
        for (int s = 0; s < 60; s++) {
            Achievements.sandstorm(player, second, 10000 + s * 20L, true);
        }
        mark.accept(Achievements.SANDSTORM);
        Achievements.sandstorm(player, second, 14000, false);
        mark.accept(Achievements.SANDSTORM);
        got.append(' ');

        // cooling: all the ways of cooling are needed
        BlockPos at = new BlockPos(3, 250, 3);
        level.getChunkAt(at);
        player.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
        // Some ways of cooling are supplied by the drink event and the heat handler; shade and
        // night are marked directly. The advancement must only come with the drink call, the last
        // of the five ways.
        HeatService.set(player, 50.0);
        ItemStack water = PotionContents.createItemStack(Items.POTION, Potions.WATER);
        HeatService.onDrink(new LivingEntityUseItemEvent.Finish(player, water, 0, ItemStack.EMPTY));
        player.tickCount = 7;
        HeatService.onPlayerTick(new PlayerTickEvent.Post(player));
        Achievements.cooled(player, "shade");
        Achievements.cooled(player, "night");
        mark.accept(Achievements.COOLING);
        Achievements.cooled(player, "drink");
        mark.accept(Achievements.COOLING);
        HeatService.set(player, 0.0);
        got.append(' ');

        // heat death: lava does not count, drying out does
        Achievements.onDeath(new LivingDeathEvent(player, player.damageSources().lava()));
        mark.accept(Achievements.HEAT_DEATH);
        Achievements.onDeath(new LivingDeathEvent(player, player.damageSources().dryOut()));
        mark.accept(Achievements.HEAT_DEATH);
        got.append(' ');

        // the last campfire: deadly cold without a campfire does not count, with one it does
        ColdService.set(player, ColdService.stages()[4]);
        player.tickCount = 5;
        ColdService.onPlayerTick(new PlayerTickEvent.Post(player));
        mark.accept(Achievements.LAST_CAMPFIRE);
        level.setBlockAndUpdate(at.offset(2, 0, 0), Blocks.CAMPFIRE.defaultBlockState());
        player.tickCount = 15;
        ColdService.onPlayerTick(new PlayerTickEvent.Post(player));
        mark.accept(Achievements.LAST_CAMPFIRE);
        level.setBlockAndUpdate(at.offset(2, 0, 0), Blocks.AIR.defaultBlockState());
        ColdService.set(player, 0.0);

        // One character per check, in the order above, with groups separated by spaces.
        String want = ".x.x.x .x ..x .x .x .x";
        LOGGER.info(
                "GAMETEST zalvelio_continents: advancements {} (want {}): icy sea, winter shore, desert shore |"
                        + " storm by teleport, walking | sandstorm 59 s, 60 s going on, over | cooling 4/5, 5/5 |"
                        + " lava, heat | frostbite without, with a campfire",
                got,
                want);
        helper.assertTrue(got.toString().equals(want), "advancements " + got + " instead of " + want);
    }

    /**
     * A point more than 50 blocks inland, searched on rings of growing radius
     * around the continent's centre; null if there is none within 4000 blocks.
     */
    @javax.annotation.Nullable
    private static double[] inland(ContinentGenerator.Continent c, DoubleBinaryOperator coast) {
        // Rings of radius 0 to 4000 in steps of 100, 16 directions 22.5 degrees apart, starting
        // east. The first point with coast distance below -50 wins, so the nearest ring to the
        // centre is preferred. The centre itself is tried 16 times at radius 0.
        for (int r = 0; r <= 4000; r += 100) {
            for (int a = 0; a < 16; a++) {
                double x = c.x() + r * Math.cos(a * Math.PI / 8);
                double z = c.z() + r * Math.sin(a * Math.PI / 8);
                if (coast.applyAsDouble(x, z) < -50) {
                    return new double[] {x, z};
                }
            }
        }
        return null;
    }

    /**
     * Where {@link PearlGuard} stops an ender pearl: everything but a throw
     * over ordinary ground, i.e. onto the storm island, into and out of its
     * ring, onto, on and over the winter continent and its icy sea.
     */
    private static void checkPearls(Helper helper, ServerLevel level) {
        ContinentGenerator gen = ContinentsAccess.overworld(level);
        helper.assertTrue(gen != null, "no generator for the game test level");
        StormIsland storm = gen.storm();
        helper.assertTrue(storm != null, "no storm island in the game test level");

        ContinentGenerator.Continent winter = null;
        // Keeps the last winter continent in list order.
        for (ContinentGenerator.Continent c : gen.continents()) {
            if (c.winter()) {
                winter = c;
            }
        }
        helper.assertTrue(winter != null, "no winter continent in the game test level");

        // an icy sea point east of the winter continent, and an ordinary
        // point away from the winter and the storm
        double[] icy = null;
        double[] ordinary = null;
        // Walks east from the winter centre in 50-block steps, up to 19,950 blocks, for the first
        // point that is off continent land but still cold.
        for (int step = 1; step < 400 && icy == null; step++) {
            double x = winter.x() + step * 50;
            double z = winter.z();
            if (!gen.sample(x, z).zone().isContinentLand() && Blizzard.cold(gen.winter(x, z))) {
                icy = new double[] {x, z};
            }
        }
        // The same 20 by 20 grid as in measureLoad, taking the first point with no winter and more
        // than 200 blocks beyond the ring's outer edge.
        for (int i = 0; i < 400 && ordinary == null; i++) {
            double x = (i % 20 - 10) * 1000 + 37;
            double z = (i / 20 - 10) * 1000 - 11;
            if (gen.winter(x, z) == 0 && gen.stormDistance(x, z) > storm.ringOuter() + 200) {
                ordinary = new double[] {x, z};
            }
        }
        helper.assertTrue(icy != null && ordinary != null, "no icy sea " + java.util.Arrays.toString(icy) + " or ordinary point");

        // a point inside the storm ring, a little short of its outer edge
        double ringX = storm.x();
        double ringZ = storm.z();
        int step = 0;
        // Walks east in 10-block steps until the storm distance reaches ringOuter - 20, then steps
        // back 20 blocks. The ring flag must confirm that the result lies strictly between
        // reefOuter and ringOuter.
        while (gen.stormDistance(ringX, ringZ) < storm.ringOuter() - 20) {
            ringX = storm.x() + step * 10;
            step++;
        }
        ringX -= 20;
        boolean ring = gen.stormDistance(ringX, ringZ) > storm.reefOuter()
                && gen.stormDistance(ringX, ringZ) < storm.ringOuter();

        FakePlayer player = FakePlayerFactory.getMinecraft(level);
        // The pearl entity is only passed in the event and is never added to the level.
        ThrownEnderpearl pearl = new ThrownEnderpearl(EntityType.ENDER_PEARL, level);

        // throws: along ordinary ground, onto the storm island, into the
        // ring, out of it, onto the winter continent, onto the icy sea, on
        // the winter continent, over the icy sea
        double[][] from = {
            ordinary, ordinary, ordinary, {ringX, ringZ}, ordinary, ordinary, {winter.x(), winter.z()}, icy
        };
        double[][] to = {
            {ordinary[0] + 30, ordinary[1]},
            {storm.x(), storm.z()},
            {ringX, ringZ},
            ordinary,
            {winter.x(), winter.z()},
            icy,
            {winter.x() + 30, winter.z()},
            {icy[0] - 60, icy[1]}
        };
        boolean[] want = {false, true, true, true, true, true, true, true};
        StringBuilder got = new StringBuilder();
        boolean right = true;
        for (int i = 0; i < from.length; i++) {
            player.moveTo(from[i][0], 250, from[i][1], 0, 0);
            // Every throw is at y 250 with damage 5 and no hit result, so only the horizontal
            // points decide the outcome.
            EntityTeleportEvent.EnderPearl event =
                    new EntityTeleportEvent.EnderPearl(player, to[i][0], 250, to[i][1], pearl, 5, null);
            // onPearl is called directly; a cancelled event means the throw was stopped.
            PearlGuard.onPearl(event);
            got.append(event.isCanceled() ? 'x' : '.');
            right &= event.isCanceled() == want[i];
        }
        // Puts the shared fake player back at the spot near the origin used by checkWeather.
        player.moveTo(3.5, 250, 3.5, 0, 0);
        LOGGER.info(
                "GAMETEST zalvelio_continents: pearls (x = stopped) {}: along, onto the storm island, into the ring"
                        + " (in the ring {}), out of it, onto the winter continent, onto the icy sea {}, on the winter"
                        + " continent, over the icy sea",
                got,
                ring,
                java.util.Arrays.toString(icy));
        helper.assertTrue(ring, "the ring point is not in the ring");
        helper.assertTrue(right, "pearls " + got + " instead of .xxxxxxx");
    }

    /**
     * Weather and its effects: the continent blizzard's share of the time,
     * sandstorm timing, drinks and food that warm, shelter from the wind,
     * wind exposure, the heat falling off away from the desert, and the
     * default clothing slowdowns.
     */
    private static void checkWeather(Helper helper, ServerLevel level, ContinentGenerator reference) {
        // the continent blizzard is on for about its configured share of the time
        long slot = Math.round(Config.WINTER_WEATHER_MINUTES.get() * 1200);
        int stormy = 0;
        int n = 0;
        for (long t = 0; t < 200 * slot; t += 200) {
            // A cycle value above 0.5 counts as a blizzard. The share found must be within 0.12 of
            // the configured share.
            stormy += Weather.cycle(reference.seed(), WorldWeather.SALT_WINTER, t, slot, Config.WINTER_STORM_SHARE.get(), WorldWeather.FADE)
                            > 0.5
                    ? 1
                    : 0;
            n++;
        }
        double share = (double) stormy / n;

        // sandstorms: the warning, the duration and the gaps between them
        long period = Math.round(Config.SAND_EVERY_MINUTES.get() * 1200);
        long min = Math.round(Config.SAND_MIN_MINUTES.get() * 1200);
        long max = Math.round(Config.SAND_MAX_MINUTES.get() * 1200);
        long warn = Math.round(Config.SAND_WARNING_SECONDS.get() * 20);
        long prev = Long.MIN_VALUE;
        double minGap = Double.MAX_VALUE;
        double maxGap = 0;
        // 100 consecutive periods. Every period must produce a storm whose warning is exactly warn
        // ticks ahead of its start and whose length lies between min and max.
        for (long p = 0; p < 100; p += 1) {
            Weather.Sandstorm s = Weather.sandstorm(
                    reference.seed(),
                    p * period,
                    period,
                    Math.round(Config.SAND_JITTER_MINUTES.get() * 1200),
                    Config.SAND_CHANCE.get(),
                    min,
                    max,
                    warn,
                    WorldWeather.FADE);
            helper.assertTrue(
                    s != null && s.start() - s.warn() == warn && s.end() - s.start() >= min && s.end() - s.start() <= max,
                    "sandstorm " + s);
            // Gaps are measured between consecutive starts, in minutes. The bounds of 30 and 40
            // minutes checked later are fixed numbers, so they only hold for config values that
            // keep starts that far apart.
            if (prev != Long.MIN_VALUE) {
                minGap = Math.min(minGap, (s.start() - prev) / 1200.0);
                maxGap = Math.max(maxGap, (s.start() - prev) / 1200.0);
            }
            prev = s.start();
        }

        // drinks and food: whiskey gives 110 warmth over 80 s, about half of
        // it in the first 40 s; a prefix of an id is another item
        double[] whiskey = ColdService.parseDrink(
                "kaleidoscope_tavern:whiskey=110:80", "kaleidoscope_tavern:whiskey");
        double[] stew = ColdService.warmth(new ItemStack(Items.MUSHROOM_STEW));
        helper.assertTrue(whiskey != null && whiskey[0] == 110 && whiskey[1] == 80, "whiskey " + java.util.Arrays.toString(whiskey));
        helper.assertTrue(
                ColdService.parseDrink(
                                "kaleidoscope_world_liquor:jack_daniel=110:80",
                                "kaleidoscope_world_liquor:jack")
                        == null,
                "a prefix is another item");
        helper.assertTrue(stew != null && stew[0] > 0, "the mushroom stew does not warm");
        helper.assertTrue(ColdService.warmth(new ItemStack(Items.BREAD)) == null, "bread warms");
        double warmth = whiskey[0];
        double time = whiskey[1];
        double taken = 0;
        double firstHalf = 0;
        int tick = 0;
        // Steps the whiskey in 1/20 s steps until its 80 s run out, about 1600 steps. The total
        // taken must be the full 110, and the first 800 steps, 40 s, must take about half.
        while (time > 0) {
            double step = ColdService.drinkStep(warmth, time, 1.0 / 20);
            warmth -= step;
            time -= 0.05;
            taken += step;
            if (tick < 800) {
                firstHalf += step;
            }
            tick++;
        }

        // every configured warming entry parses, and its vanilla items exist
        int unknown = 0;
        // The current config values, not the defaults: every entry must parse, and the vanilla
        // items among them must exist whatever mods are loaded.
        for (String entry : Config.COLD_DRINKS.get()) {
            String id = entry.substring(0, entry.indexOf('='));
            // only vanilla ids must exist whatever mods are loaded
            if (id.startsWith("minecraft:")) {
                if (!BuiltInRegistries.ITEM.containsKey(ResourceLocation.parse(id))) {
                    unknown++;
                }
            }
            helper.assertTrue(ColdService.parseDrink(entry, id) != null, "a drink of the config does not parse: " + entry);
        }

        // shelter from a wind along x: a two-block wall 3 blocks away shelters,
        // a single block does not
        BlockPos at = new BlockPos(3, 250, 3);
        FakePlayer player = FakePlayerFactory.getMinecraft(level);
        level.getChunkAt(at);
        player.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
        // sheltered takes the wind direction and a search distance. With a wind along +x and a
        // block three blocks upwind at foot level only, the player is not sheltered; a second
        // block on top, at eye level, shelters.
        boolean open = WindService.sheltered(player, 1, 0, 6);
        level.setBlockAndUpdate(at.offset(-3, 0, 0), Blocks.STONE.defaultBlockState());
        boolean low = WindService.sheltered(player, 1, 0, 6);
        level.setBlockAndUpdate(at.offset(-3, 1, 0), Blocks.STONE.defaultBlockState()); // a wall at eye level
        boolean wall = WindService.sheltered(player, 1, 0, 6);
        // the same wall does not shelter from the other side
        boolean downwind = WindService.sheltered(player, -1, 0, 6);
        // nor beyond the search distance
        boolean far = WindService.sheltered(player, 1, 0, 2);
        level.setBlockAndUpdate(at.offset(-3, 0, 0), Blocks.AIR.defaultBlockState());
        level.setBlockAndUpdate(at.offset(-3, 1, 0), Blocks.AIR.defaultBlockState());

        // wind exposure: open air, deep underground, and a doorway
        float openAir =
                WindService.exposure(level, at.getX() + 0.5, at.getY() + 0.2, at.getY() + 1.6, at.getZ() + 0.5);
        int deep = level.getMinBuildHeight() + 1;
        float underground =
                WindService.exposure(level, at.getX() + 0.5, deep + 0.2, deep + 0.6, at.getZ() + 0.5);
        // sky light 13 is only partly open sky
        float doorway = StormState.openSky(13);

        // an eaten stew warms over its duration, then stops
        ColdService.set(player, 100.0);
        ItemStack bowl = new ItemStack(Items.MUSHROOM_STEW);
        ColdService.onDrink(new LivingEntityUseItemEvent.Finish(player, bowl, 0, ItemStack.EMPTY));
        // the cold at 20 s, 40 s and 50 s
        double[] coldAt = new double[3];
        for (int stewTick = 1; stewTick <= 1000; stewTick++) {
            ColdService.onPlayerTick(new PlayerTickEvent.Post(player));
            if (stewTick == 400) {
                coldAt[0] = ColdService.cold(player);
            } else if (stewTick == 800) {
                coldAt[1] = ColdService.cold(player);
            }
        }
        coldAt[2] = ColdService.cold(player);

        // away from the desert the heat is gone within 30 s
        ColdService.set(player, 0);
        HeatService.set(player, 100.0);
        double heatStart = HeatService.heat(player);
        for (int heatTick = 0; heatTick < 600; heatTick++) {
            HeatService.onPlayerTick(new PlayerTickEvent.Post(player));
        }
        double heatLeft = HeatService.heat(player);
        LOGGER.info(
                "GAMETEST zalvelio_continents: heat off the desert {} -> {} in 30 s",
                heatStart,
                heatLeft);
        helper.assertTrue(
                heatStart == 100.0 && heatLeft == 0.0,
                "heat off the desert stays: " + heatLeft);

        LOGGER.info(
                "GAMETEST zalvelio_continents: weather: continent blizzard {} of the time (share {}), sandstorms every {}.."
                        + "{} min, whiskey takes {} s of cold over {} s ({} in the first half), shelter open {} low wall {}"
                        + " wall {} downwind {} too far {}",
                String.format(java.util.Locale.ROOT, "%.2f", share),
                Config.WINTER_STORM_SHARE.get(),
                minGap,
                maxGap,
                String.format(java.util.Locale.ROOT, "%.2f", taken),
                whiskey[1],
                String.format(java.util.Locale.ROOT, "%.1f", firstHalf),
                open,
                low,
                wall,
                downwind,
                far);
        LOGGER.info(
                "GAMETEST zalvelio_continents: a stew {}: cold 100 -> {} (20 s) -> {} (40 s) -> {} (50 s)",
                java.util.Arrays.toString(stew),
                coldAt[0],
                coldAt[1],
                coldAt[2]);
        // The stew's warmth must be linear over its duration (within 0.5 at 20 s), complete by 40
        // s (within 0.2), and unchanged between 40 s and 50 s.
        helper.assertTrue(
                Math.abs(coldAt[0] - (100 - stew[0] * 20 / stew[1])) < 0.5
                        && Math.abs(coldAt[1] - (100 - stew[0])) < 0.2
                        && Math.abs(coldAt[2] - coldAt[1]) < 1e-9,
                "the stew warms wrongly: " + java.util.Arrays.toString(coldAt));
        helper.assertTrue(
                Math.abs(share - Config.WINTER_STORM_SHARE.get()) < 0.12, "continent blizzard share " + share);
        helper.assertTrue(
                minGap >= 29.999999999 && maxGap <= 40.000000001, "sandstorm gaps " + minGap + ".." + maxGap);
        helper.assertTrue(
                Math.abs(taken - whiskey[0]) < 1e-6 && Math.abs(firstHalf - whiskey[0] / 2) < 1.0, "the whiskey warms unevenly: " + taken + " " + firstHalf);
        helper.assertTrue(unknown == 0, unknown + " vanilla warming items do not exist");
        // each leather piece takes its share of the full slowdown
        double full = 1.0 / Config.COLD_LEATHER_SLOWDOWN.get();
        helper.assertTrue(
                ColdService.clothesRate(0) == 1.0
                        && Math.abs(ColdService.clothesRate(4) - full) < 1e-12
                        && Math.abs(ColdService.clothesRate(2) - (1.0 + full) / 2) < 1e-12,
                "leather rates " + ColdService.clothesRate(0) + " " + ColdService.clothesRate(2) + " " + ColdService.clothesRate(4));
        // This tests the values the server runs with; a changed config makes it fail even when the
        // defaults are 7.5.
        helper.assertTrue(
                Config.COLD_LEATHER_SLOWDOWN.get() == 7.5
                        && Config.HEAT_HAT_SLOWDOWN.get() == 7.5,
                "by default leather and hats slow 7.5 times: "
                        + Config.COLD_LEATHER_SLOWDOWN.get() + " " + Config.HEAT_HAT_SLOWDOWN.get());
        helper.assertTrue(
                !open && !low && wall && !downwind && !far,
                "shelter: open " + open + ", low " + low + ", wall " + wall + ", downwind " + downwind + ", far " + far);

        LOGGER.info(
                "GAMETEST zalvelio_continents: wind exposure: open air {}, underground {}, a doorway (sky light 13) {}",
                openAir,
                underground,
                doorway);
        helper.assertTrue(
                openAir == 1.0f && underground == 0 && doorway > 0.3 && doorway < 0.9 && StormState.openSky(10) == 0f,
                "wind exposure: open air " + openAir + ", underground " + underground + ", doorway " + doorway);
    }

    /**
     * The tepui: with the feature off there must be no generator and no tepui name. With it on,
     * its island must have the tepui label and mostly jungle biomes, the jungle must list the
     * feature, and the feature built in the live level must have a solid body with grass, moss or
     * water on top and a sheer wall.
     */
    private static void checkTepui(Helper helper, ServerLevel level, RandomState rs, ContinentGenerator reference) {
        Tepui t = reference.tepui();
        // A TEPUI parameter of 0 switches the tepui off. Names are rebuilt from the reference
        // generator, and no group may start with a tepui island or carry the tepui label.
        if (reference.params().getInt(ContinentParams.P.TEPUI) == 0) {
            // tepui switched off: no generator and no name either
            boolean named = new WorldNames(reference, Config.SPAWN_ISLAND_NAME.get()).groups().stream()
                    .anyMatch(g -> g.islands().get(0).type()
                                    == ContinentGenerator.IslandType.TEPUI
                            || g.label().equals("тепуи"));
            LOGGER.info("GAMETEST zalvelio_continents: tepui off: generator {}, named {}", t, named);
            helper.assertTrue(t == null && !named, "the tepui is off but still there: " + t + ", named " + named);
            return;
        }
        helper.assertTrue(t != null, "no tepui in the world");

        WorldNames names = new WorldNames(reference, Config.SPAWN_ISLAND_NAME.get());
        // the group whose first island is the tepui
        WorldNames.Group group = names.groups().stream()
                .filter(g -> g.islands().get(0).type() == ContinentGenerator.IslandType.TEPUI)
                .findFirst()
                .orElse(null);
        helper.assertTrue(group != null && group.label().equals("тепуи"), "the tepui island has no tepui name");

        // the vanilla overworld biome source, built from the level's registries
        net.minecraft.world.level.biome.BiomeSource biomes =
                net.minecraft.world.level.biome.MultiNoiseBiomeSource.createFromPreset(level.registryAccess()
                        .lookupOrThrow(net.minecraft.core.registries.Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST)
                        .getOrThrow(
                                net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterLists.OVERWORLD));

        // the tepui island must be mostly jungle
        java.util.Map<String, Integer> seen = new java.util.TreeMap<>();
        int points = 0;
        int jungle = 0;
        int other = 0;
        // A grid every 24 blocks across the square of the island's radius; only points that sample
        // as island land count.
        for (double dx = -t.islandRadius(); dx <= t.islandRadius(); dx += 24) {
            for (double dz = -t.islandRadius(); dz <= t.islandRadius(); dz += 24) {
                int x = (int) (t.x() + dx);
                int z = (int) (t.z() + dz);
                if (reference.sample(x, z).zone().isIslandLand()) {
                    points++;
                    // x >> 2 and z >> 2 turn block coordinates into the source's 4-block cells;
                    // the y argument 50 is in the same cells.
                    Holder<Biome> biome = biomes.getNoiseBiome(x >> 2, 50, z >> 2, rs.sampler());
                    seen.merge(biome.unwrapKey().map(k -> k.location().getPath()).orElse("?"), 1, Integer::sum);
                    // River, stony shore and beach are neither jungle nor counted as other. At
                    // least 45 % of points must be jungle and at most 5 % other.
                    if (biome.is(BiomeTags.IS_JUNGLE)) {
                        jungle++;
                    } else if (!biome.is(Biomes.RIVER) && !biome.is(Biomes.STONY_SHORE) && !biome.is(Biomes.BEACH)) {
                        other++;
                    }
                }
            }
        }
        LOGGER.info(
                "GAMETEST zalvelio_continents: tepui «{}» at {} {}, island r {}, rock r {}, top +{};"
                        + " {} island points, jungle {}: {}",
                group.name(),
                (int) t.x(),
                (int) t.z(),
                (int) t.islandRadius(),
                (int) t.mesaRadius(),
                (int) t.height(),
                points,
                jungle,
                seen);
        helper.assertTrue(points > 20, "too few tepui island points: " + points);
        helper.assertTrue(
                jungle >= points * 0.45 && other <= points * 0.05, "only " + jungle + "/" + points + " tepui island points are jungle: " + seen);

        // the biome modifier has put our feature into the jungle
        Holder<Biome> jungleBiome =
                level.registryAccess().registryOrThrow(net.minecraft.core.registries.Registries.BIOME)
                        .getHolderOrThrow(Biomes.JUNGLE);
        // The jungle biome's generation settings must list the tepui placed feature in some step,
        // which only happens when the biome modifier was applied.
        boolean listed = jungleBiome.value().getGenerationSettings().features().stream()
                .anyMatch(set -> set.stream().anyMatch(f -> f.is(ModRegistries.TEPUI_PLACED)));
        helper.assertTrue(listed, "the tepui feature is not in the jungle's features (biome modifier not applied)");

        // build the feature by hand in the chunks around the wall of the
        // level's own tepui
        Tepui own = ContinentsAccess.find(level).generator().tepui();
        helper.assertTrue(own != null, "the game test level's generator has no tepui");
        final int sea = 63;
        // The wall's x on the row through the centre: the tepui's x plus the wall radius asked for
        // at the point mesaRadius east of the centre, floored.
        int wallX = (int) Math.floor(own.x() + own.wallRadius(own.x() + own.mesaRadius(), own.z()));
        int rowZ = (int) Math.floor(own.z());
        ChunkPos centre = new ChunkPos(wallX >> 4, rowZ >> 4);
        long t0 = System.nanoTime();
        int built = 0;
        // The feature is built by hand in the 3 by 3 chunks around the wall; build returns whether
        // it placed anything in that chunk.
        for (int cx = centre.x - 1; cx <= centre.x + 1; cx++) {
            for (int cz = centre.z - 1; cz <= centre.z + 1; cz++) {
                level.getChunk(cx, cz);
                built += TepuiFeature.build(level, own, new ChunkPos(cx, cz), sea) ? 1 : 0;
            }
        }
        long ms = (System.nanoTime() - t0) / 1_000_000;

        // 12 blocks inside the wall: the top, the rock below it, and air above
        int inX = wallX - 12;
        // 12 blocks inside the wall the top is sea level plus the floored top height: a top of
        // 84.7 gives 63 + 84 = 147.
        int topY = sea + (int) Math.floor(own.top(inX + 0.5, rowZ + 0.5));
        BlockState top = level.getBlockState(new BlockPos(inX, topY, rowZ));
        BlockState inside = level.getBlockState(new BlockPos(inX, topY - 30, rowZ));
        BlockState above = level.getBlockState(new BlockPos(inX, topY + 1, rowZ));

        // the wall is sheer: 5 blocks outside it there is air nearly all the way up
        int outX = wallX + 5;
        int open = 0;
        // Five blocks outside the wall, from 20 above sea level to three below the top, at least
        // 90 % of the blocks must be air.
        for (int y = sea + 20; y < topY - 2; y++) {
            if (level.getBlockState(new BlockPos(outX, y, rowZ)).isAir()) {
                open++;
            }
        }

        // Counts a few block kinds in the 48 by 48 block area around the centre chunk, from y -64
        // to two above the top, for the log only.
        java.util.Map<String, Integer> blocks = new java.util.TreeMap<>();
        for (int x = centre.getMinBlockX() - 16; x < centre.getMinBlockX() + 32; x++) {
            for (int z = centre.getMinBlockZ() - 16; z < centre.getMinBlockZ() + 32; z++) {
                for (int y = -64; y < topY + 2; y++) {
                    BlockState s = level.getBlockState(new BlockPos(x, y, z));
                    if (s.is(Blocks.VINE)
                            || s.is(Blocks.WATER)
                            || s.is(Blocks.GRAVEL)
                            || s.is(Blocks.GRASS_BLOCK)
                            || s.is(Blocks.MOSS_BLOCK)
                            || s.is(Blocks.MOSSY_COBBLESTONE)) {
                        blocks.merge(BuiltInRegistries.BLOCK.getKey(s.getBlock()).getPath(), 1, Integer::sum);
                    }
                }
            }
        }
        LOGGER.info(
                "GAMETEST zalvelio_continents: tepui feature built {} of 9 chunks in {} ms; "
                        + "wall at x={}, top y={} is {}, 30 below is {}, above is {}; "
                        + "outside the wall {} of {} blocks open; {}",
                built,
                ms,
                wallX,
                topY,
                top.getBlock(),
                inside.getBlock(),
                above.getBlock(),
                open,
                topY - 2 - sea - 20,
                blocks);
        // The section picture is written before the assertions, so it exists even when one of them
        // fails.
        writeSection(level, own, wallX, rowZ, sea);
        helper.assertTrue(built >= 3, "the tepui feature built only " + built + " chunks");
        helper.assertTrue(
                top.is(Blocks.GRASS_BLOCK) || top.is(Blocks.MOSS_BLOCK) || top.is(Blocks.WATER),
                "the tepui top is " + top);
        helper.assertTrue(!inside.isAir(), "the tepui rock is hollow");
        helper.assertTrue(open >= (topY - 2 - sea - 20) * 0.9, "the tepui wall is not sheer: " + open);
    }

    /**
     * The storm island: its name, its distance from the spawn, no other island in its ring, the
     * order of its bands, a picture of the reef rocks, the reef feature and tallest giant built in
     * the live level, the biome modifier, the advancement, and the round trip of four payload
     * codecs.
     */
    private static void checkStorm(
            Helper helper, ServerLevel level, RandomState rs, ContinentGenerator reference) {
        StormIsland s = reference.storm();
        helper.assertTrue(s != null, "no storm island in the world");

        WorldNames names = new WorldNames(reference, Config.SPAWN_ISLAND_NAME.get());
        WorldNames.Group group = names.groups().stream()
                .filter(g -> g.islands().get(0).type() == ContinentGenerator.IslandType.STORM)
                .findFirst()
                .orElse(null);
        helper.assertTrue(
                group != null
                        && group.label().equals("остров за штормовым пределом"),
                "the storm island has no storm name");

        // 1. placement: far enough from the spawn, no other island inside the ring
        double spawn = reference.spawnIsland() == null
                ? 1e9
                : Math.hypot(s.x() - reference.spawnIsland().x(), s.z() - reference.spawnIsland().z());
        double clear = Double.POSITIVE_INFINITY;
        // The smallest gap between the storm island's outline and any other island's outline, in a
        // 7000-block square around it, must exceed ringOuter.
        for (ContinentGenerator.Island i :
                reference.islandsInArea(s.x() - 3500, s.z() - 3500, s.x() + 3500, s.z() + 3500)) {
            if (i.type() != ContinentGenerator.IslandType.STORM) {
                clear = Math.min(
                        clear,
                        Math.hypot(i.x() - s.x(), i.z() - s.z()) - i.radius() - s.island().radius());
            }
        }
        // 2. the bands along a ray east from the middle: land, reef, ring, outside
        StringBuilder ray = new StringBuilder();
        StormIsland.Band last = null;
        // A ray east in 5-block steps, recording a "BAND@offset" entry each time the band changes.
        // It must start "LAND@0 REEF@" and later contain RING@ and OUTSIDE@.
        for (int dx = 0; dx < s.island().radius() + s.reach() + 200; dx += 5) {
            double d = reference.stormDistance(s.x() + dx, s.z());
            StormIsland.Band band = s.band(d);
            if (band != last) {
                ray.append(band).append('@').append(dx).append(' ');
                last = band;
            }
        }
        LOGGER.info(
                "GAMETEST zalvelio_continents: storm island «{}» at {} {}, r {}, {} from spawn,"
                        + " nearest other island {} beyond its outline (ring ends at {}); east: {}",
                group.name(),
                (int) s.x(),
                (int) s.z(),
                (int) s.island().radius(),
                (int) spawn,
                (int) clear,
                (int) s.ringOuter(),
                ray);
        helper.assertTrue(
                spawn >= reference.params().get(ContinentParams.P.STORM_SPAWN_DISTANCE),
                "the storm island is too close to the spawn: " + spawn);
        helper.assertTrue(clear > s.ringOuter(), "an island stands in the storm: " + clear);
        helper.assertTrue(
                ray.toString().startsWith("LAND@0 REEF@")
                        && ray.indexOf("RING@") > 0
                        && ray.indexOf("OUTSIDE@") > 0,
                "storm zones out of order: " + ray);

        // 3. the reef rocks of a patch in the middle of the reef band, drawn to a picture
        int px = (int) s.x();
        // Walks east in 4-block steps to half the reef band's outer distance, the centre of the
        // 128-block patch.
        while (reference.stormDistance(px, s.z()) < s.reefOuter() * 0.5) {
            px += 4;
        }
        int n = 128; // 8 chunks
        int x0 = px - n / 2;
        int z0 = (int) s.z() - n / 2;
        // the seabed sampled every 4 blocks and interpolated bilinearly
        int g = n / 4 + 1;
        int[] floors = new int[g * g];
        for (int j = 0; j < g; j++) {
            for (int i = 0; i < g; i++) {
                floors[j * g + i] = floor(rs, x0 + i * 4, z0 + j * 4);
            }
        }
        List<StormIsland.Rock> rocks = s.rocks(x0, z0, x0 + n - 1, z0 + n - 1, reference::stormDistance);
        int surface = 62;
        int rockColumns = 0;
        int above = 0;
        int flush = 0;
        int tips = 0;
        int maxTop = Integer.MIN_VALUE;
        // A one-element array that columnTop sets when the column is a needle tip, reset before
        // each column.
        boolean[] apex = new boolean[1];

        // 3x3 pixels per block: land, water blue by depth, rock grey above
        // the surface, flush or below it, needle tips highlighted
        BufferedImage img = new BufferedImage(n * 3, n * 3, BufferedImage.TYPE_INT_RGB);
        for (int j = 0; j < n; j++) {
            for (int i = 0; i < n; i++) {
                // The cell index is clamped to g - 2 so that fi + 1 stays inside the grid. For i
                // 127, fi is 31 and tx is 0.75.
                int fi = Math.min(g - 2, i / 4);
                int fj = Math.min(g - 2, j / 4);
                double tx = (i - 4 * fi) / 4.0;
                double tz = (j - 4 * fj) / 4.0;
                double fa = floors[fj * g + fi] + (floors[fj * g + fi + 1] - floors[fj * g + fi]) * tx;
                double fb = floors[(fj + 1) * g + fi] + (floors[(fj + 1) * g + fi + 1] - floors[(fj + 1) * g + fi]) * tx;
                int floorY = (int) Math.floor(fa + (fb - fa) * tz);
                apex[0] = false;
                // Land columns, where the floor reaches the surface, skip the rock search and are
                // drawn as land.
                int top = floorY >= surface
                        ? Integer.MIN_VALUE
                        : s.columnTop(rocks, x0 + i, z0 + j, floorY, surface, apex);
                int c;
                if (floorY >= surface) {
                    c = 0xE8D8A8; // land
                } else if (top == Integer.MIN_VALUE) {
                    // Water is blue by depth, capped at 40: at depth 10 green is 100 and blue 170.
                    int depth = Math.min(40, surface - floorY);
                    c = 0x1E0000 | (110 - depth) << 8 | (190 - depth * 2);
                } else {
                    rockColumns++;
                    maxTop = Math.max(maxTop, top);
                    // Rock above the surface is grey, 6 levels brighter per block above it up to
                    // 255. Rock level with the surface is brown, below it dark. A needle tip
                    // overrides any of these with red.
                    if (top > surface) {
                        above++;
                        int v = Math.min(255, 150 + (top - surface) * 6);
                        c = v << 16 | v << 8 | v;
                    } else if (top == surface) {
                        flush++;
                        c = 0x8C7A5A;
                    } else {
                        c = 0x3C4650;
                    }
                    if (apex[0]) {
                        tips++;
                        c = 0xD04020;
                    }
                }
                for (int a = 0; a < 3; a++) {
                    for (int b = 0; b < 3; b++) {
                        img.setRGB(i * 3 + a, j * 3 + b, c);
                    }
                }
            }
        }
        try {
            // Written under continents_maps in the server directory; an IOException becomes
            // unchecked so run reports it.
            java.nio.file.Path dir = level.getServer().getServerDirectory().resolve("continents_maps");
            java.nio.file.Files.createDirectories(dir);
            javax.imageio.ImageIO.write(img, "png", dir.resolve("selftest_reefs.png").toFile());
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        LOGGER.info(
                "GAMETEST zalvelio_continents: reefs patch {}x{} at {} {} (floor {}..{}): {} rocks, {} rock columns ({} %),"
                        + " {} above water, {} flush with the surface, {} needle tips, highest y {}",
                n,
                n,
                x0,
                z0,
                Arrays.stream(floors).min().getAsInt(),
                Arrays.stream(floors).max().getAsInt(),
                rocks.size(),
                rockColumns,
                rockColumns * 100 / (n * n),
                above,
                flush,
                tips,
                maxTop);
        // More than 1 in 25 columns must hold rock: over 655 of 16,384. Rocks must both break the
        // surface and lie flush with it somewhere.
        helper.assertTrue(rockColumns > n * n / 25, "too few reef rocks: " + rockColumns);
        helper.assertTrue(above > 0 && flush > 0, "reefs neither break the surface nor lie flush with it");

        // 4. the reef feature built by hand in the level, with the level's own generator
        ContinentGenerator own = ContinentsAccess.find(level).generator();
        StormIsland os = own.storm();
        helper.assertTrue(os != null, "the game test level's generator has no storm island");
        int ox = (int) os.x();
        while (own.stormDistance(ox, os.z()) < os.reefOuter() * 0.5) {
            ox += 4;
        }
        ChunkPos centre = new ChunkPos(ox >> 4, (int) Math.floor(os.z()) >> 4);
        int built = 0;
        for (int cx = centre.x - 1; cx <= centre.x + 1; cx++) {
            for (int cz = centre.z - 1; cz <= centre.z + 1; cz++) {
                level.getChunk(cx, cz);
                // Builds the reef feature with sea level 63 in the 3 by 3 chunks around the reef
                // point.
                built += StormFeature.build(level, own, new ChunkPos(cx, cz), 63) ? 1 : 0;
            }
        }
        // the rock blocks it placed, counted by kind
        java.util.Map<String, Integer> blocks = new java.util.TreeMap<>();
        for (int x = centre.getMinBlockX() - 16; x < centre.getMinBlockX() + 32; x++) {
            for (int z = centre.getMinBlockZ() - 16; z < centre.getMinBlockZ() + 32; z++) {
                for (int y = 40; y < 90; y++) {
                    BlockState b = level.getBlockState(new BlockPos(x, y, z));
                    if (b.is(Blocks.STONE)
                            || b.is(Blocks.ANDESITE)
                            || b.is(Blocks.TUFF)
                            || b.is(Blocks.MOSSY_COBBLESTONE)
                            || b.is(Blocks.COBBLESTONE)
                            || b.is(Blocks.POINTED_DRIPSTONE)) {
                        blocks.merge(BuiltInRegistries.BLOCK.getKey(b.getBlock()).getPath(), 1, Integer::sum);
                    }
                }
            }
        }
        LOGGER.info("GAMETEST zalvelio_continents: reef feature built {} of 9 chunks: {}", built, blocks);
        // Passes if at least three chunks were built, or if the area already holds over 5000 rock
        // blocks of the counted kinds.
        helper.assertTrue(built >= 3 || blocks.values().stream().mapToInt(Integer::intValue).sum() > 5000,
                "the reef feature built only " + built + " chunks, " + blocks.values().stream().mapToInt(Integer::intValue).sum() + " rock blocks there");

        // 5. the giants of the ring: the tallest one stands to its full height
        double reach = os.landRadius() + os.ringOuter() + 100;
        StormIsland.Rock giant = null;
        int giants = 0;
        for (StormIsland.Rock r : os.giants(
                os.x() - reach, os.z() - reach, os.x() + reach, os.z() + reach, own::stormDistance)) {
            giants++;
            if (giant == null || r.peak() > giant.peak()) {
                giant = r;
            }
        }
        helper.assertTrue(giant != null, "no giants in the ring");
        BlockPos giantAt = BlockPos.containing(giant.x(), 0, giant.z());
        level.getChunk(giantAt);
        // WORLD_SURFACE gives the first free y above the column, so subtracting 1 gives the top
        // block.
        int giantTop = level.getHeight(Heightmap.Types.WORLD_SURFACE, giantAt.getX(), giantAt.getZ()) - 1;
        // a chunk generated without the feature is built by hand
        boolean byHand = giantTop < 62 + giant.peak() - 3;
        if (byHand) {
            StormFeature.build(level, own, new ChunkPos(giantAt), 63);
            giantTop = level.getHeight(Heightmap.Types.WORLD_SURFACE, giantAt.getX(), giantAt.getZ()) - 1;
        }
        LOGGER.info(
                "GAMETEST zalvelio_continents: {} ring giants (with satellites), the tallest (peak {}, radius {}) at {} {} stands to y {}{}",
                giants,
                giant.peak(),
                Math.round(giant.radius()),
                giantAt.getX(),
                giantAt.getZ(),
                giantTop,
                byHand ? " (built by hand: a kept chunk)" : "");
        helper.assertTrue(giantTop >= 62 + giant.peak() - 3, "the tallest giant stands only to y " + giantTop);

        // 6. the biome modifier has put the reef feature into the warm ocean
        Holder<Biome> ocean = level.registryAccess()
                .registryOrThrow(net.minecraft.core.registries.Registries.BIOME)
                .getHolderOrThrow(Biomes.WARM_OCEAN);
        helper.assertTrue(
                ocean.value().getGenerationSettings().features().stream()
                        .anyMatch(set -> set.stream().anyMatch(f -> f.is(ModRegistries.STORM_REEFS_PLACED))),
                "the reef feature is not in the ocean's features (biome modifier not applied)");

        // 7. the storm advancement exists and the payloads survive encoding
        helper.assertTrue(
                level.getServer().getAdvancements().get(StormService.ADVANCEMENT) != null,
                "no storm advancement");
        // One buffer serves all four round trips: each decode reads exactly what the matching
        // encode wrote. A codec that reads more or less than it writes would throw off the next
        // decode, and that round trip would fail.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        StormPayload storm = new StormPayload(0.75f, 0.05f, 0.5f, true, 0.3f, 0.02f, 0.8f, -2.5f);
        StormPayload.STREAM_CODEC.encode(buf, storm);
        helper.assertTrue(StormPayload.STREAM_CODEC.decode(buf).equals(storm), "storm payload");
        WindGustPayload gust = new WindGustPayload(0.6f, -0.8f, 2.5f);
        WindGustPayload.STREAM_CODEC.encode(buf, gust);
        helper.assertTrue(
                WindGustPayload.STREAM_CODEC.decode(buf).equals(gust), "gust payload");
        ColdPayload.STREAM_CODEC.encode(buf, new ColdPayload(0.4f, 3));
        helper.assertTrue(ColdPayload.STREAM_CODEC.decode(buf).equals(new ColdPayload(0.4f, 3)), "cold payload");
        HeatPayload.STREAM_CODEC.encode(buf, new HeatPayload(0.6f, 4));
        helper.assertTrue(HeatPayload.STREAM_CODEC.decode(buf).equals(new HeatPayload(0.6f, 4)), "heat payload");
    }

    /**
     * The blizzard around the winter continent: heavier over the icy sea than
     * over the land, calm further out, and the warm-up times of the cold
     * stages matching the config.
     */
    private static void checkBlizzard(Helper helper, ContinentGenerator reference) {
        // winterContinent is the index of the winter continent, or negative when there is none.
        int id = reference.winterContinent();
        helper.assertTrue(id >= 0, "no winter continent");
        ContinentGenerator.Continent c = reference.continents().get(id);

        // a ray north from the continent's centre out past the coast, noting
        // every change of zone
        StringBuilder ray = new StringBuilder();
        String last = "";
        double landSnow = -1;
        double seaSnow = -1;
        // A ray north in 25-block steps from the centre to 4000 past the continent's extent. Coast
        // distance is negative on land. A new zone string, such as land+cold, sea+cold or
        // sea-calm, is logged each time it changes.
        for (double r = 0; r < c.extent() + 4000; r += 25) {
            double x = c.x();
            double z = c.z() - r;
            double d = reference.winterCoastDistance(x, z);
            double w = reference.winter(x, z, d);
            double snow = Blizzard.snow(d, w);
            double fog = Blizzard.fogDensity(
                    d,
                    w,
                    Config.BLIZZARD_SEA_FOG.get(),
                    Config.BLIZZARD_COAST_FOG.get(),
                    Config.BLIZZARD_LAND_FOG.get());
            boolean cold = Blizzard.cold(w);
            String zone = (d < 0 ? "land" : "sea") + (cold ? "+cold" : "") + (snow > 0 ? "" : "-calm");
            if (!zone.equals(last)) {
                ray.append(String.format(
                        java.util.Locale.ROOT,
                        "%s@%d(d %d, snow %.2f, fog %d) ",
                        zone,
                        (int) r,
                        (int) d,
                        snow,
                        fog > 0 ? (int) Math.round(1.0 / fog) : 0));
                last = zone;
            }
            // The snow at the first point more than 200 blocks inland and at the first cold point
            // more than 450 blocks out to sea; the sea value must be the larger.
            if (d < -200 && landSnow < 0) {
                landSnow = snow;
            }
            if (d > 450 && cold && seaSnow < 0) {
                seaSnow = snow;
            }
        }

        // warm-up: the computed times match the config, and stepping second
        // by second from the deadly stage takes as long
        double[] stages = ColdService.stages();
        double[] warm = ColdService.warmTimes();
        // time gives the seconds needed to warm from a stage down to zero; for the light and
        // deadly stages it must equal the configured seconds.
        double light = ColdService.time(stages[1], stages, warm);
        double deadly = ColdService.time(stages[4], stages, warm);
        double cold = stages[4];
        int seconds = 0;
        // Warms second by second from the deadly stage, up to 1000 steps; the step count must be
        // within 1 of the computed deadly time.
        while (cold > 0 && seconds < 1000) {
            cold = ColdService.warm(cold, stages, warm, 1.0);
            seconds++;
        }

        LOGGER.info(
                "GAMETEST zalvelio_continents: blizzard north of the winter continent: {}; cold stages {} s,"
                        + " warm-up {} s (light) .. {} s (deadly), stepped {} s",
                ray.toString().trim(),
                java.util.Arrays.toString(stages),
                light,
                deadly,
                seconds);
        helper.assertTrue(
                landSnow > 0 && seaSnow > landSnow, "the blizzard is not heavier over the icy sea: land " + landSnow + ", sea " + seaSnow);
        helper.assertTrue(ray.indexOf("sea-calm") > 0, "the blizzard never ends: " + ray);
        helper.assertTrue(
                Math.abs(light - Config.COLD_WARM_LIGHT.get()) < 1e-9
                        && Math.abs(deadly - Config.COLD_WARM_DEADLY.get()) < 1e-9
                        && Math.abs(seconds - deadly) <= 1,
                "warm-up times: " + light + " " + deadly + " " + seconds);
    }

    /**
     * A vertical section through the tepui wall at row {@code z}, written as
     * a picture: 4x4 pixels per block, map colours, air in sky blue.
     */
    private static void writeSection(ServerLevel level, Tepui t, int wallX, int z, int sea) {
        // 64 blocks wide, starting 40 west of the wall, so the wall sits near column 40. The
        // picture runs from 12 below sea level to 12 above the tepui's height over sea level.
        int x0 = wallX - 40;
        int w = 64;
        int y0 = sea - 12;
        int h = (int) t.height() + 24;
        BufferedImage img = new BufferedImage(w * 4, h * 4, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                BlockState s = level.getBlockState(new BlockPos(x0 + i, y0 + j, z));
                // Air is sky blue; any other block uses its map colour, read at BlockPos.ZERO.
                int c = s.isAir() ? 0xBFD8F0 : s.getMapColor(level, BlockPos.ZERO).col;
                for (int a = 0; a < 4; a++) {
                    for (int b = 0; b < 4; b++) {
                        // j is flipped so that higher blocks are drawn nearer the top of the
                        // picture.
                        img.setRGB(i * 4 + a, (h - 1 - j) * 4 + b, c);
                    }
                }
            }
        }
        try {
            java.nio.file.Path dir = level.getServer().getServerDirectory().resolve("continents_maps");
            java.nio.file.Files.createDirectories(dir);
            javax.imageio.ImageIO.write(img, "png", dir.resolve("selftest_tepui_section.png").toFile());
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /**
     * The world map data: the payload survives encoding, the coast and relief
     * layers agree with the zones, the glyph images are bundled, the parchment
     * draws, and pictures of it are written out.
     */
    private static void checkMaps(Helper helper, ServerLevel level) {
        ContinentsAccess.Found found = ContinentsAccess.find(level);
        helper.assertTrue(found != null, "no generator for the level");

        // Times the building of the map base, which is logged in ms.
        long t0 = System.nanoTime();
        MapService.Base base = MapService.base(level, found);
        long ms = (System.nanoTime() - t0) / 1_000_000;

        byte[] oil = MapService.oilPng(found, base);
        // An empty fog has one bit per cell, packed into longs: 100 cells a side gives 10,000 bits
        // and 157 longs.
        int cells = base.geometry().cells();
        // an empty fog: nothing explored
        Discovery.Snapshot nothing =
                new Discovery.Snapshot(new long[(cells * cells + 63) / 64], Set.of());
        int bytes = 0;
        double[] border = {-15_000, -15_000, 15_000, 15_000};
        long[] someMarks = {MapMarksPayload.pack(120, -340), MapMarksPayload.pack(-9000, 7000)};
        // a full map with oil and marks, and a discovery map with nothing explored
        for (MapPayload payload : List.of(
                MapService.payload(base, true, oil, null, true, true, border, someMarks, 100),
                MapService.payload(base, true, new byte[0], nothing, true, false, border, new long[0], 100))) {
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            MapPayload.STREAM_CODEC.encode(buf, payload);
            // The larger encoded size is kept for the log; each must stay below 1,000,000 bytes.
            bytes = Math.max(bytes, buf.readableBytes());
            helper.assertTrue(
                    buf.readableBytes() < 1_000_000, "map payload too big: " + buf.readableBytes());
            MapPayload back = MapPayload.STREAM_CODEC.decode(buf);
            helper.assertTrue(
                    Arrays.equals(back.base().zones(), payload.base().zones())
                            && Arrays.equals(back.base().coast(), payload.base().coast())
                            && Arrays.equals(back.base().glyphs(), payload.base().glyphs())
                            && Arrays.equals(back.oil(), payload.oil())
                            && back.places().equals(payload.places())
                            && Arrays.equals(back.progress(), payload.progress())
                            && Arrays.equals(back.explored(), payload.explored())
                            && Arrays.equals(back.bounds(), payload.bounds())
                            && Arrays.equals(back.marks(), payload.marks())
                            && back.maxMarks() == payload.maxMarks(),
                    "map payload does not survive encoding");
            // the bounds cover the border and stay within the map
            int[] bd = payload.bounds();
            helper.assertTrue(
                    bd.length == 4
                            && bd[0] >= base.geometry().minX()
                            && bd[0] <= -15_000
                            && bd[2] >= 15_000
                            && bd[2] <= base.geometry().minX()
                                    + base.geometry().cells() * 16,
                    "map bounds " + Arrays.toString(bd));
            // With nothing explored, a discovery payload must show no places, and its six progress
            // numbers must start with 0 and -1.
            if (payload.discovery()) {
                helper.assertTrue(
                        payload.places().isEmpty(), "a player with nothing explored sees places");
                helper.assertTrue(
                        payload.progress().length == 6
                                && payload.progress()[0] == 0
                                && payload.progress()[1] == -1,
                        "progress of nothing found: " + Arrays.toString(payload.progress()));
            }
        }

        MapPayload.Base b = base.payload();
        // Zones and coast are inflated to one byte per cell, and the coast bytes are summed along
        // each row. The low 4 bits of a zone byte index the Zone enum.
        byte[] zones = MapGrid.inflate(b.zones(), b.cells() * b.cells());
        byte[] coast = MapGrid.rowSum(
                MapGrid.inflate(b.coast(), b.cells() * b.cells()), b.cells());
        int wrong = 0;
        for (int i = 0; i < zones.length; i++) {
            boolean land = ContinentGenerator.Zone.values()[zones[i] & 0xF].isLand();
            // A positive coast value must occur exactly on land cells.
            wrong += (coast[i] > 0) != land ? 1 : 0;
        }
        helper.assertTrue(wrong == 0, "coast field disagrees with the zones in " + wrong + " cells");
        byte[] glyphs = MapGrid.inflate(b.glyphs(), b.glyphCells() * b.glyphCells());

        // relief: present exactly on land, and only some of the land below sea level
        byte[] relief = MapGrid.rowSum(
                MapGrid.inflate(b.relief(), b.cells() * b.cells()), b.cells());
        int landCells = 0;
        int missing = 0;
        int wet = 0;
        int high = 0;
        int mountainGlyphs = 0;
        for (int i = 0; i < zones.length; i++) {
            boolean land = ContinentGenerator.Zone.values()[zones[i] & 0xF].isLand();
            float hgt = MapGrid.reliefHeight(relief[i]);
            landCells += land ? 1 : 0;
            missing += land == Float.isNaN(hgt) ? 1 : 0;
            wet += land && hgt < 63 ? 1 : 0;
            high += land && hgt >= 140 ? 1 : 0;
        }
        for (byte g : glyphs) {
            mountainGlyphs += g == MapGrid.Glyph.MOUNTAIN.ordinal() ? 1 : 0;
        }
        helper.assertTrue(
                missing == 0, "relief missing on land or present at sea in " + missing + " cells");
        // Land below sea level must be more than 1/400 and less than 1/5 of the land: with 40,000
        // land cells that is 101 to 7,999.
        helper.assertTrue(
                wet > landCells / 400 && wet < landCells / 5,
                "land under the sea level: " + wet + " of " + landCells);
        List<Mountains.Peak> peaks = Mountains.place(
                b.minX(), b.minZ(), b.cells(), zones, relief, glyphs, base.id());
        LOGGER.info(
                "GAMETEST zalvelio_continents: relief of {} land cells: {} under the sea level (rivers, lakes), {} at 140+;"
                        + " {} mountain glyph cells, {} big mountains",
                landCells,
                wet,
                high,
                mountainGlyphs,
                peaks.size());

        // Writes the decoded layers to selftest_base.bin in the server directory.
        try {
            new BaseDump(base.id(), b.minX(), b.minZ(), b.cells(), zones, coast, relief, b.glyphCells(), glyphs)
                    .write(level.getServer().getServerDirectory().resolve("selftest_base.bin"));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }

        // the parchment map drawn with the bundled glyph images, and timed
        java.util.Map<String, BufferedImage> glyphImages = new java.util.HashMap<>();
        for (String name : new String[] {
            "pine", "oak", "palm", "cactus", "grass", "reed", "mushroom", "hills", "lightning"
        }) {
            // Each glyph image must be bundled in the mod's resources; a missing one fails the
            // check.
            try (InputStream in = SelfTest.class.getResourceAsStream(
                    "/assets/zalvelio_continents/textures/map/glyph/" + name + ".png")) {
                helper.assertTrue(in != null, "no map glyph " + name);
                glyphImages.put(name, javax.imageio.ImageIO.read(in));
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
        long t1 = System.nanoTime();
        ParchmentMap.Drawn drawn =
                ParchmentMap.draw(zones, coast, relief, b.cells(), glyphs, glyphImages, base.id());
        // a detail tile near the world's origin must not be blank
        int[] tile = drawn.paper()
                .tile(-base.geometry().minX() - 256, -base.geometry().minZ() - 256, 2, 256, 256, null);
        helper.assertTrue(
                Arrays.stream(tile).distinct().count() > 50, "detail tile is blank");
        long drawMs = (System.nanoTime() - t1) / 1_000_000;
        try {
            java.nio.file.Path dir = level.getServer().getServerDirectory().resolve("continents_maps");
            java.nio.file.Files.createDirectories(dir);
            // Writes the composed world map with names, the same with oil, and the parchment as
            // PNGs next to the other self-test pictures.
            MapService.Rendered r = MapService.world(found);
            javax.imageio.ImageIO.write(
                    MapService.composed(r, true, false), "png", dir.resolve("selftest_names.png").toFile());
            javax.imageio.ImageIO.write(
                    MapService.composed(r, true, true), "png", dir.resolve("selftest_oil.png").toFile());
            BufferedImage img = new BufferedImage(drawn.width(), drawn.width(), BufferedImage.TYPE_INT_RGB);
            img.setRGB(0, 0, drawn.width(), drawn.width(), drawn.pixels(), 0, drawn.width());
            javax.imageio.ImageIO.write(img, "png", dir.resolve("selftest_parchment.png").toFile());
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        LOGGER.info(
                "GAMETEST zalvelio_continents: map data {} cells in {} ms, payload {} KB, {} places, parchment {} px in {} ms",
                cells,
                ms,
                bytes / 1024,
                base.labels().size(),
                drawn.width(),
                drawMs);
    }

    /** The highest solid y of the column at or below 62, or -64 if there is none. */
    private static int floor(RandomState rs, int x, int z) {
        // Scans down from y 62 and returns the first y whose final density is positive. A column
        // with none down to y -63 gives -64, so each call evaluates the density up to 126 times.
        DensityFunction f = rs.router().finalDensity();
        for (int y = 62; y > -64; y--) {
            if (f.compute(new DensityFunction.SinglePointContext(x, y, z)) > 0) {
                return y;
            }
        }
        return -64;
    }

    /** Water depths at random sea points, binned by the distance to the continent coast. */
    private static void reportDepths(RandomState rs, ContinentGenerator gen) {
        // Bands of distance to the continent coast; the last band's upper bound of 1e9 is printed
        // as 99999.
        double[][] bands = {
            {0, 150}, {150, 400}, {400, 700}, {700, 1100}, {1100, 2000}, {2000, 1e9}
        };
        int[][] depth = new int[bands.length][];
        List<List<Integer>> samples = new ArrayList<>();
        for (int b = 0; b < bands.length; b++) {
            samples.add(new ArrayList<>());
        }
        List<Integer> islandShore = new ArrayList<>();
        // A fixed seed gives the same 4000 points in the 24,000-block square around the origin
        // every run. Land points are skipped.
        Random random = new Random(7);
        for (int i = 0; i < 4000; i++) {
            int x = random.nextInt(24000) - 12000;
            int z = random.nextInt(24000) - 12000;
            ContinentGenerator.Sample s = gen.sample(x, z);
            if (s.zone().isLand()) {
                continue;
            }
            // Depth is 63 minus the floor: a floor at y 40 gives 23.
            int water = 63 - floor(rs, x, z);
            // points near islands are counted apart, and only far from the continents
            if (s.island() != null && s.islandDistance() < 300) {
                if (s.islandDistance() > 0 && s.continentDistance() > 1500) {
                    islandShore.add(water);
                }
                continue;
            }
            for (int b = 0; b < bands.length; b++) {
                if (s.continentDistance() >= bands[b][0] && s.continentDistance() < bands[b][1]) {
                    samples.get(b).add(water);
                }
            }
        }

        StringBuilder sb = new StringBuilder();
        for (int b = 0; b < bands.length; b++) {
            List<Integer> l = samples.get(b);
            // Sorted so that the first, middle and last entries give the minimum, median and
            // maximum. Empty bands are left out of the log.
            l.sort(null);
            if (!l.isEmpty()) {
                sb.append(String.format(
                        java.util.Locale.ROOT,
                        " [%.0f-%.0f): n=%d min %d med %d max %d;",
                        bands[b][0],
                        Math.min(bands[b][1], 99999),
                        l.size(),
                        l.get(0),
                        l.get(l.size() / 2),
                        l.get(l.size() - 1)));
            }
        }
        islandShore.sort(null);
        if (!islandShore.isEmpty()) {
            sb.append(String.format(
                    java.util.Locale.ROOT,
                    " islands <300: n=%d min %d med %d max %d",
                    islandShore.size(),
                    islandShore.get(0),
                    islandShore.get(islandShore.size() / 2),
                    islandShore.get(islandShore.size() - 1)));
        }
        LOGGER.info("GAMETEST zalvelio_continents: water depth by distance to the continent coast:{}", sb);
    }

    /** Biomes that count as snowy. */
    private static final Set<String> SNOWY = Set.of("snowy_plains", "snowy_taiga", "ice_spikes", "snowy_slopes",
            "frozen_peaks", "jagged_peaks", "grove", "snowy_beach", "frozen_river", "frozen_ocean",
            "deep_frozen_ocean");

    /** The winter continent: a frozen climate in the router and snowy biomes all over it. */
    private static void checkWinter(
            Helper helper,
            ServerLevel level,
            RandomState rs,
            ContinentGenerator reference,
            ContinentGenerator terrain) {
        // The router must contain at least two WinterClimate functions, one for temperature and
        // one for vegetation.
        List<WinterClimate> climate = new ArrayList<>();
        rs.router().mapAll(f -> {
            if (f instanceof WinterClimate w) {
                climate.add(w);
            }
            return f;
        });
        helper.assertTrue(
                climate.size() >= 2,
                "expected winter temperature and vegetation in the router, got " + climate.size());

        int winterId = reference.winterContinent();
        helper.assertTrue(winterId >= 0, "no winter continent");
        ContinentGenerator.Continent c = reference.continents().get(winterId);

        DensityFunction temperature = rs.router().temperature();
        DensityFunction vegetation = rs.router().vegetation();
        BiomeSource biomes = MultiNoiseBiomeSource.createFromPreset(level.registryAccess()
                .lookupOrThrow(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST)
                .getOrThrow(MultiNoiseBiomeSourceParameterLists.OVERWORLD));

        Map<String, Integer> seen = new TreeMap<>();
        int points = 0;
        int snowy = 0;
        int frozen = 0;
        double r = c.extent();
        // A grid every 150 blocks over the continent's extent. Only points with a winter value of
        // 0.999 or more count.
        for (double dx = -r; dx <= r; dx += 150) {
            for (double dz = -r; dz <= r; dz += 150) {
                int x = (int) (c.x() + dx);
                int z = (int) (c.z() + dz);
                // only points of full winter
                if (reference.winter(x, z) < 0.999) {
                    continue;
                }
                points++;
                DensityFunction.SinglePointContext ctx = new DensityFunction.SinglePointContext(x, 64, z);
                double t = temperature.compute(ctx);
                // Frozen climate means temperature at most -0.5 and vegetation at most 0.3, and
                // every counted point must have it.
                if (t <= -0.5 && vegetation.compute(ctx) <= 0.3) {
                    frozen++;
                }

                Holder<Biome> biome = biomes.getNoiseBiome(x >> 2, 50, z >> 2, rs.sampler());
                String key = biome.unwrapKey().map(k -> k.location().getPath()).orElse("?");
                seen.merge(key, 1, Integer::sum);
                if (SNOWY.contains(key)) {
                    snowy++;
                }
            }
        }

        LOGGER.info(
                "GAMETEST zalvelio_continents: winter continent #{} {} points, frozen climate {}, snowy biomes {}: {}",
                winterId,
                points,
                frozen,
                snowy,
                seen);
        helper.assertTrue(points > 50, "too few winter points: " + points);
        helper.assertTrue(frozen == points, (points - frozen) + " winter points have a non-frozen climate");
        helper.assertTrue(snowy >= points * 0.9, "only " + snowy + "/" + points + " winter points are snowy: " + seen);

        // the spawn island has no winter
        helper.assertTrue(reference.winter(0, 0) == 0, "winter reaches the spawn island");
    }

    /** Biomes that count as arid. */
    private static final Set<String> ARID = Set.of(
            "desert",
            "badlands",
            "eroded_badlands",
            "wooded_badlands",
            "savanna",
            "savanna_plateau",
            "windswept_savanna",
            "stony_peaks",
            "beach",
            "stony_shore",
            "river",
            "warm_ocean",
            "lukewarm_ocean",
            "deep_lukewarm_ocean");

    /**
     * The desert continent: a hot and dry climate and arid biomes inland, no
     * desert on the spawn island, and the heat's cooling times and drinks.
     */
    private static void checkDesert(
            Helper helper, ServerLevel level, RandomState rs, ContinentGenerator reference) {
        int id = reference.desertContinent();
        helper.assertTrue(id >= 0, "no desert continent");
        ContinentGenerator.Continent c = reference.continents().get(id);
        // The desert continent must carry the desert flag, not the winter flag, and be a different
        // continent from the winter one.
        helper.assertTrue(c.desert() && !c.winter() && id != reference.winterContinent(), "desert continent flags");

        DensityFunction temperature = rs.router().temperature();
        DensityFunction vegetation = rs.router().vegetation();
        BiomeSource biomes = MultiNoiseBiomeSource.createFromPreset(level.registryAccess()
                .lookupOrThrow(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST)
                .getOrThrow(MultiNoiseBiomeSourceParameterLists.OVERWORLD));

        Map<String, Integer> seen = new TreeMap<>();
        int points = 0;
        int arid = 0;
        int hot = 0;
        double r = c.extent();
        // A grid every 120 blocks over the continent's extent. Only points at least 30 blocks
        // inland count.
        for (double dx = -r; dx <= r; dx += 120) {
            for (double dz = -r; dz <= r; dz += 120) {
                int x = (int) (c.x() + dx);
                int z = (int) (c.z() + dz);
                // only points at least 30 blocks inland
                if (reference.desertCoastDistance(x, z) > -30) {
                    continue;
                }
                points++;
                DensityFunction.SinglePointContext ctx = new DensityFunction.SinglePointContext(x, 64, z);
                double t = temperature.compute(ctx);
                // Hot and dry means temperature at least 0.34, plus either temperature at least
                // 0.55 or vegetation at most -0.15: 0.4 with vegetation -0.2 counts, 0.4 with
                // vegetation 0 does not.
                if (t >= 0.34
                        && (t >= 0.55
                                || vegetation.compute(ctx) <= -0.15)) {
                    hot++;
                }

                Holder<Biome> biome = biomes.getNoiseBiome(x >> 2, 50, z >> 2, rs.sampler());
                String key = biome.unwrapKey().map(k -> k.location().getPath()).orElse("?");
                seen.merge(key, 1, Integer::sum);
                if (ARID.contains(key)) {
                    arid++;
                }
            }
        }

        LOGGER.info(
                "GAMETEST zalvelio_continents: desert continent #{} at {} {}, {} land points, hot and dry"
                        + " climate {}, arid biomes {}: {}",
                id,
                Math.round(c.x()),
                Math.round(c.z()),
                points,
                hot,
                arid,
                seen);
        helper.assertTrue(points > 50, "too few desert points: " + points);
        helper.assertTrue(hot == points, (points - hot) + " desert points are not hot and dry");
        helper.assertTrue(arid >= points * 0.95, "only " + arid + "/" + points + " desert points are arid: " + seen);
        // The origin, on the spawn island, must have no desert at all.
        helper.assertTrue(reference.desert(0, 0) == 0, "the desert reaches the spawn island");

        // the heat: cooling times and what a water bottle and another potion do
        double[] stages = HeatService.stages();
        double[] cool = HeatService.coolTimes();
        // The heat's cooling times are computed by the same ColdService.time used for the cold,
        // fed with the heat's own stages and times, and must match the config.
        double light = ColdService.time(stages[1], stages, cool);
        double deadly = ColdService.time(stages[4], stages, cool);
        // A water bottle must cool by exactly the configured value, and an awkward potion not at
        // all.
        double water = HeatService.coolness(PotionContents.createItemStack(Items.POTION, Potions.WATER));
        double awkward = HeatService.coolness(PotionContents.createItemStack(Items.POTION, Potions.AWKWARD));

        LOGGER.info(
                "GAMETEST zalvelio_continents: heat stages {} s, cooling {} s (light) .. {} s (deadly),"
                        + " water bottle {} s, awkward potion {} s, drinks {}",
                java.util.Arrays.toString(stages),
                light,
                deadly,
                water,
                awkward,
                Config.HEAT_DRINKS.get());
        helper.assertTrue(
                Math.abs(light - Config.HEAT_COOL_LIGHT.get()) < 1e-9
                        && Math.abs(deadly - Config.HEAT_COOL_DEADLY.get()) < 1e-9,
                "cooling times " + light + " " + deadly);
        helper.assertTrue(
                water == Config.HEAT_WATER_BOTTLE.get() && awkward == 0,
                "water bottle " + water + ", potion " + awkward);
    }

    /**
     * Oil chunks counted by place: none on continents, some at sea. With
     * Create: Diesel Generators loaded, its base oil amount must match ours
     * chunk by chunk.
     */
    private static void checkOil(Helper helper, ServerLevel level, ContinentGenerator reference) {
        WorldNames names = new WorldNames(reference, Config.SPAWN_ISLAND_NAME.get());
        OilFields oil = new OilFields(reference, names);
        OilFields.Settings settings = OilFields.Settings.DEFAULTS;

        Map<OilFields.Place, int[]> stats = new TreeMap<>();
        // Every third chunk from -780 to 777 on both axes, 520 by 520 chunks. Any oil on a chunk
        // whose place is CONTINENT fails at once.
        for (int cx = -780; cx < 780; cx += 3) {
            for (int cz = -780; cz < 780; cz += 3) {
                OilFields.Place place = oil.place(cx, cz);
                int amount = oil.amount(cx, cz, settings);
                // For each place, [0] counts chunks sampled and [1] chunks with oil; the TreeMap
                // logs places in enum order.
                int[] st = stats.computeIfAbsent(place, p -> new int[2]);
                st[0]++;
                if (amount > 0) {
                    st[1]++;
                }
                helper.assertTrue(amount == 0 || place != OilFields.Place.CONTINENT,
                        "oil on a continent at chunk " + cx + "," + cz);
            }
        }
        StringBuilder sb = new StringBuilder();
        stats.forEach((p, st) -> sb.append(String.format(
                java.util.Locale.ROOT, " %s %d/%d (%.1f %%)", p, st[1], st[0], 100.0 * st[1] / st[0])));
        LOGGER.info("GAMETEST zalvelio_continents: oil chunks by place:{}", sb);
        // both the sea and the ocean carry oil
        helper.assertTrue(
                stats.get(OilFields.Place.OCEAN)[1] > 0 && stats.get(OilFields.Place.SEA)[1] > 0, "no oil at sea");

        // CDG's base oil amount must match ours chunk by chunk
        if (!net.neoforged.fml.ModList.get().isLoaded("createdieselgenerators")) {
            LOGGER.info("GAMETEST zalvelio_continents: Create: Diesel Generators not installed, mixin not checked");
            return;
        }
        ContinentsAccess.Found found = ContinentsAccess.find(level);
        helper.assertTrue(found != null, "no generator for the level");
        // The level's own oil fields and the settings from OilHook, since those are what the other
        // mod's call should be using.
        OilFields levelOil = ContinentsAccess.oil(found);
        OilFields.Settings levelSettings = OilHook.settings();
        try {
            Class<?> data = Class.forName("com.jesz.createdieselgenerators.world.OilChunksSavedData");
            Method base = data.getMethod("getBaseOilAmount", ServerLevel.class, ChunkPos.class);
            int checked = 0;
            int withOil = 0;
            // Every seventh chunk from -700, capped at 4000 chunks. Each x column has 200 z
            // values, so the cap is hit after 20 columns, x -700 to -567.
            for (int cx = -700; cx < 700 && checked < 4000; cx += 7) {
                for (int cz = -700; cz < 700 && checked < 4000; cz += 7) {
                    int expected = levelOil.amount(cx, cz, levelSettings);
                    // getBaseOilAmount is static and found by reflection, so it is invoked with a
                    // null receiver; any reflection failure becomes an AssertionError.
                    int actual = (int) base.invoke(null, level, new ChunkPos(cx, cz));
                    helper.assertTrue(actual == expected, "CDG oil at chunk " + cx + "," + cz + " is " + actual
                            + ", expected " + expected + " (mixin not applied?)");
                    checked++;
                    withOil += expected > 0 ? 1 : 0;
                }
            }
            LOGGER.info(
                    "GAMETEST zalvelio_continents: CDG getBaseOilAmount matches ours at {} chunks ({} with oil)",
                    checked,
                    withOil);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError("cannot call CDG: " + e, e);
        }
    }
}

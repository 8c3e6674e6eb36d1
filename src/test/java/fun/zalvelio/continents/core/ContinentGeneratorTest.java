/*
 * Tests ContinentGenerator with seed 42 and default parameters. It covers the continents, the
 * spawn island at the origin, and the winter and desert continents. It also checks determinism per
 * seed, the banded storm island with its reef rocks and ring giants, the tepui and the switch that
 * removes it, and the import slot placed in open sea when a Request is passed to the constructor.
 */
package fun.zalvelio.continents.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fun.zalvelio.continents.core.ContinentGenerator.Island;
import fun.zalvelio.continents.core.ContinentGenerator.IslandType;
import fun.zalvelio.continents.core.ContinentParams.P;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ContinentGeneratorTest {

    private static final ContinentGenerator GEN = new ContinentGenerator(42, ContinentParams.DEFAULTS);

    @Test
    void worldHasContinentsASpawnIslandAndClimates() {
        assertTrue(GEN.continents().size() >= 3, "continents " + GEN.continents().size());
        Island spawn = GEN.spawnIsland();
        assertNotNull(spawn);
        // The spawn island's centre lies at the origin to within 1e-9, and the origin samples as
        // island land.
        assertEquals(0, Math.hypot(spawn.x(), spawn.z()), 1e-9);
        assertTrue(GEN.sample(0, 0).zone().isIslandLand());

        int winter = GEN.winterContinent(), desert = GEN.desertContinent();
        assertTrue(winter >= 0 && desert >= 0 && winter != desert);
        assertTrue(GEN.continents().get(winter).winter() && GEN.continents().get(desert).desert());
        // Both climates are 0 at the origin. Winter is exactly 1.0 at its continent's centre,
        // where the coast distance is below -50, which is inland.
        assertTrue(GEN.winter(0, 0) == 0 && GEN.desert(0, 0) == 0, "climate reaches the spawn island");
        ContinentGenerator.Continent w = GEN.continents().get(winter);
        assertEquals(1.0, GEN.winter(w.x(), w.z()));
        assertTrue(GEN.winterCoastDistance(w.x(), w.z()) < -50);

        // SelfTest's grid: continentalness above -0.11 is continent land
        int land = 0, agree = 0;
        // Samples 625 points on a 25 by 25 grid spaced 1000 blocks apart and offset by 37 and -11.
        // More than 25 of them must be continent land, and at least 600 must agree with the raw
        // continentalness threshold.
        for (int i = -12; i <= 12; i++) {
            for (int j = -12; j <= 12; j++) {
                int x = i * 1000 + 37, z = j * 1000 - 11;
                boolean ours = GEN.sample(x, z).zone().isContinentLand();
                land += ours ? 1 : 0;
                // Because > binds tighter than ==, this compares ours with the boolean raw >
                // -0.11.
                agree += ours == GEN.rawContinents(x, z) > -0.11 ? 1 : 0;
            }
        }
        assertTrue(land > 25, "land points " + land);
        assertTrue(agree >= 600, "agree " + agree);
    }

    @Test
    void sameSeedGivesTheSameWorld() {
        ContinentGenerator again = new ContinentGenerator(42, ContinentParams.DEFAULTS);
        ContinentGenerator other = new ContinentGenerator(43, ContinentParams.DEFAULTS);
        int differ = 0;
        for (int i = -12; i <= 12; i++) {
            for (int j = -12; j <= 12; j++) {
                // The half-block x values make the check cover non-integer positions as well. A
                // second generator with seed 42 must reproduce the raw noise and the sample
                // records exactly, while seed 43 must differ at more than 100 of the 625 points.
                double x = i * 1000 + 37.5, z = j * 1000 - 11;
                assertEquals(GEN.rawContinents(x, z), again.rawContinents(x, z));
                assertEquals(GEN.rawIslands(x, z), again.rawIslands(x, z));
                assertEquals(GEN.sample(x, z), again.sample(x, z));
                differ += GEN.rawContinents(x, z) != other.rawContinents(x, z) ? 1 : 0;
            }
        }
        assertTrue(differ > 100, "another seed gives another world");
    }

    @Test
    void stormIslandBandsRunOutward() {
        StormIsland s = GEN.storm();
        assertNotNull(s);
        assertTrue(Math.hypot(s.x(), s.z()) >= ContinentParams.DEFAULTS.get(P.STORM_SPAWN_DISTANCE));
        for (Island i : GEN.islandsInArea(s.x() - 3500, s.z() - 3500, s.x() + 3500, s.z() + 3500)) {
            if (i.type() != IslandType.STORM) {
                // The distance between the two centres, minus the other island's radius and the
                // storm island's land radius, must exceed ringOuter, so no other island reaches
                // into the storm's bands.
                assertTrue(Math.hypot(i.x() - s.x(), i.z() - s.z()) - i.radius() - s.landRadius() > s.ringOuter());
            }
        }
        StringBuilder ray = new StringBuilder();
        StormIsland.Band last = null;
        // Steps east from the storm centre in 5-block steps and records each band change. The
        // expected string is LAND, REEF, RING, APPROACH, OUTSIDE, each appearing once and in that
        // order.
        for (int dx = 0; dx < s.landRadius() + s.reach() + 200; dx += 5) {
            StormIsland.Band band = s.band(GEN.stormDistance(s.x() + dx, s.z()));
            if (band != last) ray.append(band).append(' ');
            last = band;
        }
        assertEquals("LAND REEF RING APPROACH OUTSIDE ", ray.toString());
        // Rain at half of reefOuter must be lower than rain midway between reefOuter and
        // ringOuter.
        assertTrue(s.rain(s.reefOuter() / 2) < s.rain((s.reefOuter() + s.ringOuter()) / 2));

        // a reef patch over a flat seabed at y 40: rocks break the surface, lie flush, cover > 1/25
        int x0 = (int) (s.x() + s.landRadius() + s.reefOuter() / 2) - 64, z0 = (int) s.z() - 64;
        List<StormIsland.Rock> rocks = s.rocks(x0, z0, x0 + 127, z0 + 127, GEN::stormDistance);
        int columns = 0, above = 0, flush = 0;
        for (int x = x0; x < x0 + 128; x++) {
            for (int z = z0; z < z0 + 128; z++) {
                // A column counts as rock when columnTop does not return Integer.MIN_VALUE. It is
                // above the surface when the top exceeds 62 and flush when the top equals 62. Rock
                // columns must number more than 655 of the 16384, which is one twenty-fifth.
                int top = s.columnTop(rocks, x, z, 40, 62, null);
                columns += top != Integer.MIN_VALUE ? 1 : 0;
                above += top > 62 ? 1 : 0;
                flush += top == 62 ? 1 : 0;
            }
        }
        assertTrue(columns > 128 * 128 / 25 && above > 0 && flush > 0, columns + " " + above + " " + flush);

        // the tallest ring giant reaches 62 + peak at its centre
        double r = s.landRadius() + s.ringOuter() + 100;
        StormIsland.Rock giant = null;
        // Scans a square reaching 100 blocks past the ring's outer edge on every side, and keeps
        // the giant with the highest peak.
        for (StormIsland.Rock g : s.giants(s.x() - r, s.z() - r, s.x() + r, s.z() + r, GEN::stormDistance)) {
            if (giant == null || g.peak() > giant.peak()) giant = g;
        }
        assertNotNull(giant);
        int gx = (int) Math.floor(giant.x()), gz = (int) Math.floor(giant.z());
        // A giants query over just the 16 by 16 area starting at the giant's floored centre must
        // still find it. columnTop there must be exactly 62 plus its peak, even with the seabed at
        // 20.
        List<StormIsland.Rock> near = s.giants(gx, gz, gx + 15, gz + 15, GEN::stormDistance);
        assertEquals(62 + giant.peak(), s.columnTop(near, gx, gz, 20, 62, null));
    }

    @Test
    void tepuiStandsOnItsIslandWithAWallAndATop() {
        Tepui t = GEN.tepui();
        assertNotNull(t);
        int island = 0, jungle = 0;
        // Samples a 24-block grid across the square around the tepui's island. Every island-land
        // sample must have jungle exactly 1, and there must be more than 20 such samples. Jungle
        // is 0 at 400 blocks past the island radius.
        for (double dx = -t.islandRadius(); dx <= t.islandRadius(); dx += 24) {
            for (double dz = -t.islandRadius(); dz <= t.islandRadius(); dz += 24) {
                if (GEN.sample(t.x() + dx, t.z() + dz).zone().isIslandLand()) {
                    island++;
                    jungle += t.jungle(t.x() + dx, t.z() + dz) == 1 ? 1 : 0;
                }
            }
        }
        assertTrue(island > 20 && jungle == island, island + " " + jungle);
        assertEquals(0, t.jungle(t.x() + t.islandRadius() + 400, t.z()));

        // as SelfTest builds it: the wall on the row through the centre stands on the island,
        // the top inside it is high above the sea
        double wallX = t.x() + t.wallRadius(t.x() + t.mesaRadius(), t.z());
        assertTrue(wallX - t.x() > 0.5 * t.mesaRadius() && wallX - t.x() < t.islandRadius());
        assertTrue(GEN.sample(wallX + 5, t.z()).zone().isIslandLand());
        assertTrue(t.top(wallX - 12, t.z()) > 40, "top " + t.top(wallX - 12, t.z()));

        // The same defaults with TEPUI set to 0.0 give a generator with no tepui and no TEPUI
        // island anywhere in a query 2e9 blocks wide.
        Map<P, Double> off = new EnumMap<>(P.class);
        for (P p : P.values()) off.put(p, ContinentParams.DEFAULTS.get(p));
        off.put(P.TEPUI, 0.0);
        ContinentGenerator none = new ContinentGenerator(42, ContinentParams.of(off));
        assertNull(none.tepui());
        assertTrue(none.islandsInArea(-1e9, -1e9, 1e9, 1e9).stream().noneMatch(i -> i.type() == IslandType.TEPUI));
    }

    @Test
    void importSlotIsOpenSeaWithATemperateCoast() {
        ContinentGenerator gen = new ContinentGenerator(42, ContinentParams.DEFAULTS, new ImportSlot.Request(512, 256, 64));
        ImportSlot slot = gen.importSlot();
        assertNotNull(slot);
        // The slot's corner sits on 16-block boundaries. Every 32nd block inside the slot must be
        // non-land with raw island noise below -0.11.
        assertTrue(slot.minX() % 16 == 0 && slot.minZ() % 16 == 0 && slot.width() == 512);
        for (int x = slot.minX(); x < slot.maxX(); x += 32) {
            for (int z = slot.minZ(); z < slot.maxZ(); z += 32) {
                assertTrue(!gen.sample(x, z).zone().isLand() && gen.rawIslands(x, z) < -0.11);
            }
        }
        // importClimate is 1.0 at the slot's centre and 0.0 at the origin. GEN, built without a
        // Request, has no import slot.
        assertEquals(1.0, gen.importClimate(slot.centerX(), slot.centerZ()));
        assertEquals(0.0, gen.importClimate(0, 0));
        assertNull(GEN.importSlot());
    }
}

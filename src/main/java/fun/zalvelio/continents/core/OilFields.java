/*
 * Decides how much oil lies under each chunk, deterministically from the generator seed and the
 * settings. amount looks at the 3x3 block of 16-chunk cells around the chunk. Each cell hashes one
 * candidate field: its centre, radius and chance draw. place classifies the field's centre chunk
 * using the generator sample and the sea names. nearSpawn and a final check on the chunk itself
 * keep oil off the continents and away from the spawn island.
 */
package fun.zalvelio.continents.core;

import fun.zalvelio.continents.core.names.WorldNames;
import fun.zalvelio.continents.core.noise.Hash;

import javax.annotation.Nullable;

/**
 * Oil under the sea: round fields of 2 to 5 chunks radius in the ocean at the world's edge, in the
 * seas and around the islands, richest at the centre and about 40 % at the rim. No oil on the
 * continents or around the spawn island. Each cell of 16x16 chunks may hold one field, whose kind
 * of place is the place at its centre; the chances and amounts come from {@link Settings}.
 */
public final class OilFields {

    public enum Place { CONTINENT, SEA, OCEAN, ISLAND }

    /** The oil.* config values: on/off, the share of field cells per place (0..1) and the centre amounts in mB. */
    public record Settings(boolean enabled, double oceanChance, double seaChance, double islandChance,
                           int oceanAmount, int seaAmount, int islandAmount) {
        public static final Settings DEFAULTS = new Settings(true, 0.5, 0.3, 0.15, 9_000_000, 6_000_000, 4_000_000);
    }

    private static final long SALT = 0x011F;
    private static final int CELL = 16;
    /** Blocks off an island's coast that still count as the island. */
    private static final double ISLAND_REACH = 160;

    private final ContinentGenerator gen;
    private final WorldNames names;
    private final @Nullable ContinentGenerator.Island spawn;

    public OilFields(ContinentGenerator gen, WorldNames names) {
        this.gen = gen;
        this.names = names;
        this.spawn = gen.spawnIsland();
    }

    /** The kind of place a chunk lies in, judged at its centre. */
    public Place place(int chunkX, int chunkZ) {
        // Centre block of the chunk; for example, chunk 2 gives block 40.
        double x = chunkX * 16 + 8, z = chunkZ * 16 + 8;
        ContinentGenerator.Sample s = gen.sample(x, z);
        if (s.zone().isContinentLand()) return Place.CONTINENT;
        // The island test comes before the sea lookup, so island surroundings inside a named ocean
        // still count as ISLAND.
        if (s.island() != null && s.islandDistance() < ISLAND_REACH) return Place.ISLAND;
        WorldNames.Sea sea = names.seaAt(x, z);
        // A point with no named sea counts as SEA.
        return sea != null && sea.ocean() ? Place.OCEAN : Place.SEA;
    }

    /** The oil in a chunk in mB, 0 for none. */
    public int amount(int chunkX, int chunkZ, Settings st) {
        if (!st.enabled()) return 0;
        // floorDiv keeps negative chunks in the right cell: chunk -1 falls in cell -1, not 0.
        int ci = Math.floorDiv(chunkX, CELL), cj = Math.floorDiv(chunkZ, CELL);
        double best = 0;
        // A field centre can sit anywhere in its cell and its radius is at most 5 chunks, well
        // under CELL. Only the eight neighbouring cells can therefore reach this chunk.
        for (int a = ci - 1; a <= ci + 1; a++) {
            for (int b = cj - 1; b <= cj + 1; b++) {
                long h = Hash.hash(gen.seed(), SALT, a, b);
                // fx and fz are in chunk units, and r lies between 2 and 5 chunks.
                double fx = (a + Hash.unit(h, 0)) * CELL, fz = (b + Hash.unit(h, 1)) * CELL, r = 2 + 3 * Hash.unit(h, 2);
                double d = Math.hypot(chunkX + 0.5 - fx, chunkZ + 0.5 - fz);
                if (d > r) continue;
                int fcx = (int) Math.floor(fx), fcz = (int) Math.floor(fz);
                Place p = place(fcx, fcz);
                // The field takes the place of the chunk holding its centre, so one field has a
                // single kind, chance and amount.
                if (p == Place.CONTINENT || nearSpawn(fcx, fcz)) continue;
                double chance = p == Place.OCEAN ? st.oceanChance() : p == Place.SEA ? st.seaChance() : st.islandChance();
                if (Hash.unit(h, 3) >= chance) continue;
                int amount = p == Place.OCEAN ? st.oceanAmount() : p == Place.SEA ? st.seaAmount() : st.islandAmount();
                // Amount falls linearly from full at the centre to 40 % at the rim, where d equals
                // r. For example, an ocean field of 9,000,000 gives 6,300,000 at half radius.
                // Overlapping fields take the maximum, not the sum.
                best = Math.max(best, amount * (1 - 0.6 * d / r));
            }
        }
        // The chunk itself is checked too, so a field centred at sea is cut off where it reaches
        // continent land or the spawn area.
        if (best <= 0 || place(chunkX, chunkZ) == Place.CONTINENT || nearSpawn(chunkX, chunkZ)) return 0;
        return (int) Math.round(best);
    }

    private boolean nearSpawn(int chunkX, int chunkZ) {
        // The exclusion radius is 1.3 times the island radius plus 160 blocks, measured to the
        // chunk centre; a 160-block spawn island excludes 368 blocks.
        return spawn != null && Math.hypot(chunkX * 16 + 8 - spawn.x(), chunkZ * 16 + 8 - spawn.z())
                < 1.3 * spawn.radius() + ISLAND_REACH;
    }
}

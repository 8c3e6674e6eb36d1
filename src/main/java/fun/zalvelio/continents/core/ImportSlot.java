package fun.zalvelio.continents.core;

/**
 * The reserved slot for an imported map: a grid-aligned rectangle in world
 * blocks, sized to the import.
 *
 * @param minX              world-blocks
 * @param minZ              world-blocks
 * @param width             width in blocks
 * @param depth             depth in blocks
 * @param clearance         clearance kept around the slot, blocks
 * @param continentDistance continent distance of the slot, blocks
 */
public record ImportSlot(int minX, int minZ, int width, int depth,
        double clearance, double continentDistance) {

    /**
     * What the import asks for: its size (positive multiples of 16) and the
     * clearance (non-negative) to keep around it.
     */
    public record Request(int width, int depth, double clearance) {
        public Request {
            // Multiples of 16 let the slot span whole 16-block chunks, the unit containsChunk
            // tests.
            if (width <= 0 || depth <= 0 || width % 16 != 0 || depth % 16 != 0) {
                throw new IllegalArgumentException(
                        "import size must be positive multiples of 16: " + width + " x " + depth);
            }
            // Written as a negated comparison so that NaN is rejected along with negative values.
            if (!(clearance >= 0)) {
                throw new IllegalArgumentException(
                        "import clearance must be >= 0: " + clearance);
            }
        }
    }

    /**
     * Exclusive bound: the slot covers minX up to maxX - 1.
     */
    public int maxX() { return minX + width; }

    public int maxZ() { return minZ + depth; }

    public double centerX() { return minX + (width / 2.0); }

    public double centerZ() { return minZ + (depth / 2.0); }

    /** Distance from a point to the rectangle: Euclidean outside, negative (depth to the nearest edge) inside. */
    public double distance(double x, double z) {
        double dx = Math.max(minX - x, x - maxX());
        double dz = Math.max(minZ - z, z - maxZ());
        // Inside on both axes, the larger negative value is the shallower depth. Example: slot
        // 0..32, point (4, 10) gives dx -4, dz -10, so the result is -4.
        if (dx <= 0 && dz <= 0) return Math.max(dx, dz);
        double ox = Math.max(dx, 0), oz = Math.max(dz, 0);
        return Math.sqrt(ox * ox + oz * oz);
    }

    /** Does this chunk's origin block lie inside the slot? */
    public boolean containsChunk(int chunkX, int chunkZ) {
        // The shift is arithmetic, so negative chunks map correctly: chunk -1 starts at block -16.
        int bx = chunkX << 4, bz = chunkZ << 4;
        return bx >= minX && bx < maxX() && bz >= minZ && bz < maxZ();
    }

}

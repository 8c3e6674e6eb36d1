/*
 * Holds the tepui's fixed centre, radii and height, and answers shape queries from them. The
 * constructor draws two phases from the seed, which give the mesa wall a wobble of 3rd and 5th
 * angular harmonics. top adds gentle noise to the height, and jungle gives a weight that fades
 * with distance from the island.
 */
package fun.zalvelio.continents.core;

import fun.zalvelio.continents.core.noise.Hash;

/** The tepui: a round island carrying a sheer-walled table mountain, covered in jungle. */
public final class Tepui {

    private static final long SALT = 0x7E91;

    private final long seed;
    private final double x, z, islandRadius, mesaRadius, height;
    // Wobble of the wall: 3rd and 5th harmonics.
    private final double a3, b3, a5, b5;

    Tepui(long seed, double x, double z, double islandRadius, double mesaRadius, double height) {
        this.seed = seed;
        this.x = x;
        this.z = z;
        this.islandRadius = islandRadius;
        this.mesaRadius = mesaRadius;
        this.height = height;
        // Cell (0, 0) under this salt gives one fixed wobble per seed.
        long h = Hash.hash(seed, SALT, 0, 0);
        double p3 = 2 * Math.PI * Hash.unit(h, 0), p5 = 2 * Math.PI * Hash.unit(h, 1);
        a3 = 0.08 * StrictMath.cos(p3);
        b3 = 0.08 * StrictMath.sin(p3);
        a5 = 0.05 * StrictMath.cos(p5);
        b5 = 0.05 * StrictMath.sin(p5);
    }

    public double x() { return x; }

    public double z() { return z; }

    public double islandRadius() { return islandRadius; }

    public double mesaRadius() { return mesaRadius; }

    /** Height of the top above sea level 63. */
    public double height() { return height; }

    /** Distance of the wall from the centre in the direction of (px, pz). */
    public double wallRadius(double px, double pz) {
        double dx = px - x, dz = pz - z, dist = Math.sqrt(dx * dx + dz * dz);
        // At the exact centre the direction falls back to angle 0.
        double c1 = dist > 0 ? dx / dist : 1, s1 = dist > 0 ? dz / dist : 0;
        // Higher multiples of the angle come from repeated complex multiplication, so cn and sn
        // are cos(nθ) and sin(nθ) without further trig calls.
        double c2 = c1 * c1 - s1 * s1, s2 = 2 * s1 * c1;
        double c3 = c2 * c1 - s2 * s1, s3 = s2 * c1 + c2 * s1;
        double c5 = c3 * c2 - s3 * s2, s5 = s3 * c2 + c3 * s2;
        // The wobble is at most 0.08 + 0.05 of the mesa radius, so the wall stays within
        // 0.87..1.13 × mesaRadius.
        return mesaRadius * (1 + a3 * c3 + b3 * s3 + a5 * c5 + b5 * s5);
    }

    /** Top surface above sea level 63, gently rolling. */
    public double top(double px, double pz) {
        // The noise has a 48-block feature scale and is weighted by 3 blocks.
        return height + 3 * ContinentGenerator.noise(seed, SALT + 1, px / 48, pz / 48);
    }

    /** Jungle weight 0..1: full over the island, fading out over the sea around it. */
    public double jungle(double px, double pz) {
        double d = Math.hypot(px - x, pz - z) - islandRadius - 30;
        // Full weight out to 30 blocks beyond the island radius, zero from 180 blocks; 105 blocks
        // beyond the radius gives 1 - smooth(0.5) = 0.5.
        return d <= 0 ? 1 : 1 - Weather.smooth(d / 150);
    }
}

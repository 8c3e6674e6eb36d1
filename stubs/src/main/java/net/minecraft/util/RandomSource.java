// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.util;

import java.util.Random;

/** A source of random numbers. */
public interface RandomSource {
    static RandomSource create() { return create(System.nanoTime()); }

    static RandomSource create(long seed) {
        Random r = new Random(seed);
        return new RandomSource() {
            @Override public int nextInt(int bound) { return r.nextInt(bound); }
            @Override public float nextFloat() { return r.nextFloat(); }
            @Override public double nextDouble() { return r.nextDouble(); }
            @Override public boolean nextBoolean() { return r.nextBoolean(); }
            @Override public double nextGaussian() { return r.nextGaussian(); }
            @Override public long nextLong() { return r.nextLong(); }
            @Override public int nextInt() { return r.nextInt(); }
        };
    }

    int nextInt(int bound);
    float nextFloat();
    double nextDouble();
    boolean nextBoolean();
    double nextGaussian();

    long nextLong();

    /** A number from min (inclusive) to max (exclusive). */
    default int nextInt(int min, int max) { return min + nextInt(max - min); }

    int nextInt();
}

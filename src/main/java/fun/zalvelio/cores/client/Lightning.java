/*
 * Draws a seeded, jagged bolt between two points, plus offshoot branches, as chains of thread
 * segments. strike builds the main path with path and draws it three times, from a wide faint glow
 * to a thin bright core. It then grows each branch from a point in the bolt's middle and draws the
 * branch twice. All randomness comes from one RandomSource made from seed and is consumed in a
 * fixed order, so the same seed and endpoints give the same shape on every call.
 */
package fun.zalvelio.cores.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/** Forked branching lightning: a jagged 3D bolt plus thinner offshoot branches. */
final class Lightning {
    private static final int LEVELS = 5;
    /**
     * 2^5 + 1 = 33 points: halving a 32-step span five times reaches every index, which gives each
     * path 32 segments.
     */
    private static final int POINTS = (1 << LEVELS) + 1;

    private Lightning() {}

    static void strike(VertexConsumer vc, PoseStack.Pose pose, float x0, float y0, float z0, float x1, float y1, float z1,
            float thickness, float intensity, int glow, int core, long seed, int branches) {
        // Near-zero intensity returns before any generator is created or anything is drawn.
        if (intensity <= 0.004f) return;
        RandomSource rng = RandomSource.create(seed);
        float[] main = path(rng, x0, y0, z0, x1, y1, z1, 0.20f);
        // With thickness 1 the three passes are 7, 2.6 and 1 wide, at 16%, 48% and 100% of the
        // intensity.
        draw(vc, pose, main, thickness * 7.0f, Fx.argb(intensity * 0.16f, glow));
        draw(vc, pose, main, thickness * 2.6f, Fx.argb(intensity * 0.48f, glow));
        draw(vc, pose, main, thickness, Fx.argb(intensity, core));
        // Branches start from the middle part of the bolt.
        float length = Mth.sqrt((x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0) + (z1 - z0) * (z1 - z0));
        for (int i = 0; i < branches; i++) {
            // Picks an index from 4 to 26 of 0..32, so point attach + 1 always exists and branches
            // never start near the ends.
            int attach = 4 + rng.nextInt(23);
            float ax = main[attach * 3];
            float ay = main[attach * 3 + 1];
            float az = main[attach * 3 + 2];
            float dx = main[attach * 3 + 3] - ax;
            float dy = main[attach * 3 + 4] - ay;
            float dz = main[attach * 3 + 5] - az;
            // The small bias keeps the division finite when two neighbouring points coincide.
            float d = Mth.sqrt(dx * dx + dy * dy + dz * dz) + 0.0001f;
            float reach = length * (0.16f + 0.20f * rng.nextFloat());
            // Each branch leaves at a different angle around the bolt.
            float around = rng.nextFloat() * (float) (Math.PI * 2);
            float side = 0.80f;
            // The tip lies 0.55 of reach along the local bolt direction, 0.80 sideways on a circle
            // in x-z, and up to ±0.25 vertically. Reach is 16% to 36% of the bolt length, so 3.2
            // to 7.2 for a bolt of length 20.
            float bx = ax + (dx / d * 0.55f + Mth.cos(around) * side) * reach;
            float by = ay + (dy / d * 0.55f + (rng.nextFloat() - 0.5f) * 0.5f) * reach;
            float bz = az + (dz / d * 0.55f + Mth.sin(around) * side) * reach;
            float[] branch = path(rng, ax, ay, az, bx, by, bz, 0.24f);
            float branchIntensity = intensity * (0.45f + 0.30f * rng.nextFloat());
            draw(vc, pose, branch, thickness * 1.6f, Fx.argb(branchIntensity * 0.40f, glow));
            draw(vc, pose, branch, thickness * 0.55f, Fx.argb(branchIntensity, core));
        }
    }

    private static float[] path(RandomSource rng, float x0, float y0, float z0, float x1, float y1, float z1, float jitter) {
        float[] p = new float[POINTS * 3];
        p[0] = x0;
        p[1] = y0;
        p[2] = z0;
        p[(POINTS - 1) * 3] = x1;
        p[(POINTS - 1) * 3 + 1] = y1;
        p[(POINTS - 1) * 3 + 2] = z1;
        // Midpoint displacement: step goes 32, 16, 8, 4, 2, and each pass fills the midpoints
        // between points set by the pass before. Each midpoint moves by up to ±jitter/2 of its
        // span's length, and by half that in y, so the bolt wanders more sideways than vertically.
        for (int step = POINTS - 1; step > 1; step >>= 1) {
            for (int i = 0; i + step < POINTS; i += step) {
                int a = i * 3;
                int b = (i + step) * 3;
                int m = (i + step / 2) * 3;
                float dx = p[b] - p[a];
                float dy = p[b + 1] - p[a + 1];
                float dz = p[b + 2] - p[a + 2];
                float len = Mth.sqrt(dx * dx + dy * dy + dz * dz) * jitter;
                p[m] = (p[a] + p[b]) * 0.5f + (rng.nextFloat() - 0.5f) * len;
                p[m + 1] = (p[a + 1] + p[b + 1]) * 0.5f + (rng.nextFloat() - 0.5f) * len * 0.5f;
                p[m + 2] = (p[a + 2] + p[b + 2]) * 0.5f + (rng.nextFloat() - 0.5f) * len;
            }
        }
        return p;
    }

    private static void draw(VertexConsumer vc, PoseStack.Pose pose, float[] p, float half, int color) {
        // One colour for the whole thread; each of the 32 segments is drawn by its own call.
        Fx.Gradient c = t -> color;
        for (int i = 0; i + 1 < POINTS; i++) {
            int a = i * 3;
            int b = a + 3;
            Fx.thread(vc, pose, p[a], p[a + 1], p[a + 2], p[b], p[b + 1], p[b + 2], half, 0.0f, 0.0f, 1, c);
        }
    }
}

/*
 * Gives the position of each of the 27 cells, or of any point inside one, at progress p and age
 * after the burst. point places a cell on a 3x3x3 grid, applies the three layer quarter turns in
 * order, scales by spacing, and adds a fly-in offset while the cell builds. frame then spins,
 * tilts and lifts the result. The alpha and timing helpers share these progress windows, so the
 * renderer and the particle code agree.
 */
package fun.zalvelio.cores.client;

/**
 * The single blueprint that decides where MATRIX's twenty-seven unit cells are. Every renderer
 * asks here for the same position at the same moment in the timeline.
 */
public final class MatrixShape {
    public static final int CELLS = 27;

    public record Point(float x, float y, float z) {}

    private MatrixShape() {}

    private static float smooth(float x) {
        return PulsarSequence.smooth(x);
    }

    public static float alpha(float p) {
        return smooth((p - 0.015f) / 0.10f) * (1.0f - smooth((p - 0.82f) / 0.17f));
    }

    public static float cellAlpha(int cell, float p) {
        // Cells start 0.005 of progress apart in index order, so cell 26 starts at 0.155 rather
        // than 0.025.
        return alpha(p) * smooth((p - 0.025f - cell * 0.005f) / 0.08f);
    }

    public static float centre(float p) {
        return 1.4f + 6.6f * smooth((p - 0.04f) / 0.25f);
    }

    public static float release(float age) {
        return smooth(age / 45.0f);
    }

    public static float spacing(float age) {
        return 1.25f + 2.20f * release(age);
    }

    public static float half(float age) {
        // When release is 0, cells are 0.9 wide on centres 1.25 apart, which leaves gaps of 0.35.
        return 0.45f + 0.13f * release(age);
    }

    /** Quarter turn of the given layer as it rotates into place. */
    public static float turn(int layer, float p) {
        return 1.5707964f * smooth((p - (0.32f + layer * 0.08f)) / 0.07f);
    }

    /**
     * Rotates in place in the plane of the other two axes and returns the same array; for axis 1
     * this turns the (z, x) pair.
     */
    private static float[] rotate(float[] q, int axis, float angle) {
        int a = (axis + 1) % 3;
        int b = (axis + 2) % 3;
        float c = (float) Math.cos(angle);
        float s = (float) Math.sin(angle);
        float x = q[a];
        float y = q[b];
        q[a] = x * c - y * s;
        q[b] = x * s + y * c;
        return q;
    }

    private static float[] indexed(int cell, float u, float v, float w, float p, float age) {
        float[] grid = {cell % 3 - 1, cell / 3 % 3 - 1, cell / 9 - 1};
        float[] local = {u * half(age), v * half(age), w * half(age)};
        int[] axes = {1, 0, 2};
        int[] slices = {1, -1, 0};
        for (int layer = 0; layer < 3; layer++) {
            int axis = axes[layer];
            // Membership is tested on the grid after earlier turns, so a cell moved by one layer
            // is judged at its new place. Rounding absorbs the non-integer values that cos and sin
            // leave.
            if (Math.round(grid[axis]) == slices[layer]) {
                rotate(grid, axis, turn(layer, p));
                rotate(local, axis, turn(layer, p));
            }
        }
        // Cells fly in along one axis until they are built.
        float build = smooth((p - 0.025f - cell * 0.005f) / 0.16f);
        float space = spacing(age);
        float[] q = {grid[0] * space + local[0], grid[1] * space + local[1],
                grid[2] * space + local[2]};
        int rail = cell % 3;
        // The fly-in offset runs along axis cell % 3, positive for even cells, and is 7 to 10
        // units long. For example, cell 5 starts 8 units along -z.
        q[rail] += (cell % 2 == 0 ? 1 : -1) * (7 + cell % 4) * (1.0f - build);
        return q;
    }

    public static Point frame(float x, float y, float z, float p, float age) {
        float[] q = {x, y, z};
        // After the burst the lattice keeps spinning about Y at 0.013 radians per age unit.
        rotate(q, 1, 0.60f * smooth((p - 0.02f) / 0.30f) + Math.max(0.0f, age) * 0.013f);
        rotate(q, 0, 0.18f * smooth((p - 0.18f) / 0.25f));
        return new Point(q[0], centre(p) + q[1], q[2]);
    }

    public static Point point(int cell, float u, float v, float w, float p, float age) {
        float[] q = indexed(cell, u, v, w, p, age);
        return frame(q[0], q[1], q[2], p, age);
    }
}

/*
 * Draws one frame of the Matrix activation from the shared positions in MatrixShape. It draws a
 * shaded and glowing ground square, 27 textured cubes sorted back to front, a circuit pass over
 * the same cubes, glowing edges, two enclosing frames, expanding fronts and halos. Each cell's
 * corners are computed once into CORNERS and reused by every cube and edge pass, and the sort
 * reuses ORDER and DEPTH, so these static arrays are scratch state that every call overwrites.
 * Progress p drives building, turning and fading, while age drives the expansion and the effects
 * gated on age >= 0.
 */
package fun.zalvelio.cores.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import fun.zalvelio.cores.ZalveLioCores;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Renders the Matrix activation: a 3x3x3 lattice of cells with glowing edges, enclosing frames,
 * shock fronts and halos.
 */
final class MatrixFx {
    /** Corner indices of each cube face, as quads. */
    private static final int[][] FACES = {
            {0, 1, 3, 2}, {4, 6, 7, 5}, {0, 4, 5, 1},
            {2, 3, 7, 6}, {0, 2, 6, 4}, {1, 5, 7, 3}
    };
    private static final ResourceLocation CELL = ZalveLioCores.id(
            "textures/effect/matrix_cell.png");
    private static final ResourceLocation CIRCUIT = ZalveLioCores.id(
            "textures/effect/matrix_cell_lines.png");
    private static final ResourceLocation GROUND = ZalveLioCores.id(
            "textures/effect/matrix_ground.png");
    private static final ResourceLocation HALO = ZalveLioCores.id("textures/effect/halo.png");
    // Palette.
    private static final int GOLD = 0xFFC52D;
    private static final int PALE = 0xFFF3AF;
    private static final int AMBER = 0x5C3A07;
    /**
     * Layer L turns about axis AXES[L] and holds the cells whose index coordinate on that axis
     * equals SLICES[L]. That is the top y layer, then the x = -1 layer, then the middle z layer,
     * the same choice MatrixShape makes.
     */
    private static final int[] AXES = {1, 0, 2};
    private static final int[] SLICES = {1, -1, 0};
    private static final MatrixShape.Point[][] CORNERS = new MatrixShape.Point[MatrixShape.CELLS][8];
    private static final Integer[] ORDER = new Integer[MatrixShape.CELLS];
    private static final float[] DEPTH = new float[MatrixShape.CELLS];

    private MatrixFx() {}

    static void render(CoreFx.Frame info, PoseStack stack, MultiBufferSource buffers) {
        float p = info.p();
        float age = info.sinceBurst();
        float s = info.s();
        float a = MatrixShape.alpha(p);
        if (a <= 0.0f) return;
        PoseStack.Pose pose = stack.last();
        // How strongly each turning layer is lit, and a flash when a layer locks into place.
        float[] plane = new float[3];
        float boot = 0.0f;
        for (int layer = 0; layer < 3; layer++) {
            float begin = 0.32f + layer * 0.08f;
            // Each layer turns during [begin, begin + 0.07]. The sine rises from 0 to 1 at the
            // middle of that window and falls back to 0, so layer 1 peaks at p = 0.435.
            plane[layer] = Mth.sin(Mth.PI * Fx.clamp01((p - begin) / 0.07f));
            float alignment = Fx.in(p, begin + 0.065f, 0.008f) * Fx.out(p, begin + 0.075f, 0.03f);
            boot = Math.max(boot, alignment);
        }
        for (int i = 0; i < MatrixShape.CELLS; i++) {
            for (int k = 0; k < 8; k++) {
                // Bits 0, 1 and 2 of k pick the -1 or +1 side in x, y and z, so corners that
                // differ in one bit are the ends of one edge.
                CORNERS[i][k] = MatrixShape.point(i, (k & 1) == 0 ? -1f : 1f,
                        (k & 2) == 0 ? -1f : 1f, (k & 4) == 0 ? -1f : 1f, p, age);
            }
        }
        float ground = a * Fx.in(p, 0.04f, 0.20f);
        float feed = Math.max(boot, age >= 0.0f ? Fx.out(age, 4.0f, 30.0f) : 0.0f);
        VertexConsumer vc = buffers.getBuffer(FxRenderTypes.SHADE);
        // The small height offsets stack the dark shade and then the glowing ground texture just
        // above info.ground().
        square(vc, pose, 8.4f * s, info.ground() + 0.03f, Fx.argb(ground * 0.60f, 0x120C02));
        vc = buffers.getBuffer(FxRenderTypes.glow(GROUND));
        Fx.flat(vc, pose, 8.0f * s, info.ground() + 0.045f, 0.0f,
                Fx.argb(ground * (0.55f + 0.45f * feed), GOLD));
        // Cells are drawn back to front, sorted by distance from the camera.
        Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        // Camera position in the same frame as the cell points, which are offsets from the block's
        // centre.
        float originX = (float) (camera.x - info.run().pos.getX() - 0.5);
        float originY = (float) (camera.y - info.run().pos.getY() - 0.5);
        float originZ = (float) (camera.z - info.run().pos.getZ() - 0.5);
        for (int i = 0; i < MatrixShape.CELLS; i++) {
            MatrixShape.Point c = MatrixShape.point(i, 0.0f, 0.0f, 0.0f, p, age);
            float dx = c.x() * s - originX;
            float dy = c.y() * s - originY;
            float dz = c.z() * s - originZ;
            DEPTH[i] = dx * dx + dy * dy + dz * dz;
            ORDER[i] = i;
        }
        // Integer boxes let a comparator sort the indices. Comparing y before x puts the largest
        // squared distance first, so far cells are drawn before near ones.
        Arrays.sort(ORDER, (x, y) -> Float.compare(DEPTH[y], DEPTH[x]));
        vc = buffers.getBuffer(FxRenderTypes.tinted(CELL));
        for (int n = 0; n < MatrixShape.CELLS; n++) {
            int i = ORDER[n];
            // Cell 13 has index coordinates (1,1,1), the centre of the lattice, and gets the pale
            // colour.
            cube(vc, pose, CORNERS[i], s, Fx.argb(MatrixShape.cellAlpha(i, p) * (i == 13 ? 0.90f : 0.82f),
                    i == 13 ? PALE : AMBER));
        }
        vc = buffers.getBuffer(FxRenderTypes.glow(CIRCUIT));
        for (int i = 0; i < MatrixShape.CELLS; i++) {
            float unfold = MatrixShape.cellAlpha(i, p);
            float feedStrength = boost(i, plane);
            cube(vc, pose, CORNERS[i], s,
                    Fx.argb(unfold * (0.75f + 0.25f * feedStrength), i == 13 ? 0xFFFFFF : GOLD));
        }
        // Cell edges.
        vc = buffers.getBuffer(FxRenderTypes.GLOW);
        for (int i = 0; i < MatrixShape.CELLS; i++) {
            float unfold = MatrixShape.cellAlpha(i, p);
            float feedStrength = boost(i, plane);
            int edge = Fx.argb(unfold * (0.55f + 0.45f * feedStrength),
                    i == 13 || feedStrength > 0.50f ? PALE : GOLD);
            for (int k = 0; k < 8; k++) {
                for (int axis = 0; axis < 3; axis++) {
                    // Only corners with this axis bit clear start an edge, so each of the 12 cube
                    // edges is drawn once: corner 0 starts three edges, corner 7 none.
                    if ((k & (1 << axis)) == 0) {
                        segment(vc, pose, CORNERS[i][k], CORNERS[i][k | (1 << axis)], s, 0.045f, edge);
                    }
                }
            }
            // After the burst, links to the neighbouring cells with a travelling spark.
            if (age >= 0.0f) {
                for (int axis = 0; axis < 3; axis++) {
                    int step = axis == 0 ? 1 : axis == 1 ? 3 : 9;
                    // A cell whose coordinate on this axis is already 2 has no neighbour at i +
                    // step and is skipped. That leaves 18 links per axis, 54 in all.
                    if ((i / step) % 3 == 2) continue;
                    MatrixShape.Point q = MatrixShape.point(i, 0.0f, 0.0f, 0.0f, p, age);
                    MatrixShape.Point r = MatrixShape.point(i + step, 0.0f, 0.0f, 0.0f, p, age);
                    segment(vc, pose, q, r, s, 0.030f, Fx.argb(unfold * MatrixShape.release(age) * 0.45f, GOLD));
                    // The spark's head cycles from q to r every 1 / 0.045, about 22 time units,
                    // and the cell and axis offsets put the sparks out of step. Its tail trails
                    // 0.18 of the link behind the head, and the head is cut short at r.
                    float pulse = (info.t() * 0.045f + i * 0.071f + axis * 0.31f) % 1.0f;
                    segment(vc, pose, lerp(q, r, pulse), lerp(q, r, Math.min(1.0f, pulse + 0.18f)),
                            s, 0.10f, Fx.argb(unfold * MatrixShape.release(age), 0xFFFFFF));
                }
            }
        }
        float hull = Fx.in(p, 0.18f, 0.18f);
        for (int frame = 0; frame < 2; frame++) {
            // Half-sizes start at 2.25 and 2.80 and grow by 3.10 and 4.20 times release.
            float half = (2.25f + frame * 0.55f + MatrixShape.release(age) * (3.10f + frame * 1.10f));
            MatrixShape.Point[] frameCorners = frame(half, p, age);
            for (int k = 0; k < 8; k++) {
                for (int axis = 0; axis < 3; axis++) {
                    if ((k & (1 << axis)) == 0) {
                        segment(vc, pose, frameCorners[k], frameCorners[k | (1 << axis)], s,
                                frame == 0 ? 0.060f : 0.040f,
                                Fx.argb(a * hull * (0.60f + 0.40f * feed), frame == 0 ? GOLD : PALE));
                    }
                }
            }
        }
        float middle = MatrixShape.centre(p) * s;
        for (int wave = 0; wave < 3; wave++) {
            // Wave n starts at age 8n and lasts 35 age units. q runs from 0 to 1 over that time,
            // the radius is 2.5 plus 11 times easeOut(q), and alpha falls linearly to zero.
            float q = (age - wave * 8) / 35.0f;
            if (q < 0.0f || q >= 1.0f) continue;
            // Expanding shock fronts after the burst.
            Fx.shockFront(vc, pose, 4, (2.5f + 11.0f * Fx.easeOut(q)) * s, 0.24f * s, middle,
                    0.785398f, Fx.argb((1.0f - q) * a * 0.75f, 0xFFE782));
        }
        // A short front across each layer once it has finished turning.
        for (int layer = 0; layer < 3; layer++) {
            float begin = 0.32f + layer * 0.08f;
            // Lasts 0.05 of progress right after the layer's turn window ends, for example p 0.39
            // to 0.44 for layer 0.
            float q = (p - (begin + 0.07f)) / 0.05f;
            if (q < 0.0f || q >= 1.0f) continue;
            stack.pushPose();
            // Repeats the lift, tilt and spin that MatrixShape.frame applies to points, so the
            // front moves with the lattice.
            orient(stack, p, age, s);
            // These quarter turns carry the front's height offset onto x or z so the front crosses
            // its slice on that axis. -90° about Z maps +y to +x, and +90° about X maps +y to +z.
            if (AXES[layer] == 0) stack.mulPose(Axis.ZP.rotation(-Mth.HALF_PI));
            if (AXES[layer] == 2) stack.mulPose(Axis.XP.rotation(Mth.HALF_PI));
            Fx.shockFront(vc, stack.last(), 4, (1.9f + 3.5f * Fx.easeOut(q)) * s, 0.10f * s,
                    SLICES[layer] * MatrixShape.spacing(age) * s, 0.785398f,
                    Fx.argb((1.0f - q) * a, PALE));
            stack.popPose();
        }
        float sheet = age >= 0.0f ? MatrixShape.release(age) * Fx.out(p, 0.78f, 0.08f) * a : 0.0f;
        if (sheet > 0.0f) {
            // Just beyond the outer cell faces: outer centres sit at spacing, their faces half
            // further out, plus a margin of 0.60.
            float free = (MatrixShape.spacing(age) + MatrixShape.half(age) + 0.60f) * s;
            // The sheet sweeps up and down through the lattice with amplitude free and a period of
            // 2π / 0.060, about 105 age units.
            float y = middle + Mth.sin(age * 0.060f) * free;
            Fx.shockFront(vc, pose, 4, free * 1.42f, 0.18f * s, y, 0.785398f,
                    Fx.argb(sheet * 0.80f, PALE));
            Fx.ring(vc, pose, 4, 0.0f, free * 1.42f, y, 0.785398f,
                    Fx.argb(sheet * 0.10f, GOLD), Fx.argb(sheet * 0.18f, GOLD));
        }
        vc = buffers.getBuffer(FxRenderTypes.glow(HALO));
        // Same half-size as the outer frame, so each halo sits on one of its eight corners.
        MatrixShape.Point[] dissolving = frame(2.80f + MatrixShape.release(age) * 4.20f, p, age);
        for (MatrixShape.Point c : dissolving) {
            stack.pushPose();
            stack.translate(c.x() * s, c.y() * s, c.z() * s);
            Fx.billboard(stack, vc, (0.35f + 0.25f * feed) * s, 0.0f,
                    Fx.argb(a * hull * (0.60f + 0.40f * feed), PALE));
            stack.popPose();
        }
        stack.pushPose();
        stack.translate(0.0f, middle, 0.0f);
        Fx.billboard(stack, vc, (1.2f + 2.5f * feed) * s, 0.0f,
                Fx.argb(a * (0.35f + 0.60f * feed), PALE));
        stack.popPose();
    }

    private static float boost(int cell, float[] plane) {
        // Works on the cell's index coordinates from -1 to 1 before any turn and returns the
        // largest plane value among the layers that contain the cell. For example cell 7 is
        // (0,1,-1), which lies only in layer 0.
        int[] c = {cell % 3 - 1, cell / 3 % 3 - 1, cell / 9 - 1};
        float best = 0.0f;
        for (int layer = 0; layer < 3; layer++) {
            if (c[AXES[layer]] == SLICES[layer]) best = Math.max(best, plane[layer]);
        }
        return best;
    }

    private static void orient(PoseStack stack, float p, float age, float s) {
        // Pose order is translate, then X, then Y, so points are spun about Y first, then tilted
        // about X, then lifted. MatrixShape.frame uses the same order.
        stack.translate(0.0f, MatrixShape.centre(p) * s, 0.0f);
        stack.mulPose(Axis.XP.rotation(0.18f * PulsarSequence.smooth((p - 0.18f) / 0.25f)));
        stack.mulPose(Axis.YP.rotation(0.60f * PulsarSequence.smooth((p - 0.02f) / 0.30f)
                + Math.max(0.0f, age) * 0.013f));
    }

    private static MatrixShape.Point[] frame(float r, float p, float age) {
        MatrixShape.Point[] corners = new MatrixShape.Point[8];
        for (int k = 0; k < 8; k++) {
            corners[k] = MatrixShape.frame((k & 1) == 0 ? -r : r, (k & 2) == 0 ? -r : r,
                    (k & 4) == 0 ? -r : r, p, age);
        }
        return corners;
    }

    private static void cube(VertexConsumer vc, PoseStack.Pose pose, MatrixShape.Point[] corners, float s, int color) {
        // Each face's four corners get texture coordinates (0,0), (1,0), (1,1) and (0,1) in turn,
        // so every face shows the whole texture.
        for (int[] face : FACES) {
            for (int k = 0; k < 4; k++) {
                MatrixShape.Point q = corners[face[k]];
                float u = k == 1 || k == 2 ? 1.0f : 0.0f;
                float v = k >= 2 ? 1.0f : 0.0f;
                Fx.tex(vc, pose, q.x() * s, q.y() * s, q.z() * s, color, u, v);
            }
        }
    }

    private static void square(VertexConsumer vc, PoseStack.Pose pose, float half, float y, int color) {
        Fx.tex(vc, pose, -half, y, -half, color, 0.0f, 0.0f);
        Fx.tex(vc, pose, -half, y, half, color, 0.0f, 1.0f);
        Fx.tex(vc, pose, half, y, half, color, 1.0f, 1.0f);
        Fx.tex(vc, pose, half, y, -half, color, 1.0f, 0.0f);
    }

    private static MatrixShape.Point lerp(MatrixShape.Point a, MatrixShape.Point b, float t) {
        return new MatrixShape.Point(a.x() + (b.x() - a.x()) * t, a.y() + (b.y() - a.y()) * t,
                a.z() + (b.z() - a.z()) * t);
    }

    private static void segment(VertexConsumer vc, PoseStack.Pose pose, MatrixShape.Point a,
            MatrixShape.Point b, float s, float width, int color) {
        // Both ends and the width are multiplied by s, so callers pass unscaled lattice
        // coordinates.
        Fx.thread(vc, pose, a.x() * s, a.y() * s, a.z() * s, b.x() * s, b.y() * s, b.z() * s,
                width * s, 0.0f, 0.0f, 1, t -> color);
    }
}

package fun.zalvelio.cores.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fun.zalvelio.cores.ZalveLioCores;

import java.util.Arrays;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Per-layer vertex scratch buffers for the trial effect: geometry is appended into one of eight
 * layers and drawn in a fixed order by {@link #flush}, which then clears them.
 *
 * <p>The {@code GLOW} layer is drawn untextured through {@link FxRenderTypes#GLOW}; {@code VOID}
 * and {@code SHADE} go through {@link FxRenderTypes#VOID}; every other layer uses
 * {@link FxRenderTypes#glow} with its own texture.
 */
final class TrialCanvas {

    /**
     * Layer ids index data, size and TEXTURES, so they must stay 0 to 7 and in the same order as
     * TEXTURES.
     */
    static final int VOID = 0;
    static final int GLOW = 1;
    static final int HATCH = 2;
    static final int GRID = 3;
    static final int CURTAIN = 4;
    static final int GLYPHS = 5;
    static final int CRACK = 6;
    static final int SHADE = 7;

    /** Texture per layer; null for the layers drawn without one. */
    private static final ResourceLocation[] TEXTURES = {
            null,                    // VOID
            null,                    // GLOW
            tex("trial_hatch"),      // HATCH
            tex("trial_grid"),       // GRID
            tex("trial_curtain"),    // CURTAIN
            tex("trial_glyphs"),     // GLYPHS
            tex("trial_crack"),      // CRACK
            null                     // SHADE
    };

    /** Order in which the layers are drawn. */
    private static final int[] ORDER = {SHADE, VOID, GLOW, HATCH, GRID, CURTAIN, GLYPHS, CRACK};

    // Cell indices in the 4x4 glyph sheet.
    static final int RETICLE = 0;
    static final int CHEVRON = 1;
    static final int SAFE = 2;
    static final int WARNING = 3;
    static final int ONE = 4;
    static final int DIAMOND = 7;
    static final int DOTS = 8;

    /** Glyph cell for the digit {@code n}: 1 to 3 follow {@link #ONE}, higher digits follow {@link #DOTS}. */
    static int digit(int n) {
        // For example, digit(2) = 5, digit(3) = 6, digit(4) = 9 and digit(10) = 15, the last of
        // the 16 cells; 0 gives WARNING's cell.
        return n <= 3 ? ONE + n - 1 : 9 + n - 4;
    }

    private static ResourceLocation tex(String name) {
        return ZalveLioCores.id("textures/effect/" + name + ".png");
    }

    /** {x, y, z, argb, u, v}; each layer starts with room for 1024 vertices. */
    private static final int STRIDE = 6;
    private final float[][] data = new float[8][];
    /**
     * Counts floats, not vertices: always a multiple of STRIDE, so a layer holding 10 vertices has
     * size 60.
     */
    private final int[] size = new int[8];

    TrialCanvas() {
        for (int i = 0; i < data.length; i++) {
            // 1024 vertices of 6 floats each, so 6144 floats per layer.
            data[i] = new float[1024 * STRIDE];
        }
    }

    void clear() {
        // Only the counts are reset; each layer keeps its grown array and old values are
        // overwritten on the next append.
        Arrays.fill(size, 0);
    }

    /** Append one vertex, doubling the layer's buffer when it is full. */
    void vertex(int slot, float x, float y, float z, int argb, float u, float v) {
        float[] d = data[slot];
        int n = size[slot];
        // Capacity stays a multiple of STRIDE, so one doubling always leaves room for a whole
        // vertex.
        if (n + STRIDE > d.length) {
            data[slot] = d = Arrays.copyOf(d, d.length * 2);
        }
        d[n] = x;
        d[n + 1] = y;
        d[n + 2] = z;
        // The colour is stored as raw float bits; flush reads it with floatToRawIntBits so
        // NaN-shaped ARGB values keep their exact bits.
        d[n + 3] = Float.intBitsToFloat(argb);
        // SHADE shares the VOID render type but always stores zero uv, whatever the caller passes.
        d[n + 4] = slot == SHADE ? 0 : u;
        d[n + 5] = slot == SHADE ? 0 : v;
        size[slot] = n + STRIDE;
    }

    /** Draw every layer into {@code buffers} in {@link #ORDER}, then clear them. */
    void flush(PoseStack.Pose pose, MultiBufferSource buffers) {
        // SHADE is drawn first and CRACK last; empty layers request no buffer at all.
        for (int slot : ORDER) {
            int n = this.size[slot];
            if (n == 0) {
                continue;
            }
            float[] d = data[slot];
            // The u and v stored for GLOW vertices are never read.
            if (slot == GLOW) {
                // The glow layer carries colour only, no uv.
                VertexConsumer c = buffers.getBuffer(FxRenderTypes.GLOW);
                for (int i = 0; i < n; i += STRIDE) {
                    Fx.col(c, pose, d[i], d[i + 1], d[i + 2], Float.floatToRawIntBits(d[i + 3]));
                }
            } else {
                // VOID, SHADE and GLOW have null textures, so only the textured layers may reach
                // glow(TEXTURES[slot]).
                VertexConsumer c = buffers.getBuffer(
                        slot == VOID || slot == SHADE ? FxRenderTypes.VOID : FxRenderTypes.glow(TEXTURES[slot]));
                for (int i = 0; i < n; i += STRIDE) {
                    Fx.tex(c, pose, d[i], d[i + 1], d[i + 2], Float.floatToRawIntBits(d[i + 3]), d[i + 4], d[i + 5]);
                }
            }
        }
        // A second flush with no new vertices draws nothing.
        clear();
    }

    // ------------------------------------------------------------------ primitives

    /** One quad with per-vertex uv; a and b take {@code upper}, c and d take {@code lower}. */
    void quad(int slot,
                      float ax, float ay, float az, float bx, float by, float bz,
                      float cx, float cy, float cz, float dx, float dy, float dz,
                      int upper, int lower, float u0, float v0, float u1, float v1, float u2, float v2, float u3, float v3) {
        // Vertices go in a, b, c, d order, so callers choose the winding by the corner order.
        vertex(slot, ax, ay, az, upper, u0, v0);
        vertex(slot, bx, by, bz, upper, u1, v1);
        vertex(slot, cx, cy, cz, lower, u2, v2);
        vertex(slot, dx, dy, dz, lower, u3, v3);
    }

    /** A quad with zero uv, a and b in {@code upper}, c and d in {@code lower}. */
    void flat(int slot,
                      float ax, float ay, float az, float bx, float by, float bz,
                      float cx, float cy, float cz, float dx, float dy, float dz,
                      int upper, int lower) {
        quad(slot, ax, ay, az, bx, by, bz, cx, cy, cz, dx, dy, dz, upper, lower, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    /** A flat quad in one colour. */
    void flat(int slot, float ax, float ay, float az, float bx, float by, float bz,
                      float cx, float cy, float cz, float dx, float dy, float dz, int upper) {
        flat(slot, ax, ay, az, bx, by, bz, cx, cy, cz, dx, dy, dz, upper, upper);
    }

    /** Horizontal floor quad with world-xz uv (the texture repeats every {@code gx} blocks). */
    void floor(int slot, float ax, float az, float bx, float bz, float cx, float cz, float dx, float dz, float y,
                       int upper, int lower, float gx, float ox, float oz) {
        // u = x / gx + ox and v = z / gx + oz; for example gx = 4, x = 10, ox = 0.5 gives u = 3.0.
        // gx must not be zero.
        quad(slot, ax, y, az, bx, y, bz, cx, y, cz, dx, y, dz, upper, lower,
                ax / gx + ox, az / gx + oz, bx / gx + ox, bz / gx + oz,
                cx / gx + ox, cz / gx + oz, dx / gx + ox, dz / gx + oz);
    }

    /** Horizontal quad in one colour. */
    void floor(int slot, float ax, float az, float bx, float bz, float cx, float cz, float dx, float dz, float y,
                       int c, float gx, float ox, float oz) {
        floor(slot, ax, az, bx, bz, cx, cz, dx, dz, y, c, c, gx, ox, oz);
    }

    /** Axis-aligned floor rect from (x0,z0) to (x1,z1). */
    void rect(int slot, float x0, float z0, float x1, float z1, float y, int c, float gx, float ox, float oz) {
        // Corners run (x0,z0), (x1,z0), (x1,z1), (x0,z1).
        floor(slot, x0, z0, x1, z0, x1, z1, x0, z1, y, c, gx, ox, oz);
    }

    /** A horizontal band of half-width {@code w} along (x0,z0)→(x1,z1); nothing for a zero-length band. */
    void strip(int slot, float x0, float z0, float x1, float z1, float w, float y, int c, float gx, float ox,
                       float oz) {
        float dx = x1 - x0;
        float dz = z1 - z0;
        float len = Mth.sqrt(dx * dx + dz * dz);
        // Below this length the division by len would blow up the normal.
        if (len < 1.0e-4f) {
            return;
        }
        // The direction turned 90° in xz and scaled to w. For (0,0)→(4,0) with w = 0.5, the band
        // spans z from -0.5 to 0.5, a total width of 2w.
        float nx = -dz / len * w;
        float nz = dx / len * w;
        floor(slot, x0 + nx, z0 + nz, x1 + nx, z1 + nz, x1 - nx, z1 - nz, x0 - nx, z0 - nz, y, c, gx, ox, oz);
    }

    /** A vertical wall panel from (x0,z0) to (x1,z1) between {@code y0} and {@code y1}, shaded from
     *  {@code bottom} to {@code top}, uv tiled every {@code span} blocks along and up the face. */
    void curtain(int slot, float x0, float z0, float x1, float z1, float y0, float y1,
                         int bottom, int top, float span, float u0, float v0) {
        float len = Mth.sqrt((x1 - x0) * (x1 - x0) + (z1 - z0) * (z1 - z0));
        // u runs from u0 to u0 + len / span, so the texture repeats every span blocks along the
        // wall.
        float u1 = len / span;
        float ya = y0 / span;
        float yb = y1 / span;
        // v falls as y rises, so for y0 = 0, y1 = 4 and span = 2, v runs from v0 at the foot to v0
        // - 2 at the head; bottom colours the y0 edge.
        quad(slot, x0, y0, z0, x1, y0, z1, x1, y1, z1, x0, y1, z0, bottom, top,
                u0, v0 - ya, u0 + u1, v0 - ya, u0 + u1, v0 - yb, u0, v0 - yb);
    }

    /** A cylindrical panel spanning {@code a0}→{@code a1} at radius {@code r}, drawn as chords with
     *  u advancing by arc length. */
    void curtainArc(int slot, float cx, float cz, float r, float a0, float a1,
                            float y0, float y1, int bottom, int top, float span, float u0, float v0) {
        // About 1.2 chords per block of arc, clamped to 8 to 160. A quarter turn at r = 10 gives
        // (int) 18.85 = 18.
        int n = Math.min(160, Math.max(8, (int) (Math.abs(a1 - a0) * r * 1.2f)));
        float da = (a1 - a0) / n;
        // u advances by arc length rather than chord length, so it keeps the same rate whatever n
        // is.
        float du = Math.abs(da) * r / span;
        for (int i = 0; i < n; i++) {
            float t0 = a0 + da * i;
            float t1 = t0 + da;
            float u = u0 + du * i;
            quad(slot,
                    cx + Mth.cos(t0) * r, y0, cz + Mth.sin(t0) * r, cx + Mth.cos(t1) * r, y0, cz + Mth.sin(t1) * r,
                    cx + Mth.cos(t1) * r, y1, cz + Mth.sin(t1) * r, cx + Mth.cos(t0) * r, y1, cz + Mth.sin(t0) * r,
                    bottom, top, u, v0 - y0 / span, u + du, v0 - y0 / span, u + du, v0 - y1 / span, u, v0 - y1 / span);
        }
    }

    /** Four panels around a square of half-width {@code w}, each side offset by a quarter in u. */
    void sleeve(int slot, float x, float z, float w, float y0, float y1, int bottom, int top, float span, float v0) {
        // The sides run around the square in turn, so each panel starts where the previous one
        // ended.
        curtain(slot, x - w, z - w, x + w, z - w, y0, y1, bottom, top, span, 0.00f, v0);
        curtain(slot, x + w, z - w, x + w, z + w, y0, y1, bottom, top, span, 0.25f, v0);
        curtain(slot, x + w, z + w, x - w, z + w, y0, y1, bottom, top, span, 0.50f, v0);
        curtain(slot, x - w, z + w, x - w, z - w, y0, y1, bottom, top, span, 0.75f, v0);
    }

    /** One {@link #GLYPHS} cell lying flat, facing {@code toward} (horizontally), uv cell {@code g} of 16. */
    void glyph(int g, float x, float z, float half, float toward, float y, int argb) {
        // Column g % 4, row g / 4. For example, g = 9 covers u 0.25 to 0.5 and v 0.5 to 0.75.
        float u0 = (g % 4) / 4.0f;
        float v0 = (g / 4) / 4.0f;
        float u1 = u0 + 0.25f;
        float v1 = v0 + 0.25f;
        float fx = Mth.cos(toward) * half;
        float fz = Mth.sin(toward) * half;
        // r is f turned 90°, with the same length, so the card is a square of side 2 * half.
        float rx = -fz;
        float rz = fx;
        quad(GLYPHS, x + fx - rx, y, z + fz - rz, x + fx + rx, y, z + fz + rz,
                x - fx + rx, y, z - fz + rz, x - fx - rx, y, z - fz - rz,
                argb, argb, u0, v0, u1, v0, u1, v1, u0, v1);
    }

    /** One {@link #GLYPHS} cell centred at (x, y, z), standing upright and facing {@code facing}
     *  (horizontally). */
    void standingGlyph(int g, float x, float y, float z, float half, float facing, int argb) {
        float u0 = (g % 4) / 4.0f;
        float v0 = (g / 4) / 4.0f;
        float u1 = u0 + 0.25f;
        float v1 = v0 + 0.25f;
        // The horizontal unit vector at right angles to (cos facing, sin facing), scaled by half;
        // the top edge takes v0.
        float rx = -Mth.sin(facing) * half;
        float rz = Mth.cos(facing) * half;
        quad(GLYPHS, x - rx, y + half, z - rz, x + rx, y + half, z + rz,
                x + rx, y - half, z + rz, x - rx, y - half, z - rz,
                argb, argb, u0, v0, u1, v0, u1, v1, u0, v1);
    }

    /** The crack texture as a full uv card lying flat at height {@code y}, rotated by {@code angle}. */
    void crack(float x, float z, float half, float angle, float y, int argb) {
        // Same square as glyph, but with uv covering the whole texture.
        float fx = Mth.cos(angle) * half;
        float fz = Mth.sin(angle) * half;
        float rx = -fz;
        float rz = fx;
        quad(CRACK, x + fx - rx, y, z + fz - rz, x + fx + rx, y, z + fz + rz,
                x - fx + rx, y, z - fz + rz, x - fx - rx, y, z - fz - rz,
                argb, argb, 0, 0, 1, 0, 1, 1, 0, 1);
    }

    /**
     * A thick line through (x0,y0,z0)→(x1,y1,z1) — two crossed ribbons so it reads from any
     * angle. Nothing is drawn for a zero-length line.
     */
    void line(int slot, float x0, float y0, float z0, float x1, float y1, float z1, float w, int argb) {
        float dx = x1 - x0;
        float dy = y1 - y0;
        float dz = z1 - z0;
        float len = Mth.sqrt(dx * dx + dy * dy + dz * dz);
        if (len < 1.0e-4f) {
            return;
        }
        // Pick a reference axis not parallel to the line to build the ribbon's perpendicular.
        float ux = 0.0f;
        float uy = 1.0f;
        float uz = 0.0f;
        // A near-vertical line is almost parallel to up, and the cross product would shrink toward
        // zero. Switching to the x axis keeps pl at or above 0.9 len, while up gives at least
        // about 0.44 len for the other lines.
        if (Math.abs(dy / len) > 0.9f) {
            ux = 1.0f;
            uy = 0.0f;
        }
        // perpendicular = up × dir
        float px = uy * dz - uz * dy;
        float py = uz * dx - ux * dz;
        float pz = ux * dy - uy * dx;
        float pl = Mth.sqrt(px * px + py * py + pz * pz);
        px = px / pl * w;
        py = py / pl * w;
        pz = pz / pl * w;
        // second ribbon perpendicular = dir × perpendicular, divided by the line length
        float bx = (dy * pz - dz * py) / len;
        float by = (dz * px - dx * pz) / len;
        float bz = (dx * py - dy * px) / len;
        flat(slot, x0 - px, y0 - py, z0 - pz, x1 - px, y1 - py, z1 - pz,
                x1 + px, y1 + py, z1 + pz, x0 + px, y0 + py, z0 + pz, argb);
        flat(slot, x0 - bx, y0 - by, z0 - bz, x1 - bx, y1 - by, z1 - bz,
                x1 + bx, y1 + by, z1 + bz, x0 + bx, y0 + by, z0 + bz, argb);
    }

    // ------------------------------------------------------------------ shared bodies

    /**
     * A four-sided prism in {@link #VOID}: its sides and top (plus its bottom when {@code caps}),
     * drawn once in {@code dark} without uv and once in {@code star} with world uv scrolled by
     * {@code spin}. A pass whose colour has zero alpha is skipped.
     */
    void voidBody(float x0, float z0, float x1, float z1, float x2, float z2, float x3, float z3,
                  float bottom, float top, int dark, int star, float spin, boolean caps) {
        float[] xs = {x0, x1, x2, x3};
        float[] zs = {z0, z1, z2, z3};
        for (int pass = 0; pass < 2; pass++) {
            int ink = pass == 0 ? dark : star;
            // Unsigned shift, so colours with alpha 0x80 or more still read as non-zero.
            if (ink >>> 24 == 0) {
                continue;
            }
            for (int i = 0; i < 4; i++) {
                int j = (i + 1) % 4;
                float len = Mth.sqrt((xs[j] - xs[i]) * (xs[j] - xs[i]) + (zs[j] - zs[i]) * (zs[j] - zs[i]));
                // Walls tile every 12 blocks, and u starts from x + z so that adjacent walls do
                // not begin at the same u; spin scrolls the star pass.
                float u0 = (xs[i] + zs[i]) / 12f + spin;
                float u1 = u0 + len / 12f;
                // The dark pass always gets zero uv; only the star pass carries world uv.
                quad(VOID, xs[i], bottom, zs[i], xs[j], bottom, zs[j], xs[j], top, zs[j], xs[i], top, zs[i],
                        ink, ink, pass == 0 ? 0 : u0, pass == 0 ? 0 : -bottom / 12f,
                        pass == 0 ? 0 : u1, pass == 0 ? 0 : -bottom / 12f,
                        pass == 0 ? 0 : u1, pass == 0 ? 0 : -top / 12f, pass == 0 ? 0 : u0, pass == 0 ? 0 : -top / 12f);
            }
            // Both caps reuse the same corner order, so they share one winding.
            float[] ys = caps ? new float[]{top, bottom} : new float[]{top};
            for (float y : ys) {
                quad(VOID, x0, y, z0, x1, y, z1, x2, y, z2, x3, y, z3, ink, ink,
                        pass == 0 ? 0 : x0 / 12f + spin, pass == 0 ? 0 : z0 / 12f,
                        pass == 0 ? 0 : x1 / 12f + spin, pass == 0 ? 0 : z1 / 12f,
                        pass == 0 ? 0 : x2 / 12f + spin, pass == 0 ? 0 : z2 / 12f,
                        pass == 0 ? 0 : x3 / 12f + spin, pass == 0 ? 0 : z3 / 12f);
            }
        }
    }

    /** Thin lines along a four-cornered box's bottom and top edges and its vertical posts. */
    void edges(int slot, float x0, float z0, float x1, float z1, float x2, float z2, float x3, float z3,
               float y0, float y1, float w, int argb) {
        float[] xs = {x0, x1, x2, x3};
        float[] zs = {z0, z1, z2, z3};
        // Each corner contributes one post, making 12 lines and 24 quads; posts draw nothing when
        // y0 equals y1.
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            line(slot, xs[i], y0, zs[i], xs[j], y0, zs[j], w, argb);
            line(slot, xs[i], y1, zs[i], xs[j], y1, zs[j], w, argb);
            line(slot, xs[i], y0, zs[i], xs[i], y1, zs[i], w, argb);
        }
    }

    /** A flat disc of radius {@code r}, a full annulus from the centre. uv as {@link #floor}. */
    void disc(int slot, float cx, float cz, float r, float y, int cc, int ce, float gx, float ox, float oz) {
        // r0 = 0 collapses each segment's inner edge onto the centre, which takes cc, while the
        // rim takes ce.
        annulus(slot, cx, cz, 0f, r, 0f, (float) (Math.PI * 2), y, cc, ce, gx, ox, oz);
    }

    /** A flat ring / wedge between radii and angles (radians), uv as {@link #floor}. */
    void annulus(int slot, float cx, float cz, float r0, float r1, float a0, float a1,
                      float y, int inner, int outer, float gx, float ox, float oz) {
        // A zero or negative radius draws nothing.
        if (r1 <= r0) {
            return;
        }
        // About 1.4 segments per radian per block of radius, with radius counted as at least 4,
        // clamped to 6 to 160. A full circle at r = 10 gives 87; at r = 1 it gives 35.
        int n = Math.max(6, (int) (Math.abs(a1 - a0) * Math.max(4f, r1) * 1.4f));
        n = Math.min(n, 160);
        for (int i = 0; i < n; i++) {
            // Both ends come from i / n rather than repeated addition, so rounding does not build
            // up toward a1.
            float t0 = a0 + (a1 - a0) * i / n;
            float t1 = a0 + (a1 - a0) * (i + 1) / n;
            float c0 = Mth.cos(t0);
            float s0 = Mth.sin(t0);
            float c1 = Mth.cos(t1);
            float s1 = Mth.sin(t1);
            // The r0 edge takes inner and the r1 edge takes outer.
            floor(slot, cx + c0 * r0, cz + s0 * r0, cx + c1 * r0, cz + s1 * r0,
                    cx + c1 * r1, cz + s1 * r1, cx + c0 * r1, cz + s0 * r1, y, inner, outer, gx, ox, oz);
        }
    }
}

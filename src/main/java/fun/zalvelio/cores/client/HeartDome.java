/*
 * Draws a hemispherical dome shell as coloured four-vertex quads, placing every vertex with at()
 * from a latitude, a longitude and a radius, then lifting it by floor. render lays rows of skin,
 * outlined projection cells, sweeping seams and rings. renderAbsolute does the same in a
 * gold-to-violet palette and adds glitch windows, fissures grown from the precomputed FISSURES
 * table, and a crown ring. renderHard runs render with the static eclipse flag set so the colour
 * helpers switch palette, then adds a corona and flares. Every pass clips to closed(rise), so the
 * dome climbs from the horizon as rise grows. tintAbsolute and tintHard lay textured lattice
 * patches through tint.
 */
package fun.zalvelio.cores.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fun.zalvelio.cores.HeartProtocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.IntToDoubleFunction;
import java.util.function.IntUnaryOperator;

import net.minecraft.util.Mth;

/**
 * Dome shell drawn over a Heart core: a hemisphere of projection cells with sweeping seams,
 * bands and fissures, in a Heart skin, an Absolute skin and an eclipse skin.
 */
final class HeartDome {
    // palette
    static final int MINT = 0x8CFFD1, TEAL = 0x3FD9B4, VIOLET = 0x9A6BFF;
    static final int WHITE = 0xF0FFF8, EMBER = 0xFF6A3D, CRIMSON = 0xE0103A;
    static final int BLOOD = 0x9A0C2E, ASH = 0xFFE4D8;

    /**
     * PARALLELS is the number of projection-cell and tint rows, MERIDIANS sets the per-row cell
     * count and (times three) the 72 slices of glitch and cap strips, SEGMENTS is the slice count
     * of every band ring, and ROWS is the number of skin rows.
     */
    private static final int PARALLELS = 8, MERIDIANS = 24, SEGMENTS = 72, ROWS = 12;

    // Absolute palette
    static final int GOLD = 0xFFC94A, AMBER = 0xF2862E, ROSE = 0xC2185B, NIGHT_VIOLET = 0x5B2A9E, PALE = 0xFFF1C2;
    // glitch band colours
    static final int GLITCH_A = 0x29DFEB, GLITCH_B = 0xFF2E7E;
    static final float CROWN = 1.1623893f; // 66.6° in radians

    /**
     * Dark low, mid and high colours that tintAbsolute passes to tint for its lattice gradient.
     */
    static final int TINT_AMBER = 0x4A1A08, TINT_CRIMSON = 0x3A0210, TINT_VIOLET = 0x0C0420;

    private HeartDome() {}

    /** Latitude the dome has risen to for a given rise. */
    static float closed(float rise) {
        // Rise is scaled by 1.3 and capped at 1, so the shell is fully closed from rise ≈ 0.77;
        // e.g. rise 0.5 gives 0.65 × π/2 ≈ 1.021 rad.
        return Math.min(1f, rise * 1.3f) * (float) (Math.PI / 2.0);
    }

    /**
     * Latitude 0 is the horizon ring in the XZ plane and π/2 is the apex at (0, r, 0); longitude
     * turns from +X toward +Z. Callers add floor to the y component.
     */
    private static float[] at(float lat, float lon, float r) {
        float c = Mth.cos(lat);
        return new float[] {Mth.cos(lon) * c * r, Mth.sin(lat) * r, Mth.sin(lon) * c * r};
    }

    static void render(VertexConsumer vc, PoseStack.Pose pose, float floor, float alpha, float rise,
                       float t, float flash) {
        // Passes fury 0, so red() is 0 everywhere and beat is 0, giving the calm skin.
        render(vc, pose, floor, alpha, rise, t, flash, 0f);
    }

    /** Heart dome shell; {@code fury} washes it toward ember and crimson from the horizon up. */
    static void render(VertexConsumer vc, PoseStack.Pose pose, float floor, float alpha, float rise,
                       float t, float flash, float fury) {
        // Nearly invisible or not-yet-risen domes draw nothing.
        if (alpha <= 0.005f || rise <= 0.005f) return;
        final float r = HeartProtocol.DOME;
        float top = closed(rise);
        float spin = t * 0.0025f;
        // fury beat: a slow throb once the heart has begun to suffer
        float beat = fury > 0 ? (float) Math.pow(Math.max(0, Mth.sin(t * 0.45f)), 3) : 0f;
        // Rows are π/24 ≈ 0.131 rad high; rows starting at or above top stop the loop and the last
        // row is clipped to top. With top 1.021, rows 0 to 7 draw, row 7's upper edge drops from
        // 1.047 to 1.021, and row 8 (starting at 1.047) breaks.
        for (int i = 0; i < ROWS; i++) {
            float la = (float) (Math.PI / 2) * i / ROWS;
            float lb = (float) (Math.PI / 2) * (i + 1) / ROWS;
            if (la >= top) break;
            lb = Math.min(lb, top);
            // Colours are taken at both row edges, so quad() shades each quad from ca at its lower
            // edge to cb at its upper edge.
            int ca = skin(la, alpha, flash, red(la, fury), beat);
            int cb = skin(lb, alpha, flash, red(lb, fury), beat);
            for (int j = 0; j < 36; j++) {
                float oa = (float) (2 * Math.PI) * j / 36;
                float ob = (float) (2 * Math.PI) * (j + 1) / 36;
                // Scales alpha between 0.5 and 1.0 in three ripples around the ring, drifting with
                // t and shifted by latitude.
                float fade = 0.75f + 0.25f * Mth.sin(oa * 3.0f + t * 0.05f + la * 4.0f);
                quad(vc, pose, floor, at(la, oa, r), at(la, ob, r),
                        at(lb, ob, r), at(lb, oa, r), scale(ca, fade), scale(cb, fade));
            }
        }
        // 4D projection cells, rolling slowly over the whole dome
        for (int i = 0; i < PARALLELS; i++) {
            float la = i * (float) (Math.PI / 2) / PARALLELS;
            float lb = Math.min(top, (i + 1) * (float) (Math.PI / 2) / PARALLELS);
            if (la >= top) break;
            // Columns fall by three per row, 32, 29, 26 down to 11 at row 7, so cells stay similar
            // in width toward the top; the floor of 8 is not reached with eight rows.
            int cols = Math.max(8, MERIDIANS * 4 / 3 - i * 3);
            for (int j = 0; j < cols; j++) {
                // Odd rows shift half a cell, staggering the cells like brickwork.
                float oa = (j + 0.5f * (i % 2)) * (float) (2 * Math.PI) / cols;
                float ob = oa + (float) (2 * Math.PI) / cols;
                float hot = red(la, fury); // crimson lines pulse fast once the heart hurts
                // The eighth power keeps the pulse near zero except for short sharp peaks; heat
                // speeds its phase from 0.06 to 0.14 per unit of t.
                float pulse = (float) Math.pow(0.5f + 0.5f * Mth.sin(j * 0.7f + i * 1.8f - t * (0.06f + 0.08f * hot)), 8);
                int c = line(la, alpha * (0.35f + 0.45f * pulse) * (1f + 0.5f * hot * beat), flash, hot);
                float inset = 0.018f, w = 0.003f;
                // Four thin patches outline each cell (lower, upper, left and right edge), each
                // inset 0.018 rad from the cell border and 0.003 rad wide; since lb is clipped to
                // top, the topmost row's outline rides the rising edge.
                patch(vc, pose, floor, la + inset, la + inset + w, oa + inset, ob - inset, c);
                patch(vc, pose, floor, lb - inset - w, lb - inset, oa + inset, ob - inset, c);
                patch(vc, pose, floor, la + inset, lb - inset, oa + inset, oa + inset + w, c);
                patch(vc, pose, floor, la + inset, lb - inset, ob - inset - w, ob - inset, c);
                // Cells where (i + j) is a multiple of three get two short dashes across their
                // centre, 0.06 rad long.
                if (((j + i) % 3) == 0) {
                    float lm = (la + lb) * 0.5f, om = (oa + ob) * 0.5f;
                    int h = line(la, alpha * (0.25f + 0.65f * pulse) * (1f + 0.5f * hot * beat), flash, hot);
                    patch(vc, pose, floor, lm - 0.02f, lm - 0.012f, om - 0.03f, om + 0.03f, h);
                    patch(vc, pose, floor, lm + 0.012f, lm + 0.02f, om - 0.03f, om + 0.03f, h);
                }
            }
        }
        // slow seams sweep the shell — they run hot when the heart does
        for (int s = 0; s < 3; s++) {
            // Each seam cycles from the horizon to the apex, the three offset by a third of a
            // cycle; fury speeds them up, e.g. fury 1 halves the cycle from 500 to 250 units of t.
            // Seams above top are skipped, not clipped.
            float lat = ((t * 0.002f * (1f + fury) + s / 3f) % 1.0f) * (float) (Math.PI / 2);
            float hot = red(lat, fury);
            if (lat < top) band(vc, pose, floor, lat, 0.005f, 0,
                    Fx.argb(0.12f * alpha * (1f + 0.8f * hot), mix(hot, eclipse ? ICE : MINT, EMBER)));
        }
        // wrath front: a crimson shockwave climbs over the living shell
        if (fury > 0f && fury < 1f) {
            // The wrath front sits 0.12 behind red()'s own front (fury × 1.35), in quarter turns;
            // fury 0.5 puts it at 0.555 × π/2 ≈ 0.872 rad. fade peaks at fury 0.5 and falls to 0
            // at both ends.
            float front = Math.min(1f, fury * 1.35f - 0.12f) * (float) (Math.PI / 2);
            float fade = Mth.sin(fury * (float) Math.PI);
            if (front > 0f && front < top) {
                // A wide ember glow and a thin ash core turn in opposite directions at the same
                // latitude.
                band(vc, pose, floor, front, 0.03f, spin, Fx.argb(Math.min(1f, 0.35f * alpha * fade), EMBER));
                band(vc, pose, floor, front, 0.009f, -spin, Fx.argb(Math.min(1f, 0.9f * alpha * fade), ASH));
            }
        }
        // living shell seam: the bright line the dome keeps climbing
        if (top < (float) (Math.PI / 2)) {
            band(vc, pose, floor, top, 0.016f, spin,
                    Fx.argb(Math.min(1f, 0.9f * alpha), mix(fury, WHITE, ASH)));
        }
        // the horizon ring runs hotter with fury
        float rim = red(0, fury);
        band(vc, pose, floor, 0.004f, 0.012f, spin,
                Fx.argb(Math.min(1f, 0.8f * alpha * (1f + 0.4f * rim * beat)), mix(rim, eclipse ? ICE : MINT, CRIMSON)));
    }

    /** Absolute dome: gold-to-violet shell with glitch bands, growing fissures and a crown ring. */
    static void renderAbsolute(VertexConsumer vc, PoseStack.Pose pose, float floor, float alpha, float rise,
                               float t, float flash, int crackLevel, float slam) {
        if (alpha <= 0.005f || rise <= 0.005f) return;
        final float r = HeartProtocol.DOME;
        float top = closed(rise);
        float spin = t * 0.0025f;
        // Negative halves of the sine are cut to zero and the rest raised to the fourth power, so
        // the flame beats once per cycle.
        float beat = (float) Math.pow(Math.max(0, Mth.sin(t * 0.3f)), 4); // deep slow flame, not wrath
        // a glitch band snaps across the dome every few seconds, more often with more cracks
        int period = 34 - 7 * crackLevel;
        int slot = (int) (t / period);
        // A glitch runs in the first 3 units of each period, and only in slots whose seeded draw
        // is nonzero; seeding by slot keeps the decision and the band layout fixed for the whole
        // window across frames.
        boolean glitch = (t % period) < 3 && new Random(slot * 7919L).nextInt(3) > 0;
        // A second seed per slot picks the glitch latitudes ga..gb (0.06 to 0.18 rad wide) and a
        // sideways shift of up to ±0.15 rad.
        Random gr = new Random(slot * 104729L);
        float ga = gr.nextFloat() * (float) (Math.PI / 2);
        float gb = ga + 0.06f + gr.nextFloat() * 0.12f;
        float shift = (gr.nextFloat() - 0.5f) * 0.3f;
        for (int i = 0; i < ROWS; i++) {
            float la = (float) (Math.PI / 2) * i / ROWS, lb = (float) (Math.PI / 2) * (i + 1) / ROWS;
            if (la >= top) break;
            lb = Math.min(lb, top);
            for (int j = 0; j < 36; j++) {
                float oa = (float) (2 * Math.PI) * j / 36;
                float ob = (float) (2 * Math.PI) * (j + 1) / 36;
                // slow crossing waves over the shell
                float band = 0.55f + 0.45f * Mth.sin(oa * 2.0f + la * 6.0f - t * 0.04f)
                        * Mth.sin(oa * 5.0f - t * 0.02f + la * 3.0f);
                int ca = absoluteSkin(la, alpha, flash, beat, band);
                int cb = absoluteSkin(lb, alpha, flash, beat, band);
                quad(vc, pose, floor, at(la, oa, r), at(la, ob, r), at(lb, ob, r), at(lb, oa, r), ca, cb);
            }
        }
        // projection cells — gold lines deepening to rose and violet, stopping below the crown
        for (int i = 0; i < PARALLELS; i++) {
            float la = i * (float) (Math.PI / 2) / PARALLELS;
            float lb = Math.min(top, (i + 1) * (float) (Math.PI / 2) / PARALLELS);
            // Cells also stop below CROWN, so the lattice never crosses the crown ring.
            if (la >= top || la >= CROWN) break;
            int cols = Math.max(8, MERIDIANS * 4 / 3 - i * 3);
            for (int j = 0; j < cols; j++) {
                float oa = (j + 0.5f * (i % 2)) * (float) (2 * Math.PI) / cols;
                float ob = oa + (float) (2 * Math.PI) / cols;
                // Cells whose row starts inside the glitch latitudes slide sideways by shift
                // during the window.
                if (glitch && la >= ga && la <= gb) { oa += shift; ob += shift; }
                float pulse = (float) Math.pow(0.5f + 0.5f * Mth.sin((PARALLELS - i) * 0.9f - t * 0.07f + j * 0.25f), 6);
                // lat here is the row fraction 0 to 0.875, not radians; mix clamps, so the lower
                // half runs gold to amber, the upper rose to violet. For row 2, lat 0.25: the
                // first blend is halfway gold-amber, the second is plain ROSE, and the result is
                // 25% toward ROSE.
                float lat = i / (float) PARALLELS;
                int c = Fx.argb(Math.min(1f, alpha * (0.18f + 0.42f * pulse + 0.30f * beat * (1 - lat))),
                        mix(flash, mix(lat, mix(lat * 2, GOLD, AMBER), mix(lat * 2 - 1, ROSE, NIGHT_VIOLET)), WHITE));
                float inset = 0.018f, w = 0.003f;
                patch(vc, pose, floor, la + inset, la + inset + w, oa + inset, ob - inset, c);
                patch(vc, pose, floor, lb - inset - w, lb - inset, oa + inset, ob - inset, c);
                patch(vc, pose, floor, la + inset, lb - inset, oa + inset, oa + inset + w, c);
                patch(vc, pose, floor, la + inset, lb - inset, ob - inset - w, ob - inset, c);
                // Cells where (3j + i) is a multiple of five get a small PALE square, 0.024 rad
                // across, at their centre.
                if (((j * 3 + i) % 5) == 0) {
                    float lm = (la + lb) * 0.5f, om = (oa + ob) * 0.5f;
                    patch(vc, pose, floor, lm - 0.012f, lm + 0.012f, om - 0.012f, om + 0.012f,
                            Fx.argb(Math.min(1f, alpha * (0.4f + 0.6f * pulse)), PALE));
                }
            }
        }
        // fissure groups already open, and the newest batch that is still snapping open
        int before = 6 + 11 * Math.max(0, crackLevel - 1);
        int shown = 6 + 11 * crackLevel;
        // The drawn group count is capped at FISSURE_GROUPS, e.g. level 4 asks for 50 but draws
        // 40; passing π/2 as below leaves top as the only clip.
        fissures(vc, pose, floor, alpha, top, (float) (Math.PI / 2), t, Math.min(FISSURE_GROUPS, shown),
                k -> crackLevel > 0 && k >= before
                        ? slam * (1f + (k - before) * 0.15f) - (k - before) * 2 : 999.0, AMBER, GOLD, PALE);
        // The glitch strip is drawn only when it starts below the rising edge, and its upper edge
        // is clipped to top.
        if (glitch && ga < top) { // the glitch window: the snap worn on the dome itself
            float gbb = Math.min(gb, top);
            for (int j = 0; j < MERIDIANS * 3; j++) {
                float oa = (float) (2 * Math.PI) * j / (MERIDIANS * 3), ob = (float) (2 * Math.PI) * (j + 1) / (MERIDIANS * 3);
                // Every third slice is left out, and adding slot moves the gaps from one glitch
                // window to the next.
                if ((j + slot) % 3 == 0) continue;
                // Two copies offset in opposite directions by 0.6 × shift, one in each glitch
                // colour, split the band into a cyan and a pink image.
                quad(vc, pose, floor, at(ga, oa + shift * 0.6f, r), at(ga, ob + shift * 0.6f, r),
                        at(gbb, ob + shift * 0.6f, r), at(gbb, oa + shift * 0.6f, r),
                        Fx.argb(0.14f * alpha, GLITCH_A), Fx.argb(0.14f * alpha, GLITCH_A));
                quad(vc, pose, floor, at(ga, oa - shift * 0.6f, r), at(ga, ob - shift * 0.6f, r),
                        at(gbb, ob - shift * 0.6f, r), at(gbb, oa - shift * 0.6f, r),
                        Fx.argb(0.14f * alpha, GLITCH_B), Fx.argb(0.14f * alpha, GLITCH_B));
            }
            band(vc, pose, floor, ga, 0.004f, spin + shift, Fx.argb(0.8f * alpha, WHITE));
        }
        for (int s = 0; s < 3; s++) { // bands drifting down from the crown toward the horizon
            // One minus the cycle fraction makes these bands descend from the apex to the horizon,
            // once every 400 units of t; the middle band is rose.
            float lat = (1 - ((t * 0.0025f + s / 3f) % 1.0f)) * (float) (Math.PI / 2);
            if (lat < top) band(vc, pose, floor, lat, 0.005f, 0,
                    Fx.argb(0.16f * alpha, s == 1 ? ROSE : GOLD));
        }
        if (top < (float) (Math.PI / 2)) { // living shell seam
            band(vc, pose, floor, top, 0.016f, spin, Fx.argb(Math.min(1f, 0.9f * alpha), PALE));
        }
        // golden horizon, and the crown: 66.6° ring with seams hanging below it
        band(vc, pose, floor, 0.004f, 0.014f, spin, Fx.argb(Math.min(1f, 0.85f * alpha * (1f + 0.4f * beat)), GOLD));
        // A thin rose ring sits just above the gold horizon and turns the other way.
        band(vc, pose, floor, 0.03f, 0.004f, -spin, Fx.argb(Math.min(1f, 0.5f * alpha), ROSE));
        // The crown ring and its hanging seams appear only once the dome has risen past CROWN.
        if (CROWN < top) {
            band(vc, pose, floor, CROWN, 0.006f, spin, Fx.argb(Math.min(1f, alpha * (0.75f + 0.25f * beat)), 0xFF2A3A));
            band(vc, pose, floor, CROWN - 0.02f, 0.02f, -spin, Fx.argb(Math.min(1f, alpha * 0.18f * (1 + beat)), 0xB0102A));
            for (int k = 0; k < 24; k++) {
                float lon = k * (float) (2 * Math.PI) / 24 + t * 0.0015f;
                // Each hanging seam is 0.04 to 0.13 rad long, ending 0.01 rad below the crown,
                // with its length pulsing per index.
                float len = 0.04f + 0.09f * (float) Math.pow(0.5f + 0.5f * Mth.sin(k * 1.7f + t * 0.04f), 4);
                seam(vc, pose, floor, CROWN - 0.01f - len, lon, CROWN - 0.01f, lon, 0.004f,
                        Fx.argb(Math.min(1f, alpha * 0.4f), 0xFF4050));
            }
        }
    }

    /** Absolute tint: lattice patches over the dome, plus a dark cap above the crown. */
    static void tintAbsolute(VertexConsumer vc, PoseStack.Pose pose, float floor, float alpha, float rise, float t) {
        // The lattice uses no inset, so neighbouring patches touch.
        tint(vc, pose, floor, alpha, rise, t, TINT_AMBER, TINT_CRIMSON, TINT_VIOLET, 0.60f, 0.32f, 0);
        float top = closed(rise), from = CROWN;
        if (top <= from || alpha <= 0.005f) return;
        // The cap radius (26.1) is slightly larger than the lattice radius in tint (26.05), so the
        // two surfaces never coincide.
        final float r = 26.1f;
        // The cap's alpha wavers between 0.72 and 0.84 of alpha.
        int c = Fx.argb(Math.min(1f, alpha * (0.78f + 0.06f * Mth.sin(t * 0.05f))), 0x050108); // near-black cap
        // The fade colour has zero alpha; the first quad of each slice goes from fully transparent
        // 0.05 rad below the crown to the cap colour at the crown.
        int fade = Fx.argb(0, 0x050108); // soft edge just below the crown
        for (int j = 0; j < MERIDIANS * 3; j++) {
            float oa = (float) (2 * Math.PI) * j / (MERIDIANS * 3), ob = (float) (2 * Math.PI) * (j + 1) / (MERIDIANS * 3);
            float[] p0 = at(from - 0.05f, oa, r), p1 = at(from - 0.05f, ob, r), p2 = at(from, ob, r), p3 = at(from, oa, r);
            Fx.tex(vc, pose, p0[0], floor + p0[1], p0[2], fade, 0, 0);
            Fx.tex(vc, pose, p1[0], floor + p1[1], p1[2], fade, 0, 0);
            Fx.tex(vc, pose, p2[0], floor + p2[1], p2[2], c, 0, 0);
            Fx.tex(vc, pose, p3[0], floor + p3[1], p3[2], c, 0, 0);
            // The second quad fills each slice from the crown up to top in one piece; at top π/2
            // both upper corners meet at the apex, so it is really a triangle.
            float[] p4 = at(top, ob, r), p5 = at(top, oa, r);
            Fx.tex(vc, pose, p3[0], floor + p3[1], p3[2], c, 0, 0); Fx.tex(vc, pose, p2[0], floor + p2[1], p2[2], c, 0, 0);
            Fx.tex(vc, pose, p4[0], floor + p4[1], p4[2], c, 0, 0); Fx.tex(vc, pose, p5[0], floor + p5[1], p5[2], c, 0, 0);
        }
    }

    /** Dim tint for the hard phase, fading as {@code slam} grows. */
    static void tintHard(VertexConsumer vc, PoseStack.Pose pose, float floor, float alpha, float rise, float t, float slam) {
        // slam 1 leaves 40% of alpha; the 0.006 inset leaves thin gaps between patches.
        tint(vc, pose, floor, alpha * (1f - 0.6f * slam), rise, t, 0x1E6A9E, 0x3A1E8C, 0x7A1E8E, 0.24f, 0.18f, 0.006f);
    }

    private static void tint(VertexConsumer vc, PoseStack.Pose pose, float floor, float alpha, float rise, float t,
                             int cLow, int cMid, int cHigh, float base, float slope, float inset) {
        if (alpha <= 0.005f || rise <= 0.005f) return;
        final float r = 26.05f;
        float top = closed(rise);
        for (int i = 0; i < PARALLELS; i++) {
            // Rows clip to top exactly as in render.
            float la = i * (float) (Math.PI / 2) / PARALLELS, lb = Math.min(top, (i + 1) * (float) (Math.PI / 2) / PARALLELS);
            if (la >= top) break;
            int cols = Math.max(8, MERIDIANS * 4 / 3 - i * 3);
            // lat is the row-centre fraction: row 0 gives 0.0625, near cLow, and row 4 gives
            // 0.5625, blended 12.5% from cMid toward cHigh.
            float lat = (i + 0.5f) / PARALLELS;
            int col = lat < 0.5f ? mix(lat * 2, cLow, cMid) : mix(lat * 2 - 1, cMid, cHigh);
            for (int j = 0; j < cols; j++) {
                float oa = (j + 0.5f * (i % 2)) * (float) (2 * Math.PI) / cols, ob = oa + (float) (2 * Math.PI) / cols;
                float pulse = (float) Math.pow(0.5f + 0.5f * Mth.sin((PARALLELS - i) * 0.9f - t * 0.07f + j * 0.25f), 6);
                // Alpha climbs with row height through slope, plus up to 0.1 from the pulse.
                int c = Fx.argb(Math.min(1f, alpha * (base + slope * lat + 0.1f * pulse)), col);
                float[] p0 = at(la + inset, oa + inset, r), p1 = at(la + inset, ob - inset, r),
                        p2 = at(lb - inset, ob - inset, r), p3 = at(lb - inset, oa + inset, r);
                Fx.tex(vc, pose, p0[0], floor + p0[1], p0[2], c, 0, 0);
                Fx.tex(vc, pose, p1[0], floor + p1[1], p1[2], c, 0, 0);
                Fx.tex(vc, pose, p2[0], floor + p2[1], p2[2], c, 0, 0);
                Fx.tex(vc, pose, p3[0], floor + p3[1], p3[2], c, 0, 0);
            }
        }
    }

    /** Dome colour: gold at the horizon through rose to night violet toward the zenith. */
    private static int absoluteSkin(float lat, float alpha, float flash, float beat, float band) {
        // h reaches 1 at a normalised latitude of 1/1.2, about 1.309 rad, so the cap above that is
        // solid night violet.
        float h = Fx.clamp01(lat / (float) (Math.PI / 2) * 1.2f);
        int c = h < 0.5f ? mix(h * 2, GOLD, ROSE) : mix(h * 2 - 1, ROSE, NIGHT_VIOLET);
        c = mix(flash, c, WHITE);
        // A faint base of 0.03, up to 0.04 from the waves, a beat that fades with height, and up
        // to 0.12 from flash.
        return Fx.argb(Math.min(1f, alpha * (0.03f + 0.04f * band + 0.03f * beat * (1 - h) + 0.12f * flash)), c);
    }

    /** A thin strip on the dome from (latA,lonA) to (latB,lonB). */
    private static void seam(VertexConsumer vc, PoseStack.Pose pose, float floor, float latA, float lonA,
                             float latB, float lonB, float width, int argb) {
        float r = 25.95f;
        // Longitude differences are scaled by the cosine of the mean latitude so they compare with
        // latitude differences on the sphere.
        float dLat = latB - latA, dLon = (lonB - lonA) * Mth.cos((latA + latB) / 2f);
        float len = Mth.sqrt(dLat * dLat + dLon * dLon);
        if (len < 1e-5f) return;
        // The perpendicular is turned back into longitude units by dividing by the cosine, floored
        // at 0.2 near the apex; a zero-length seam draws nothing.
        float nLat = -dLon / len * width, nLon = dLat / len * width / Math.max(0.2f, Mth.cos((latA + latB) / 2f));
        quad(vc, pose, floor, at(latA + nLat, lonA + nLon, r), at(latB + nLat, lonB + nLon, r),
                at(latB - nLat, lonB - nLon, r), at(latA - nLat, lonA - nLon, r), argb, argb);
    }

    /* ===================== fissures + corona (absolute / eclipse skin) ===================== */

    private record Fissure(int group, int fork, float[] p) {}

    /**
     * FISSURE_GROUPS is a compile-time constant, so fissures() sees 40 even though it is declared
     * below this line.
     */
    private static final Fissure[] FISSURES = fissures();
    private static final int FISSURE_GROUPS = 40;
    /**
     * renderHard sets this only around its call to render; skin, line and render's seams and
     * horizon read it to pick the eclipse palette.
     */
    private static boolean eclipse; // set during the eclipse-skin passes
    static final int ICE = 0x6FE3FF, CORONA = 0xFFE7A8, MAGENTA = 0xD24BFF, SKY = 0x3FA8FF, ORCHID = 0xFF5FD8;

    private static Fissure[] fissures() {
        // The fixed seed gives the same crack layout on every run.
        Random r = new Random(4242L);
        List<Fissure> out = new ArrayList<>();
        for (int g = 0; g < FISSURE_GROUPS; g++) {
            float u = (g * 0.6180339f + 0.31f) % 1.0f;
            float lat = (float) Math.asin(0.06f + 0.80f * u); // start latitudes spread by the golden ratio
            // Each group starts a fixed longitude step further round than the last.
            float lon = g * 2.3999631f;
            float dir = r.nextFloat() * (float) (2 * Math.PI);
            // Trunks have 16 to 24 points, steps of 0.04 rad and a jag of 0.9 rad.
            float[] trunk = walk(r, lat, lon, dir, 16 + r.nextInt(9), 0.04f, 0.9f);
            out.add(new Fissure(g, 0, trunk));
            int forks = 2 + r.nextInt(2);
            for (int f = 0; f < forks; f++) {
                // A branch starts at trunk point 3 or later, at most point n − 3 (e.g. 3 to 13 for
                // a 16-point trunk), and leaves at 0.5 to 1.1 rad to either side. Its start index
                // becomes fork, which delays its opening in the drawing pass.
                int at = 3 + r.nextInt(trunk.length / 2 - 5);
                float side = (r.nextBoolean() ? 1 : -1) * (0.5f + r.nextFloat() * 0.6f);
                float[] branch = walk(r, trunk[2 * at], trunk[2 * at + 1], dir + side, 6 + r.nextInt(7), 0.035f, 1.1f);
                out.add(new Fissure(g, at, branch));
            }
        }
        return out.toArray(new Fissure[0]);
    }

    private static float[] walk(Random r, float lat, float lon, float dir, int n, float step, float jag) {
        // Each point is recorded before the step, so the path starts exactly at the given point.
        float[] p = new float[n * 2];
        for (int i = 0; i < n; i++) {
            p[2 * i] = lat;
            p[2 * i + 1] = lon;
            dir += (r.nextFloat() - 0.5f) * jag;
            // Latitude is held between 0.015 and 0.05 rad below the apex; the longitude step is
            // divided by the cosine (floored at 0.3) so steps near the top stay similar in length
            // on the sphere.
            lat = Mth.clamp(lat + Mth.sin(dir) * step, 0.015f, (float) (Math.PI / 2) - 0.05f);
            lon += Mth.cos(dir) * step / Math.max(0.3f, Mth.cos(lat));
        }
        return p;
    }

    /** Cracks that grow in snaps along their paths, flash as they open, then widen and cool. */
    private static void fissures(VertexConsumer vc, PoseStack.Pose pose, float floor, float alpha, float top,
                                 float below, float t, int bornThrough, IntToDoubleFunction ageOf,
                                 int bright, int core, int tipColour) {
        // snap is the age at which a crack reaches full length, shut the age over which it widens,
        // and fork the extra delay per trunk index of a branch's start.
        final float snap = 3f, shut = 18f, fork = 0.5f;
        float limit = Math.min(top, below);
        // Forty slots are more than the longest path (a 24-point trunk), so no path is cut short
        // by the buffer.
        float[] lat = new float[40], lon = new float[40];
        for (Fissure f : FISSURES) {
            if (f.group() >= bornThrough) continue;
            // A branch starting at trunk point 5 opens 2.5 units after its trunk.
            float age = (float) ageOf.applyAsDouble(f.group()) - f.fork() * fork;
            if (age <= 0) continue;
            int n = f.p().length / 2;
            // Growth comes in thirds: age 0.5 gives 1/3, age 1.5 gives 2/3, and any age above 2
            // gives full reach. For a 19-point path that is reach 6, 12 and 18.
            float grow = (float) Math.ceil(Math.min(1f, age / snap) * 3) / 3; // three discrete snaps to full reach
            int reach = Math.max(1, Math.round(grow * (n - 1)));
            int m = 0;
            for (int i = 0; i <= reach && i < n && m < lat.length; i++) {
                float la = f.p()[2 * i];
                // The path stops at its first point above the limit; later points are dropped even
                // if they dip back below it.
                if (la > limit) break;
                lat[m] = la;
                lon[m++] = f.p()[2 * i + 1];
            }
            if (m < 2) continue;
            // glow is 1 when a crack opens, about 0.37 at age 6, and effectively 0 for
            // already-open groups aged 999.
            float glow = (float) Math.exp(-age / 6f);
            // Width eases from 45% to full over 18 units of age.
            float widen = 0.45f + 0.55f * Fx.ease(Math.min(1f, age / shut));
            // The bright tip travels along n + 6 positions, so it spends a stretch past the end
            // before it comes round again.
            float tipAt = (t * 0.25f + f.group() * 3.1f + f.fork()) % (n + 6);
            float w0 = (f.fork() > 0 ? 0.0042f : 0.0058f) * widen;
            // A wide halo (3.4 to 5 times the core width) in the bright colour goes down first,
            // then the narrow core on top.
            ribbon(vc, pose, floor, lat, lon, m, w0 * (3.4f + 1.6f * glow),
                    i -> Fx.argb(Math.min(1f, alpha * (0.2f + 0.45f * glow)), bright));
            ribbon(vc, pose, floor, lat, lon, m, w0, i -> {
                // The travelling tip adds a triangular bump of up to 0.35 within two points of
                // tipAt.
                float live = Math.max(0, 1f - Math.abs(i - tipAt) / 2f) * 0.35f; // ceaseless motion along the crack
                return Fx.argb(Math.min(1f, alpha * (0.75f + 0.25f * Math.max(live, glow))),
                        mix(Math.max(live, glow * 0.85f), core, tipColour));
            });
        }
    }

    /** Flat ribbon along a polyline on the sphere, tapered at both ends. */
    private static void ribbon(VertexConsumer vc, PoseStack.Pose pose, float floor, float[] la, float[] lo, int m,
                               float w, IntUnaryOperator argb) {
        final float r = 25.95f;
        float[] prevA = null, prevB = null;
        int prevC = 0;
        for (int i = 0; i < m; i++) {
            // The direction at each point comes from its neighbours, one-sided at the two ends.
            int ia = Math.max(0, i - 1), ib = Math.min(m - 1, i + 1);
            float co = Math.max(0.25f, Mth.cos(la[i]));
            float dLat = la[ib] - la[ia], dLon = (lo[ib] - lo[ia]) * co;
            float len = Mth.sqrt(dLat * dLat + dLon * dLon);
            // Coincident neighbours would divide by zero, so len falls back to 1.
            if (len < 1e-6f) len = 1f;
            // Width is zero at the last point and full two points before it; the start is held at
            // 60%, then 80%, then full. For m = 5: i = 0 gives 0.6, i = 3 gives 0.5, i = 4 gives
            // 0.
            float taper = Math.min(1f, (m - 1 - i) / 2f) * (0.6f + 0.4f * Math.min(1f, i / 2f));
            float nLat = -dLon / len * w * taper, nLon = dLat / len * w * taper / co;
            float[] a = at(la[i] + nLat, lo[i] + nLon, r), b = at(la[i] - nLat, lo[i] - nLon, r);
            int c = argb.applyAsInt(i);
            // Each quad joins the previous cross-section to this one; the first point only seeds
            // prev.
            if (prevA != null) quad(vc, pose, floor, prevA, prevB, b, a, prevC, c);
            prevA = a;
            prevB = b;
            prevC = c;
        }
    }

    /** The eclipse dome: the same shell in eclipse colours, with a corona ring and flares. */
    static void renderHard(VertexConsumer vc, PoseStack.Pose pose, float floor, float alpha, float rise,
                           float t, float flash, float slam) {
        eclipse = true;
        // Slam drives render's fury wash here, and the finally clears the flag even if render
        // throws.
        try { render(vc, pose, floor, alpha, rise, t, flash, slam); } finally { eclipse = false; }
        if (alpha <= 0.005f || rise <= 0.005f) return;
        float top = closed(rise);
        // At slam 1 the corona and flares vanish.
        float calm = 1f - slam; // the corona fades as slam grows
        float coronaLat = 1.2252212f; // latitude of the corona ring
        if (coronaLat < top) {
            band(vc, pose, floor, coronaLat, 0.012f, t * 0.002f, Fx.argb(Math.min(1f, 0.7f * alpha * calm), CORONA));
            band(vc, pose, floor, coronaLat, 0.035f, -t * 0.002f, Fx.argb(Math.min(1f, 0.16f * alpha * calm), CORONA));
            for (int i = 0; i < 36; i++) { // prominences hanging below the ring
                float lon = i * (float) (2 * Math.PI) / 36 + t * 0.003f;
                float h = 0.05f + 0.07f * (float) Math.pow(0.5f + 0.5f * Mth.sin(i * 2.3f + t * 0.05f), 3);
                // Each prominence hangs from coronaLat − h up to 0.015 below the ring, clipped to
                // top, and is skipped when nothing is left.
                float la = coronaLat - h, lb = Math.min(top, coronaLat - 0.015f);
                if (lb <= la) continue;
                seam(vc, pose, floor, la, lon, lb, lon, 0.006f,
                        Fx.argb(Math.min(1f, 0.45f * alpha * calm), CORONA));
            }
        }
        // flares: short trails climbing the dome along fixed meridians
        for (int i = 0; i < 12; i++) {
            float lon = i * (float) (2 * Math.PI) / 12 + 0.13f;
            // The head cycles through 1.3 quarter turns, so during part of each cycle it is above
            // the apex and every segment is skipped, leaving a pause between climbs.
            float head = ((t * 0.006f + i * 0.37f) % 1.3f) * (float) (Math.PI / 2);
            for (int s = 0; s < 6; s++) {
                // Six trailing segments of 0.045 rad each; segments below the horizon or above the
                // rising edge are skipped.
                float la = head - (s + 1) * 0.045f, lb = head - s * 0.045f;
                if (la < 0 || lb > top) continue;
                // k goes from 1 at the head to 1/6 at the tail, thinning and dimming the trail.
                float k = 1f - s / 6f;
                seam(vc, pose, floor, la, lon, lb, lon, 0.004f + 0.004f * k,
                        Fx.argb(Math.min(1f, alpha * 0.6f * k * calm), mix(lb / (float) (Math.PI / 2), ICE, ORCHID)));
            }
        }
    }

    /* ===================== shared pieces ===================== */

    /** 0→1 lava factor for a skin latitude: 1 = fully crimson. */
    private static float red(float lat, float fury) {
        if (fury <= 0f) return 0f;
        if (fury >= 1f) return 1f;                  // ≥100%: the dome is lava permanently
        float front = fury * 1.35f;                 // the front climbs from the horizon up to the crown
        // The heat is a smoothstep over 0.35 of normalised latitude below the front. At fury 0.5
        // (front 0.675) the horizon is 1, latitude π/4 is 0.5, and normalised latitude 0.675 and
        // above is 0.
        float k = Fx.clamp01((front - lat / (float) (Math.PI / 2)) / 0.35f);
        return k * k * (3f - 2f * k);
    }

    private static int mix(float t, int lo, int hi) {
        // Both colours are made opaque for the blend and the alpha is then stripped, so mix
        // returns plain RGB with t clamped to 0..1.
        return Fx.lerpArgb(Fx.clamp01(t), 0xFF000000 | lo, 0xFF000000 | hi) & 0xFFFFFF;
    }

    /** One flat patch of the shell between two latitudes and two longitudes. */
    private static void patch(VertexConsumer vc, PoseStack.Pose pose, float floor, float la, float lb,
                              float oa, float ob, int c) {
        float r = HeartProtocol.DOME;
        quad(vc, pose, floor, at(la, oa, r), at(la, ob, r), at(lb, ob, r), at(lb, oa, r), c, c);
    }

    private static int skin(float lat, float alpha, float flash, float red, float beat) {
        float h = Fx.clamp01(lat / (float) (Math.PI / 2) * 1.3f);
        // red chooses between the cool gradient (eclipse or Heart palette) and the ember-to-blood
        // gradient at the same height; flash then pulls toward white.
        int c = mix(red, eclipse ? mix(h, ICE, MAGENTA) : mix(h, MINT, VIOLET), mix(h, EMBER, BLOOD));
        c = mix(flash, c, WHITE);
        // Alpha is a faint 0.035 base, raised by heat, by heat during the beat, and by up to 0.12
        // from flash.
        return Fx.argb(Math.min(1f, alpha * (0.035f + 0.02f * red + 0.045f * red * beat + 0.12f * flash)), c);
    }

    /** Projection-cell lines, redder when angry — the geometry starts bleeding. */
    private static int line(float lat, float alpha, float flash, float red) {
        // Unlike skin, h is not scaled, so the line gradient reaches its top colour only at the
        // apex.
        float h = Fx.clamp01(lat / (float) (Math.PI / 2));
        int c = mix(red, eclipse ? mix(h, SKY, ORCHID) : mix(h, TEAL, VIOLET), mix(h, EMBER, CRIMSON));
        return Fx.argb(Math.min(1f, alpha * (0.45f + 0.5f * flash)), mix(flash, c, WHITE));
    }

    /** Scales the alpha byte of an ARGB colour. */
    private static int scale(int argb, float k) {
        // The alpha byte is multiplied by k and truncated while the RGB bits are kept; an alpha
        // byte of 200 with k 0.6 becomes 120.
        return (int) ((argb >>> 24) * k) << 24 | (argb & 0xFFFFFF);
    }

    private static void quad(VertexConsumer vc, PoseStack.Pose pose, float floor, float[] a, float[] b,
                             float[] c, float[] d, int ca, int cc) {
        // a and b take ca and c and d take cc; every caller passes the lower edge first, so colour
        // shades from the lower to the upper edge.
        Fx.col(vc, pose, a[0], floor + a[1], a[2], ca);
        Fx.col(vc, pose, b[0], floor + b[1], b[2], ca);
        Fx.col(vc, pose, c[0], floor + c[1], c[2], cc);
        Fx.col(vc, pose, d[0], floor + d[1], d[2], cc);
    }

    /** A full ring around the dome between lat ± width, rotated by {@code spin}. */
    private static void band(VertexConsumer vc, PoseStack.Pose pose, float floor, float lat, float width, float spin, int argb) {
        final float r = HeartProtocol.DOME;
        // The ring is clipped to the range 0 to π/2, so a band at the horizon or the apex stays on
        // the shell.
        float la = Math.max(0f, lat - width), lb = Math.min((float) (Math.PI / 2), lat + width);
        for (int j = 0; j < SEGMENTS; j++) {
            // 72 slices rotated by spin; a zero spin keeps the ring still.
            float oa = spin + (float) (2 * Math.PI) * j / SEGMENTS;
            float ob = spin + (float) (2 * Math.PI) * (j + 1) / SEGMENTS;
            quad(vc, pose, floor, at(la, oa, r), at(la, ob, r), at(lb, ob, r), at(lb, oa, r), argb, argb);
        }
    }

    private static void meridian(VertexConsumer vc, PoseStack.Pose pose, float floor, float lon, float width, float top, int argb) {
        final float r = HeartProtocol.DOME;
        int steps = 12;
        for (int i = 0; i < steps; i++) {
            float la = top * i / steps, lb = top * (i + 1) / steps;
            float wa = width / Math.max(0.15f, Mth.cos(la)), wb = width / Math.max(0.15f, Mth.cos(lb));
            quad(vc, pose, floor, at(la, lon - wa, r), at(la, lon + wa, r),
                    at(lb, lon + wb, r), at(lb, lon - wb, r), argb, argb);
        }
    }
}

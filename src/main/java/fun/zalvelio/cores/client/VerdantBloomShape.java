package fun.zalvelio.cores.client;

/*
 * Geometry of the verdant bloom: the stem's carrier curve, twelve petals in two
 * staggered rings of six around a rising heart, the leaves along the stem, and
 * the petals falling away one by one.  Everything is in unscaled units; q is the
 * normalised time of the activation and b the normalised burst point.
 */
public final class VerdantBloomShape {

    /** Petals in the outer ring (the inner ring has the same count). */
    public static final int OUTER = 6;
    /** Total petals over both staggered rings. */
    public static final int PETALS = 12;

    /** Grid resolution of one petal surface: {@code ROWS} along the petal,
     *  {@code COLS} across. */
    public static final int ROWS = 10;
    public static final int COLS = 4;

    public static final float TOP = 5.55f;
    public static final float SEEDS = 0.70f;

    /**
     * Alternates an outer petal with an inner one and jumps about half a turn between pairs, so
     * neighbouring petals never drop one after another. It must hold each index 0–11 exactly once,
     * because detach searches it.
     */
    private static final int[] FALL_ORDER = { 0, 6, 3, 9, 1, 7, 4, 10, 2, 8, 5, 11 };

    public record Point(float x, float y, float z) {
    }

    private VerdantBloomShape() {
    }

    private static float clamp(float x) {
        return Math.max(0.0F, Math.min(1.0F, x));
    }

    /**
     * Quintic ease 6t⁵−15t⁴+10t³ on the clamped input. It is 0 at or below 0 and 1 at or above 1,
     * with zero slope at both ends, so every phase built on it starts and stops without a jump.
     */
    private static float ease(float x) {
        double t = clamp(x);
        return (float) (t * t * t * (t * (t * 6.0D - 15.0D) + 10.0D));
    }

    /**
     * Goes from 0 at x=0 to 1 at x=1 and overshoots on the way, peaking at about 1.07 near x≈0.61.
     */
    private static float backOut(float x) {
        float t = clamp(x) - 1.0F;
        return 1.0F + t * t * (2.4F * t + 1.4F);
    }

    // ===== phases (q = normalised time, b = normalised burst point) ==========

    /** The root bed's visibility: eases in early, out again near the end. */
    public static float roots(float q) {
        // Eases in over q 0–0.26 and out over q 0.84–0.96.
        return ease(q / 0.26F) * (1.0F - ease((q - 0.84F) / 0.12F));
    }

    /** The bloom's alpha envelope: fades in over q = .12–.17, out over .93–.99. */
    public static float alpha(float q) {
        return ease((q - 0.12F) / 0.05F) * (1.0F - ease((q - 0.93F) / 0.06F));
    }

    /** How far the heart has risen, from q = 0.13 up to shortly before the burst. */
    public static float ascent(float q, float b) {
        // The ramp runs from q=0.13 to q=b−0.04 (b=0.6: 0.13→0.56). It only runs forward while b
        // is above 0.17.
        return ease((q - 0.13F) / (b - 0.17F));
    }

    /** Growth ramp just before the burst. */
    public static float swell(float q, float b) {
        // Runs from q=b−0.16 to q=b−0.02.
        return ease((q - (b - 0.16F)) / 0.14F);
    }

    /** The unfurl o: the bud cracks open slightly just before the burst, then
     *  pops fully open (with overshoot) right after it. */
    public static float opening(float q, float b) {
        // The crack rises to 0.07 and reaches it exactly at q=b, where backOut(0)=0, so o is
        // continuous there. It ends at 0.07+0.93=1 but can reach about 1.07 during the overshoot.
        float crack = 0.07F * ease((q - (b - 0.05F)) / 0.05F);
        return q < b ? crack : crack + 0.93F * backOut((q - b) / 0.05F);
    }

    /** The bloom's spin: it turns while it rises and keeps turning slowly after
     *  the burst. */
    public static float spin(float q, float b) {
        // Starts at 2.5π and unwinds to 0 as the ascent completes. After the burst it adds 2.2 rad
        // per unit of q.
        return (1.0F - ascent(q, b)) * (float) Math.PI * 2.5F + Math.max(0.0F, q - b) * 2.2F;
    }

    /** When the given petal lets go, staggered by its place in the fall order. */
    public static float detach(int petal) {
        // petal must be 0–11; any other value runs past the end of FALL_ORDER and throws.
        int i = 0;
        while (FALL_ORDER[i] != petal) {
            i++;
        }
        // Example: petal 6 is second in the order, so it lets go at 0.746. The last one (11) lets
        // go at 0.856 and lands at 0.986.
        return 0.735F + 0.011F * i;
    }

    /** Individual fall progress f ∈ [0,1] (0 = still on the bloom). */
    public static float fall(int petal, float q) {
        return clamp((q - detach(petal)) / 0.13F);
    }

    /** The carried heart's place along the stem: climbing and spiralling out and
     *  back in over the rise. */
    public static Point carrier(float ascent) {
        ascent = clamp(ascent);
        double drift = ascent * Math.PI * 2.5D;
        // The radius is zero at both ends and 0.9 at half ascent, so the stem leaves the axis and
        // returns to it under the heart. Its height runs from 1.25 to 5.55.
        float r = 0.9F * (float) Math.sin(Math.PI * ascent);
        return new Point((float) Math.cos(drift) * r, 1.25F + 4.3F * ascent, (float) Math.sin(drift) * r);
    }

    /** The heart's centre at the current ascent. */
    public static Point centre(float q, float b) {
        return carrier(ascent(q, b));
    }

    /** The petals' geometric scale, 0.4 → 1.0 over the swell. */
    public static float growth(float q, float b) {
        return 0.4F + 0.6F * swell(q, b);
    }

    /** Outer petals sit at k·60°, the inner six cover the gaps at 30° + k·60°;
     *  the whole flower turns with the spin. */
    public static float angle(int petal, float q, float b) {
        boolean outer = petal < OUTER;
        // petal % OUTER gives the slot within the ring; the inner ring adds π/6 (30°).
        return (float) (Math.PI * 2.0D * (petal % OUTER) / OUTER + (outer ? 0.0D : Math.PI / 6.0D))
                + spin(q, b);
    }

    // ===== the petal ==========================================================

    /** One point of one petal on the bloom.  Curl, curvature and cup of the
     *  petal follow the opening progress o (0 bud → 1 open):
     *  <pre>
     *    outer: φ₀ = lerp(o, 0.7, 1.05)   κ = lerp(o, −1.6, 0.45)
     *    inner: φ₀ = lerp(o, 0.6, 0.55)   κ = lerp(o, −1.4, 0.25)
     *    cup = lerp(o, 0.55, 0.35), 0.35 once fully open
     *  </pre> */
    public static Point point(int petal, float u, float v, float q, float b) {
        boolean outer = petal < OUTER;
        float o = opening(q, b);
        float g = growth(q, b);

        float phi0 = outer ? lerp(o, 0.7F, 1.05F) : lerp(o, 0.6F, 0.55F);
        float kappa = outer ? lerp(o, -1.6F, 0.45F) : lerp(o, -1.4F, 0.25F);
        // o can exceed 1 during the overshoot, where the lerp would drop the cup below 0.35, so it
        // is held at 0.35.
        float cup = o < 1.0F ? lerp(o, 0.55F, 0.35F) : 0.35F;

        Point c = centre(q, b);
        return blade(c, angle(petal, q, b),
                (outer ? 0.25F : 0.14F) * g, (outer ? 3.8F : 2.7F) * g, (outer ? 1.3F : 1.05F) * g,
                phi0, kappa, cup, 0.06F * g * clamp(o), u, v);
    }

    /** One leaf on the stem: the petal surface at its own proportions, with no
     *  ruffle. */
    public static Point leaf(Point base, float angle, float size, float u, float v) {
        // size 0→1 also unrolls the leaf: φ₀ goes 0.25→1.05 and κ goes −0.4→0.55.
        return blade(base, angle, 0.04F * size, 1.0F * size, 0.38F * size,
                lerp(size, 0.25F, 1.05F), lerp(size, -0.4F, 0.55F), 0.30F, 0.0F, u, v);
    }

    /** The shared petal parametrisation.  (u,v) ∈ [0,1]×[−1,1] maps to
     *  <pre>
     *    φ(u)  = φ₀ + κ·u
     *    radial = L/κ·(cos φ₀ − cos φ),  up = L/κ·(sin φ − sin φ₀)
     *             (straight limit for κ→0: radial = L·u·sin φ₀, up = L·u·cos φ₀)
     *    W(u)  = width·sin(π·u^0.7)·(1−0.25u)
     *    lift  = CUP·v²·W + RUFFLE·sin(6π·u)·|v|
     *    rr = off + radial − lift·cos φ     yy = up + lift·sin φ     tt = v·W
     *  </pre>
     *  rotated by {@code angle} around the vertical axis through {@code base}:
     *  rr radially out, yy up, tt tangentially around. */
    private static Point blade(Point base, float angle, float off, float length, float width,
            float phi0, float kappa, float cup, float ruffle, float u, float v) {
        float phi = phi0 + kappa * u;
        float radial;
        float up;
        // Near-zero κ would divide by almost nothing. φ is measured from the vertical, so the
        // straight case is the small-κ limit of the arc.
        if (Math.abs(kappa) < 1.0e-4F) {
            radial = length * u * (float) Math.sin(phi0);
            up = length * u * (float) Math.cos(phi0);
        } else {
            radial = length / kappa * (float) (Math.cos(phi0) - Math.cos(phi));
            up = length / kappa * (float) (Math.sin(phi) - Math.sin(phi0));
        }
        // Zero at u=0 and u=1, so the blade is pinched at root and tip. The u^0.7 moves the widest
        // point toward the root, to about u≈0.37 before the taper.
        float w = width * (float) Math.sin(Math.PI * Math.pow(u, 0.7D)) * (1.0F - 0.25F * u);
        float lift = cup * v * v * w + ruffle * (float) Math.sin(6.0F * Math.PI * u) * Math.abs(v);
        // lift acts along (−cos φ, sin φ), which is perpendicular to the curve's tangent (sin φ,
        // cos φ). The cup therefore bends the surface off the midline rather than along it.
        float rr = off + radial - lift * (float) Math.cos(phi);
        float yy = up + lift * (float) Math.sin(phi);
        float tt = v * w;

        float ca = (float) Math.cos(angle);
        float sa = (float) Math.sin(angle);
        // rr points along (cos a, sin a) in the x–z plane, and tt along (−sin a, cos a).
        return new Point(base.x + ca * rr - sa * tt, base.y + yy, base.z + sa * rr + ca * tt);
    }

    // ===== the fall ===========================================================

    /** A falling petal keeps its shape from its detach moment, tumbles about its
     *  root and drifts outward, down and sideways. */
    public static Point fallen(int petal, float u, float v, float q, float b) {
        float f = fall(petal, q);
        // Once falling, the shape is frozen at the detach moment, so later spin and opening no
        // longer move the petal.
        float at = f > 0.0F ? detach(petal) : q;
        Point p = point(petal, u, v, at, b);
        if (f <= 0.0F) {
            return p;
        }
        // At u=0 the width is zero and the arc has no length, so this is the petal's attachment
        // point at base + off.
        Point root = point(petal, 0.0F, 0.0F, at, b);
        float a = angle(petal, at, b);
        float ca = (float) Math.cos(a);
        float sa = (float) Math.sin(a);

        double tumble = -f * 3.4D;
        float dx = p.x - root.x;
        float dy = p.y - root.y;
        float dz = p.z - root.z;
        // Offset from the root split into the petal's own radial (r) and tangential (t2) parts.
        float r = dx * ca + dz * sa;
        float t2 = -dx * sa + dz * ca;
        // Rotates in the radial–vertical plane; at f=1 the tumble is −3.4 rad, a little past half
        // a turn.
        float r2 = (float) (r * Math.cos(tumble) - dy * Math.sin(tumble));
        float y2 = (float) (r * Math.sin(tumble) + dy * Math.cos(tumble));

        float out = 4.5F * f;
        // Falls on a curve, 7.5 down at f=1, while drifting 4.5 outward linearly. The sway of ±0.8
        // is phased by petal index.
        float down = 7.5F * f * f;
        float sway = 0.8F * (float) Math.sin(f * 9.0F + petal);
        float x = root.x + ca * (r2 + out) - sa * (t2 + sway);
        float z = root.z + sa * (r2 + out) + ca * (t2 + sway);
        return new Point(x, root.y + y2 - down, z);
    }

    private static float lerp(float t, float a, float b) {
        return a + (b - a) * t;
    }
}

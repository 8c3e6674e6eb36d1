package fun.zalvelio.cores.client;

/**
 * The kinematics of the orrery's satellites.
 *
 * <p>Every satellite's place is a smooth function of the phase {@code p}, the
 * elapsed ticks and the time since the burst (negative before it).
 */
public final class OrbitalMotion {

    /** The number of satellites. */
    public static final int SATELLITES = 12;

    /** A satellite's coordinate relative to the orrery's origin. */
    public record Point(float x, float y, float z) {}

    private OrbitalMotion() {}

    /**
     * The argument passed to smooth is 0 at p = at and 1 at p = at + span.
     */
    private static float in(float p, float at, float span) {
        return PulsarSequence.smooth((p - at) / span);
    }

    /**
     * The height of the orbits' centre, rising early in the phase.
     */
    public static float centre(float p) {
        return 1.5f + 5.5f * in(p, 0.035f, 0.25f);
    }

    /**
     * The orbit radius: it grows early in the phase and contracts later; after
     * a burst it is driven by the time since the burst alone, swelling outward.
     */
    public static float radius(float p, float sinceBurst) {
        float r = (1.5f + 5.0f * in(p, 0.020f, 0.20f)) * (1.0f - 0.8f * in(p, 0.36f, 0.19f));
        // After a burst, the phase no longer affects the radius.
        if (sinceBurst >= 0f) {
            r = 1.3f + 6.2f * in(sinceBurst, 0f, 38f);
        }
        return r;
    }

    /**
     * Where satellite {@code i} is now. Satellites come in mirrored pairs, one
     * pair per orbital plane; the planes tilt against one another with their
     * index, align towards a common flat tilt as the phase advances, and after a
     * burst the orbits are released into a vertical wave before settling again.
     */
    public static Point point(int i, float ticks, float p, float sinceBurst) {
        // Satellites 2k and 2k+1 share ring k, so 12 satellites make six rings. dir mirrors the
        // odd one through the vertical axis at the orbit centre.
        int ring = i / 2;
        float dir = (i % 2 == 0) ? 1f : -1f;
        // Each ring is 3.5% smaller than the one before; ring 5 runs at 82.5%.
        float r = radius(p, sinceBurst) * (1f - ring * 0.035f);
        // The quadratic term makes the orbit speed up. At 100 ticks the angle is 11 + 0.8 rad,
        // plus a 30° offset per ring.
        float a = ticks * 0.11f + ticks * ticks * 0.00008f + ring * (float) Math.PI / 6f;
        float mesh = in(p, 0.30f, 0.22f) * (1f - in(sinceBurst, 0f, 44f));
        float tilt = (0.35f + ring * 0.43f) * (1f - mesh) + 0.08f * mesh;
        float planes = in(sinceBurst, 4f, 56f) * (1f - in(p, 0.80f, 0.15f));
        float fx = (float) Math.cos(a) * r;
        // The 0.72 factor flattens each orbit into an ellipse.
        float fz = (float) Math.sin(a) * r * 0.72f;

        float x = fx;
        float z = fz * (float) Math.cos(tilt);
        float y = -fz * (float) Math.sin(tilt);
        y = y * (1f - planes) + (float) Math.sin(a * 2 + ring * 0.5) * r * 0.68f * planes;

        float n = (float) Math.sqrt(x * x + y * y + z * z);
        // The wave term can lift a point beyond r; here it is scaled back to distance r.
        if (n > r) { // keep the satellite within the orbit radius
            x *= r / n; y *= r / n; z *= r / n;
        }

        // the plane precesses about the vertical axis; the pair mirrors each other
        float pre = ring * (float) Math.PI / 3f + ticks * 0.018f;
        float px = x * (float) Math.cos(pre) + z * (float) Math.sin(pre);
        float pz = -x * (float) Math.sin(pre) + z * (float) Math.cos(pre);
        return new Point(dir * px, centre(p) + dir * y, dir * pz);
    }
}

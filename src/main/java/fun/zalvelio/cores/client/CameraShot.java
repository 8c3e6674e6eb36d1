package fun.zalvelio.cores.client;

/**
 * Pure cinematic-camera choreography: an orbit around the block with
 * a gentle dolly, a rise and fall, and a roll, given as a position
 * and a focus relative to the block centre. Free of Minecraft types.
 */
public final class CameraShot {
    private CameraShot() {}

    public record Point(double x, double y, double z) {}

    /**
     * @param camera position relative to the block centre
     * @param focus  look-at point relative to the block centre
     * @param weight blend towards this shot (0 = current camera,
     *               1 = full cinematic), smoothed across the scene's
     *               ends so the move never hard-cuts in either
     * @param roll   degrees of camera roll (a gentle dutch angle)
     */
    public record Shot(Point camera, Point focus, float weight, float roll) {}

    private static double smooth(double x) {
        x = Math.max(0.0, Math.min(1.0, x));
        // Smootherstep (6x^5 - 15x^4 + 10x^3) clamped to 0..1; its slope and curvature are zero at
        // both ends.
        return x * x * x * (x * (x * 6.0 - 15.0) + 10.0);
    }

    /**
     * The cinematic move for a scene at {@code elapsed} of {@code length}
     * ticks: an arc sweeping about 7.4 rad around the block, an orbit
     * that tightens slightly mid-scene (wider for large cores), and a
     * camera height that rises and falls over the scene.
     *
     * @param azimuth start bearing around the block
     * @param focus   height of the look-at point above the block centre
     */
    public static Shot sample(double elapsed, double length, boolean large, double azimuth, double focus) {
        return sample(elapsed, length, large, azimuth, focus, focus, 1.0);
    }

    /**
     * The move with a separate camera base: {@code focus} is the
     * look-at height, {@code height} the base the camera's rise starts
     * from, and {@code span} scales the orbit radius.
     */
    public static Shot sample(
            double elapsed, double length, boolean large, double azimuth, double focus, double height, double span) {
        double q = Math.max(0.0, Math.min(1.0, elapsed / length));
        // The sweep's rate is 1 - cos(2πq), which is zero at both ends and twice the average at
        // mid-scene, so the orbit starts and stops still. At q = 0.5 it has covered half of the
        // 7.41 rad.
        double sweep = 7.414158662471912 * (q - Math.sin(2.0 * Math.PI * q) / (2.0 * Math.PI));
        double angle = azimuth + sweep;

        // Wider orbit for large cores, tightening slightly mid-scene.
        double radius = span * (large ? 29 : 21) * (1.0 - 0.19 * Math.pow(Math.sin(Math.PI * q), 2));
        double cx = Math.sin(angle) * radius;
        double cz = Math.cos(angle) * radius;
        // The camera sits 4 blocks above height at both ends and 12 above at mid-scene.
        double cy = height + 4.0 + 8.0 * Math.sin(Math.PI * q) + 2.0 * Math.sin(2.0 * Math.PI * q);

        // Ease in over the first 56 ticks and back out over the last 52.
        float weight = (float) (smooth(elapsed / 56.0) * (1.0 - smooth((elapsed - (length - 52.0)) / 52.0)));
        return new Shot(new Point(cx, cy, cz), new Point(0, focus, 0), weight,
                (float) (Math.sin(2.0 * Math.PI * q) * 1.4 * weight));
    }
}

package fun.zalvelio.cores.client;

/**
 * Shape functions for the pressure front of an inflating bubble — deformations
 * applied over a sphere mesh, kept in one place so every renderer that reads
 * the crest uses the same shape.
 */
public final class PressureSurface {
    private PressureSurface() {}

    /**
     * The crest radius at an angle: the front pinched into six lobes, scaled
     * with the {@code radius} it is handed.
     */
    public static float crestRadius(float ward, float radius) {
        // The radius varies by ±2.4%, so radius 10 spans 9.76 to 10.24.
        return radius * (1f + 0.024f * (float) Math.sin(ward * 6f));
    }

    /**
     * The crest height at an angle: six lobes around the circle, proportional
     * to {@code width}.
     */
    public static float crestHeight(float ward, float width) {
        // The height ranges between 0.30 and 0.60 of width.
        return width * (0.45f + 0.15f * (float) Math.cos(ward * 6f));
    }

    /**
     * The radius of an echo shell at a longitude and latitude: six folds that
     * travel around the bubble with its age, fading towards the poles.
     */
    public static float echoRadius(float ward, float along, float radius, float u) {
        // The u term shifts the folds' phase with age, which makes them travel; the amplitude is
        // at most 3.5% of radius.
        return radius * (1f + 0.035f * (float) (Math.sin(ward * 6f + along * 3f - u * 0.09)
                * Math.cos(along * 2f)));
    }
}

/*
 * Static fields carry weather and fog values for rendering, and volatile makes each write visible
 * across threads; drawingLevel and vanillaWeatherDrawn are plain statics without that guarantee.
 */
package fun.zalvelio.continents.mc;

/** Shared weather and fog state for rendering. */
public final class StormState {
    public static volatile float clientRain;
    public static volatile float levelRain;
    public static volatile float levelThunder;
    public static volatile boolean particleRain;
    public static volatile int particleRainKind;
    public static volatile boolean ownWeather;
    public static volatile float clientSnow;
    public static volatile float clientSand;
    public static volatile float clientWind;
    public static volatile float windAngle;
    public static volatile float gust;
    public static volatile float exposure = 1;
    public static volatile boolean fogActive;
    public static volatile float fogStart;
    public static volatile float fogEnd;
    public static volatile float fogColourShare;
    public static boolean drawingLevel;
    public static boolean vanillaWeatherDrawn;

    /** Sky light 10..15 maps to 0..1 through a smoothstep. */
    public static float openSky(int skyLight) {
        // Light of 10 or less gives 0 and light of 15 gives 1; for example, 12 gives t = 0.4, and
        // 0.16 × 2.2 = 0.352.
        float t = Math.max(0f, Math.min(1f, (skyLight - 10) / 5f));
        return t * t * (3f - 2f * t);
    }

    private StormState() {
    }
}

/*
 * Turns the signed winter-coast distance d and the winter value w into snowfall, fog density and
 * wind for the winter continent. Every method returns 0 unless cold(w), and each scales its result
 * by fade(w). Over the sea (d > 0) each effect eases toward its sea value through Weather.smooth(d
 * / COAST).
 */
package fun.zalvelio.continents.core;

/**
 * The blizzard of the winter continent from the signed winter coast distance {@code d}
 * (negative inland) and the winter value {@code w}: light snow on the land, heavier toward the
 * icy sea, and calm where the winter fades out.
 */
public final class Blizzard {

    /** Blocks out from the coast to the full sea storm. */
    private static final double COAST = 400;
    /** Blocks inland over which the coast fog gives way to the land haze. */
    private static final double INLAND = 150;
    /**
     * Base snowfall on land, before fade scales it.
     */
    private static final double LAND_SNOW = 0.3;

    private Blizzard() {}

    public static boolean cold(double w) { return w > 0.5; }

    /** Snowfall 0..1: 0 where it is not cold. */
    public static double snow(double d, double w) {
        if (!cold(w)) return 0;
        // On land the snowfall is fade(w) times 0.3, no matter how far inland.
        return fade(w) * (d <= 0 ? LAND_SNOW : LAND_SNOW + (1 - LAND_SNOW) * Weather.smooth(d / COAST));
    }

    /** Fog density as 1 / visibility in blocks, 0 = none. */
    public static double fogDensity(double d, double w, double seaFog, double coastFog, double landFog) {
        if (!cold(w)) return 0;
        double visibility = d <= 0
                ? coastFog + (landFog - coastFog) * Weather.smooth(-d / INLAND)
                : coastFog + (seaFog - coastFog) * Weather.smooth(d / COAST);
        // The fade scales the density down, which lengthens visibility where winter is weak.
        return fade(w) / visibility;
    }

    /** Wind 0..1: always full over the icy sea, the blizzard front on the land. */
    public static double wind(double d, double w, double front) {
        if (!cold(w)) return 0;
        double sea = d <= 0 ? 0 : Weather.smooth(d / COAST);
        // On land the wind is fade(w) times front.
        return fade(w) * (front + (1 - front) * sea);
    }

    /** 0 where the cold begins (w 0.5), 1 in full winter. */
    private static double fade(double w) { return Weather.smooth((w - 0.5) / 0.5); }
}

/*
 * Colours the preview map by zone. zoneRgb() picks a base colour, blending two shades by
 * continentalness for ocean, deep ocean, lowland and midland. icy() then fades that colour toward
 * snow or ice. Both use mix(), which interpolates each RGB channel with t clamped to 0..1.
 */
package fun.zalvelio.continents.core.preview;

import fun.zalvelio.continents.core.ContinentGenerator.Zone;

/** Flat zone colours for the generator preview ({@link MapImage}). */
public final class PreviewRenderer {

    private PreviewRenderer() {}

    /** The zone's colour; the ocean darkens and the continent's land rises in tone with the continentalness. */
    public static int zoneRgb(Zone zone, double rawContinents) {
        return switch (zone) {
            // t runs from 0 to 1 as rawContinents goes from -0.8 to -0.11. Values outside that
            // range clamp to the end colours.
            case OCEAN -> mix(0x1F4E8C, 0x4A86C8, (rawContinents + 0.8) / 0.69);
            case DEEP_OCEAN -> mix(0x12305E, 0x1F4E8C, (rawContinents + 0.8) / 0.69);
            case BEACH, ISLAND_BEACH -> 0xE3D59A;
            // Lowland spans rawContinents -0.11 to 0.39 and midland 0.3 to 0.8. The midland's
            // start colour is the lowland's end colour.
            case LOWLAND -> mix(0x6FA54A, 0x4E8A36, (rawContinents + 0.11) / 0.5);
            case MIDLAND -> mix(0x4E8A36, 0x8A7A55, (rawContinents - 0.3) / 0.5);
            case MUSHROOM_LAND -> 0x9B7FA6;
            case ISLAND_LAND -> 0x5FA048;
            case ISLAND_SHALLOWS -> 0x5FB2C8;
        };
    }

    /** The colour under winter 0..1: snow on land, ice at sea. */
    public static int icy(int rgb, Zone zone, float winter) {
        // Land blends at most 90% toward snow and sea at most 75% toward ice. Winter above 1 is
        // capped. A negative winter gives t below 0, which mix clamps, so the colour stays
        // unchanged.
        return mix(rgb, zone.isLand() ? 0xF2F5F7 : 0xBCD4E0, Math.min(1, winter) * (zone.isLand() ? 0.9 : 0.75));
    }

    private static int mix(int a, int b, double t) {
        t = Math.max(0, Math.min(1, t));
        // Each channel is a + (b - a)·t, rounded. Halfway between 0x000000 and 0xFFFFFF gives
        // round(127.5) = 128 per channel, which is 0x808080. The result carries no alpha bits.
        int r = (int) Math.round((a >> 16 & 0xFF) + ((b >> 16 & 0xFF) - (a >> 16 & 0xFF)) * t);
        int g = (int) Math.round((a >> 8 & 0xFF) + ((b >> 8 & 0xFF) - (a >> 8 & 0xFF)) * t);
        return r << 16 | g << 8 | (int) Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
    }
}

/*
 * Chooses a map marker icon for a named place. The first word stem found in the lower-cased name
 * and subtitle decides the icon, and the place's kind decides it only when no stem matches.
 */
package fun.zalvelio.continents.core.names;

import java.util.Locale;

/**
 * The map marker icon of a named place (an index into the atlas's marker icons: 1 place, 2 home,
 * 3 flag, 4 fortress, 5 chest, 6 danger, 7 star, 8 cave, 10 lighthouse, 11 port): from words in
 * its name or subtitle, else from its kind.
 */
public final class MapIcons {

    private static final String[] WORDS = {"шторм", "проклят", "пират", "форт", "крепост", "клад", "сокровищ", "пещер",
            "тепуи", "маяк", "порт", "гаван", "бухт"};
    /**
     * Parallel to WORDS: ICONS[k] is the icon for WORDS[k], so the two arrays must keep the same
     * length and order.
     */
    private static final int[] ICONS = {6, 6, 3, 4, 4, 5, 5, 8, 7, 10, 11, 11, 11};

    private MapIcons() {}

    public static int of(MapLabels.Kind kind, String title, String subtitle) {
        String text = (title + " " + subtitle).toLowerCase(Locale.ROOT);
        // Stems match as substrings, tried in array order, and the first hit wins. A name holding
        // both the fort stem and the port stem therefore gets icon 4, not 11.
        for (int k = 0; k < WORDS.length; k++) if (text.contains(WORDS[k])) return ICONS[k];
        // The switch covers every kind and has no default, so adding a kind will not compile until
        // it gets an icon here.
        return switch (kind) {
            case SPAWN_ISLAND -> 2;
            case SEA, OCEAN -> 11;
            case CONTINENT, WINTER_CONTINENT, DESERT_CONTINENT -> 7;
            case ISLAND -> 1;
        };
    }
}

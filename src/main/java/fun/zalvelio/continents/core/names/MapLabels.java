/*
 * Builds the map's label list from the generator's continents and from the world's named seas and
 * island groups. Each label is stamped with its discovery key and with an icon from MapIcons. The
 * order is continents, then oceans, then seas, then the spawn island's group, then the other
 * groups. The returned list is unmodifiable.
 */
package fun.zalvelio.continents.core.names;

import fun.zalvelio.continents.core.ContinentGenerator;

import java.util.ArrayList;
import java.util.List;

/** The names written on the world map, most important first: continents, oceans, seas, the spawn island, island groups. */
public final class MapLabels {

    /** Label kinds; the ordinal goes over the wire, so the order is fixed. */
    public enum Kind { CONTINENT, WINTER_CONTINENT, SEA, OCEAN, ISLAND, SPAWN_ISLAND, DESERT_CONTINENT }

    /** A named place; key is its discovery key (see {@link WorldNames}), icon a map marker icon. */
    public record Label(long key, Kind kind, String name, String subtitle, int icon, double x, double z, double radius) {}

    private MapLabels() {}

    public static List<Label> of(ContinentGenerator gen, WorldNames names) {
        List<Label> out = new ArrayList<>();
        for (ContinentGenerator.Continent c : gen.continents()) {
            // Winter wins over desert when a continent is flagged as both.
            Kind kind = c.winter() ? Kind.WINTER_CONTINENT : c.desert() ? Kind.DESERT_CONTINENT : Kind.CONTINENT;
            add(out, WorldNames.continentKey(c.id()), kind, names.continent(c.id()), WorldNames.continentLabel(c), c.x(), c.z(), c.extent());
        }
        // The seas are walked twice, oceans first, so oceans come before seas even though
        // WorldNames creates the oceans last.
        for (boolean oceans : new boolean[] {true, false}) {
            for (WorldNames.Sea s : names.seas()) {
                if (s.ocean() == oceans) add(out, WorldNames.seaKey(s.id()), oceans ? Kind.OCEAN : Kind.SEA, s.name(), s.label(), s.x(), s.z(), s.radius());
            }
        }
        for (boolean spawn : new boolean[] {true, false}) {
            for (WorldNames.Group g : names.groups()) {
                // A group's first island is its largest and carries the group's type, so a group
                // is the spawn group exactly when that island is the spawn island. WorldNames
                // never builds an empty group, so get(0) always finds an island.
                if ((g.islands().get(0).type() == ContinentGenerator.IslandType.SPAWN) == spawn)
                    add(out, g.key(), spawn ? Kind.SPAWN_ISLAND : Kind.ISLAND, g.name(), g.label(), g.x(), g.z(), g.radius());
            }
        }
        return List.copyOf(out);
    }

    private static void add(List<Label> out, long key, Kind kind, String name, String subtitle, double x, double z, double radius) {
        // The icon comes from the final name and subtitle, so a generated name that happens to
        // contain a keyword stem changes the icon.
        out.add(new Label(key, kind, name, subtitle, MapIcons.of(kind, name, subtitle), x, z, radius));
    }
}

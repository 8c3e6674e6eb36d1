/*
 * Tests WorldNames and MapLabels on the seed-42 world. Every island group needs a unique,
 * non-blank name, and each of its islands must map back to it. Continents and seas need names
 * distinct from the groups and from each other. The label list must carry exactly one entry per
 * discovery key.
 */
package fun.zalvelio.continents.core.names;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fun.zalvelio.continents.core.ContinentGenerator;
import fun.zalvelio.continents.core.ContinentGenerator.IslandType;
import fun.zalvelio.continents.core.ContinentParams;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class WorldNamesTest {

    private static final ContinentGenerator GEN = new ContinentGenerator(42, ContinentParams.DEFAULTS);
    private static final WorldNames NAMES = new WorldNames(GEN, "Остров Первого Причала");

    @Test
    void everyGroupHasItsOwnNameAndTheSpecialLabels() {
        Set<String> seen = new HashSet<>();
        for (WorldNames.Group g : NAMES.groups()) {
            // seen.add returns false on a repeat, so this one set catches duplicate names across
            // groups, continents and seas alike.
            assertTrue(!g.name().isBlank() && seen.add(g.name()), g.name());
            for (ContinentGenerator.Island is : g.islands()) assertSame(g, NAMES.group(is));
        }
        // islandsInArea over ±1e9 is taken as every island, and the group sizes must add up to its
        // count.
        assertEquals(GEN.islandsInArea(-1e9, -1e9, 1e9, 1e9).size(),
                NAMES.groups().stream().mapToInt(g -> g.islands().size()).sum());
        assertTrue(NAMES.groups().size() > 15 && NAMES.groups().stream().anyMatch(g -> g.islands().size() > 1));
        assertEquals("тепуи", label(IslandType.TEPUI));
        assertEquals("остров за штормовым пределом", label(IslandType.STORM));
        // The spawn island's group takes the name passed to the WorldNames constructor.
        assertEquals("Остров Первого Причала", NAMES.group(GEN.spawnIsland()).name());
        for (int c = 0; c < GEN.continents().size(); c++) assertTrue(seen.add(NAMES.continent(c)));
        for (WorldNames.Sea s : NAMES.seas()) assertTrue(seen.add(s.name()), s.name());

        // Sea 0 lies at the origin. A point 10 blocks inside the world's east edge is ocean, while
        // a point 4000 blocks from the origin towards positive z is not.
        assertEquals(0, NAMES.seaAt(0, 0).id());
        assertTrue(NAMES.seaAt(GEN.worldMaxX() - 10, 0).ocean() && !NAMES.seaAt(0, 4000).ocean());
    }

    @Test
    void mapLabelKeysAreTheDiscoveryKeys() {
        List<MapLabels.Label> labels = MapLabels.of(GEN, NAMES);
        // Builds the expected key set from group, continent and sea keys. Equal sizes and equal
        // sets mean every label has its own key and none is missing.
        Set<Long> keys = NAMES.groups().stream().map(WorldNames.Group::key).collect(Collectors.toSet());
        GEN.continents().forEach(c -> keys.add(WorldNames.continentKey(c.id())));
        NAMES.seas().forEach(s -> keys.add(WorldNames.seaKey(s.id())));
        assertEquals(keys.size(), labels.size());
        assertEquals(keys, labels.stream().map(MapLabels.Label::key).collect(Collectors.toSet()));
        assertTrue(!keys.contains(0x7FFD000000000000L));
        // Indexing labels by winterContinent relies on continent labels coming first, in continent
        // order.
        assertEquals(MapLabels.Kind.WINTER_CONTINENT, labels.get(GEN.winterContinent()).kind());
        assertEquals(1, labels.stream().filter(l -> l.kind() == MapLabels.Kind.SPAWN_ISLAND).count());
        assertEquals(4, labels.stream().filter(l -> l.kind() == MapLabels.Kind.OCEAN).count());
    }

    /**
     * Returns the label of the first group whose first island has the given type, and throws when
     * no group matches.
     */
    private static String label(IslandType type) {
        return NAMES.groups().stream().filter(g -> g.islands().get(0).type() == type).findFirst().orElseThrow().label();
    }
}

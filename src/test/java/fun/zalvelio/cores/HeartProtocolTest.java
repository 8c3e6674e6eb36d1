/*
 * Checks that HeartProtocol.plan picks its list of kinds from the hard and absolute bits of the
 * seed. It also checks that HeartAbsolute's island distance moves between apart and touching
 * around the split cycle turn.
 */
package fun.zalvelio.cores;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fun.zalvelio.cores.HeartProtocol.Kind;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class HeartProtocolTest {

    @Test
    void planPicksTheTierFromTheSeedBits() {
        int seed = 0x1234567;
        // Without either bit the plan is the easy tier: it ends in OVERLOAD and uses no extreme or
        // absolute kinds.
        Kind[] easy = HeartProtocol.plan(seed);
        assertEquals(Kind.OVERLOAD, easy[easy.length - 1]);
        assertTrue(Arrays.stream(easy).noneMatch(k -> HeartExtreme.owns(k) || HeartAbsolute.owns(k)));
        assertTrue(Arrays.stream(HeartProtocol.plan(seed | HeartProtocol.HARD_BIT)).allMatch(HeartExtreme::owns));
        assertTrue(Arrays.stream(HeartProtocol.plan(seed | HeartProtocol.ABSOLUTE_BIT)).allMatch(HeartAbsolute::owns));
        // both bits plan as hard
        int both = seed | HeartProtocol.HARD_BIT | HeartProtocol.ABSOLUTE_BIT;
        assertTrue(Arrays.stream(HeartProtocol.plan(both)).allMatch(HeartExtreme::owns));
    }

    @Test
    void splitIslandsEaseApartAcrossTheCycleTurn() {
        // Five ticks into the cycle the islands are apart, five after the turn they touch, and
        // thirty after the turn they are apart again.
        int turn = HeartAbsolute.SPLIT_CYCLE;
        assertEquals(HeartAbsolute.APART, HeartAbsolute.islandDistance(5), 1e-4);
        assertEquals(HeartAbsolute.TOUCH, HeartAbsolute.islandDistance(turn + 5), 1e-4);
        assertTrue(HeartAbsolute.touching(turn + 5));
        assertEquals(HeartAbsolute.APART, HeartAbsolute.islandDistance(turn + 30), 1e-4);
    }
}

/*
 * Pins HeartHardSequence's timeline: its named marks are times, each act function maps a time to a
 * 0-to-1 level, and cube returns an array per cube in which [0] and [2] give its horizontal
 * offset, [1] its height and [5] its visibility.
 */
package fun.zalvelio.cores.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HeartHardSequenceTest {
    /**
     * Tolerance for the float checks; probes such as BURST - 0.001 sit just inside a boundary.
     */
    private static final float E = 1e-4F;

    @Test
    void actsFollowTheirMarks() {
        // The crush eases in, holds to the burst and drops at once.
        assertEquals(0, HeartHardSequence.crush(HeartHardSequence.CRUSH), E);
        // Still full just before BURST, so the drop at BURST is a step rather than a fade.
        assertEquals(1, HeartHardSequence.crush(HeartHardSequence.BURST - 0.001F), E);
        assertEquals(0, HeartHardSequence.crush(HeartHardSequence.BURST), E);
        // Each beat jumps to full and has faded before the next.
        assertEquals(0, HeartHardSequence.beats(HeartHardSequence.BEATS[0] - 0.001F), E);
        assertEquals(1, HeartHardSequence.beats(HeartHardSequence.BEATS[1]), E);
        // Just before the second beat the first has fallen under 0.01.
        assertTrue(HeartHardSequence.beats(HeartHardSequence.BEATS[1] - 0.001F) < 0.01F);
        // The eye opens after the burst and is shut again after EYE_CLOSE + EYE_CLOSE_LEN.
        assertEquals(0, HeartHardSequence.eye(HeartHardSequence.BURST), E);
        assertEquals(1, HeartHardSequence.eye(HeartHardSequence.BURST + HeartHardSequence.EYE_OPEN), E);
        assertEquals(0, HeartHardSequence.eye(HeartHardSequence.EYE_CLOSE + HeartHardSequence.EYE_CLOSE_LEN), E);
        // A monolith's fall accelerates: a quarter of the way down at half its time.
        assertEquals(0.25F, HeartHardSequence.monolith(2, HeartHardSequence.MONOLITHS[2] + HeartHardSequence.FALL / 2), E);
    }

    @Test
    void cubesLaunchInTurnAndAreFlungToTheRim() {
        // Cube 0 launches at 0.10, the last one at 0.2365; each is invisible until then.
        assertEquals(0, HeartHardSequence.cube(39, 0.2360F, 0, 10)[5], E);
        assertEquals(1, HeartHardSequence.cube(39, 0.2370F, 0, 10)[5], E);
        // Flung cubes land between 23 and 24.5 blocks out, low over the floor, and fade at the end.
        for (int i = 0; i < HeartHardSequence.CUBES; i++) {
            // r is the distance from the origin in the x-z plane.
            float[] c = HeartHardSequence.cube(i, 0.7F, 0, 10);
            float r = (float) Math.hypot(c[0], c[2]);
            assertTrue(r >= 23 - E && r <= 24.5F + E && c[1] >= 1.2F - E && c[1] <= 6.2F + E, "cube " + i);
            assertEquals(0, HeartHardSequence.cube(i, HeartHardSequence.DISSOLVE + HeartHardSequence.DISSOLVE_LEN, 0, 10)[5], E);
        }
    }
}

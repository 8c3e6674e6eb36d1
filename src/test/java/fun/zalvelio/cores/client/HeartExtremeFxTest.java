/*
 * Checks the tesseract's warning charge at shared times: each time is split by HeartExtreme into a
 * round and that round's clock, and HeartExtremeFx.charge reads both.
 */
package fun.zalvelio.cores.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fun.zalvelio.cores.HeartExtreme;
import fun.zalvelio.cores.HeartProtocol.Kind;

import org.junit.jupiter.api.Test;

class HeartExtremeFxTest {
    private static float charge(float a) {
        return HeartExtremeFx.charge(Kind.TESSERACT, HeartExtreme.round(Kind.TESSERACT, a), HeartExtreme.at(Kind.TESSERACT, a));
    }

    @Test
    void warningBuildsFromEachRoundsStartToItsWarning() {
        // Round 0 shows from 30 on its clock, round 1 (shared 190) from 40; both go live at 70.
        assertEquals(0.0F, charge(0.0F), 1e-4F);
        assertEquals(0.5F, charge(20.0F), 1e-4F);
        assertEquals(1.0F, charge(40.0F), 1e-4F);
        assertEquals(0.0F, charge(190.0F), 1e-4F);
        // Halfway again: round 1's ramp starts over from zero at shared 190.
        assertEquals(0.5F, charge(205.0F), 1e-4F);
    }
}

/*
 * Samples StormRiftShape for every arm at progress 0.2 before the tear, 0.6 fully open and 1 once
 * sealed, checking alpha, how far the arm has grown, crack width along it and where its centre
 * line starts.
 */
package fun.zalvelio.cores.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StormRiftShapeTest {
    @Test
    void riftTearsOpenFromTheRootAndSealsShut() {
        for (int arm = 0; arm < StormRiftShape.ARMS; arm++) {
            // Nothing before the tear, and nothing left once it has sealed.
            assertEquals(0, StormRiftShape.alpha(0.2F));
            assertEquals(0, StormRiftShape.front(arm, 0.2F));
            assertEquals(0, StormRiftShape.alpha(1));
            assertEquals(0, StormRiftShape.width(arm, 0, 1), 1e-6);
            // Fully open mid-way: the arm has grown out and the crack is widest at the root, a point at the tip.
            assertEquals(1, StormRiftShape.front(arm, 0.6F), 1e-4);
            // The same root width of 1.134 is expected on every arm.
            assertEquals(1.134F, StormRiftShape.width(arm, 0, 0.6F), 1e-3);
            assertEquals(0, StormRiftShape.width(arm, 1, 0.6F), 1e-6);
            // Halfway out, the crack is already narrower than at the root.
            assertTrue(StormRiftShape.width(arm, 0.5F, 0.6F) < StormRiftShape.width(arm, 0, 0.6F));
            // Every arm's centre line starts at the rift's origin.
            StormRiftShape.Point root = StormRiftShape.point(arm, 0, 0.6F, 0);
            assertEquals(0, Math.hypot(root.x(), root.y()), 1e-6);
        }
    }
}

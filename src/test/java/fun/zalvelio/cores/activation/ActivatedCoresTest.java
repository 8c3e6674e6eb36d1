/*
 * Checks that ActivatedCores.clear returns how many positions it removed. Equal block coordinates
 * in two dimensions count as two, and a second clear finds none.
 */
package fun.zalvelio.cores.activation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

class ActivatedCoresTest {

    @Test
    void clearReturnsHowManyWereActivated() {
        ActivatedCores cores = new ActivatedCores();
        cores.add(GlobalPos.of(Level.OVERWORLD, new BlockPos(1, 64, 2)));
        cores.add(GlobalPos.of(Level.END, new BlockPos(1, 64, 2)));
        assertEquals(2, cores.clear());
        assertEquals(0, cores.clear());
    }
}

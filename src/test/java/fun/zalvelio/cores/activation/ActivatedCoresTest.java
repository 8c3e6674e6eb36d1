package fun.zalvelio.cores.activation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

class ActivatedCoresTest {

    @Test
    void addIsTrueOnlyWhenNewAndRemoveAndClearForget() {
        ActivatedCores cores = new ActivatedCores();
        GlobalPos a = GlobalPos.of(Level.OVERWORLD, new BlockPos(1, 64, 2));
        GlobalPos sameInEnd = GlobalPos.of(Level.END, new BlockPos(1, 64, 2));
        assertTrue(cores.add(a));
        assertFalse(cores.add(GlobalPos.of(Level.OVERWORLD, new BlockPos(1, 64, 2))));
        assertTrue(cores.add(sameInEnd));
        assertTrue(cores.remove(a));
        assertFalse(cores.remove(a));
        assertTrue(cores.add(a));
        assertEquals(2, cores.clear());
        assertEquals(0, cores.clear());
    }
}

/*
 * Exercises StructureGuard's named regions on a fresh level: add returns false for a new name and
 * true when it replaces one of the same name, protectedAt tests a box around each centre, and
 * remove returns whether a region went.
 */
package fun.zalvelio.cores.protect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;

class StructureGuardTest {

    @Test
    void regionsAreAddedReplacedListedAndRemoved() {
        ServerLevel level = new ServerLevel(new MinecraftServer() {});
        assertFalse(StructureGuard.protectedAt(level, BlockPos.ZERO));
        // The replacement moves spawn, so ZERO is free below.
        assertFalse(StructureGuard.add(level, "spawn", BlockPos.ZERO, 2));
        assertTrue(StructureGuard.add(level, "spawn", new BlockPos(100, 64, 0), 2));
        StructureGuard.add(level, "gate", new BlockPos(-50, 70, 0), 0);
        // This is 2 off on every axis, about 3.46 blocks in a straight line, yet protected: the
        // radius bounds a box, not a sphere.
        assertTrue(StructureGuard.protectedAt(level, new BlockPos(102, 66, -2)));
        assertFalse(StructureGuard.protectedAt(level, new BlockPos(103, 64, 0)));
        assertFalse(StructureGuard.protectedAt(level, BlockPos.ZERO));
        // Radius 0 guards the centre block alone.
        assertTrue(StructureGuard.protectedAt(level, new BlockPos(-50, 70, 0)));
        assertFalse(StructureGuard.protectedAt(level, new BlockPos(-50, 71, 0)));
        assertEquals(List.of("spawn", "gate"), names(level));
        assertTrue(StructureGuard.remove(level, "spawn"));
        assertFalse(StructureGuard.remove(level, "spawn"));
        assertEquals(List.of("gate"), names(level));
        assertFalse(StructureGuard.protectedAt(level, new BlockPos(100, 64, 0)));
    }

    /**
     * Collects names in the order regions yields them.
     */
    private static List<String> names(ServerLevel level) {
        List<String> out = new ArrayList<>();
        StructureGuard.regions(level).forEach(r -> out.add(r.name()));
        return out;
    }
}

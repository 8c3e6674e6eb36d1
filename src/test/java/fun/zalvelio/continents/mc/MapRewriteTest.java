/*
 * Exercises MapRewrite's command and entity rewriting. With these constructor values, absolute x
 * coordinates shift by 100 while z and y stay as they are.
 */
package fun.zalvelio.continents.mc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import org.junit.jupiter.api.Test;

class MapRewriteTest {
    private final MapRewrite rewrite = new MapRewrite(100, 0, -1000, 1000, -1000, 1000, false);

    @Test
    void playsoundMovesOnlyItsPosition() {
        // Relative ~ coordinates are left alone, as is the trailing argument after the position.
        assertEquals("playsound minecraft:block.bell.use master @a ~ ~ ~ 1 1 0.5",
                rewrite.command("playsound minecraft:block.bell.use master @a ~ ~ ~ 1 1 0.5"));
        // Only the position's x changes, 10 becomes 110, and the volume and pitch that follow are
        // not treated as coordinates.
        assertEquals("playsound minecraft:block.bell.use master @a 110 64 -5 1 1",
                rewrite.command("playsound minecraft:block.bell.use master @a 10 64 -5 1 1"));
    }

    @Test
    void riderCompassMovesOnce() {
        // The compass is nested boat, Passengers, rider, Item, components, lodestone_tracker,
        // target, so rewriting has to walk passenger lists and item components to reach it.
        CompoundTag target = new CompoundTag();
        target.putString("dimension", "minecraft:overworld");
        target.putIntArray("pos", new int[] {10, 64, -5});
        CompoundTag tracker = new CompoundTag();
        tracker.put("target", target);
        CompoundTag components = new CompoundTag();
        components.put("minecraft:lodestone_tracker", tracker);
        CompoundTag item = new CompoundTag();
        item.put("components", components);
        CompoundTag rider = new CompoundTag();
        rider.put("Item", item);
        ListTag riders = new ListTag();
        riders.add(rider);
        CompoundTag boat = new CompoundTag();
        boat.put("Passengers", riders);

        rewrite.entity(boat);

        // 110 rather than 210 shows the nested target moved exactly once while the whole boat was
        // walked.
        assertArrayEquals(new int[] {110, 64, -5}, target.getIntArray("pos"));
    }
}

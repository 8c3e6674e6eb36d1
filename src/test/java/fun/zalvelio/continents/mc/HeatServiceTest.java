/*
 * Checks that heat cooling, computed by ColdService's time and warm functions over HeatService's
 * stage thresholds and cooling times, matches the configured seconds. It also checks that
 * HeatService.coolness reads water bottles and the configurable drinks list.
 */
package fun.zalvelio.continents.mc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;

import org.junit.jupiter.api.Test;

class HeatServiceTest {

    @Test
    void coolingTimesMatchTheConfig() {
        double[] stages = HeatService.stages();
        double[] cool = HeatService.coolTimes();
        // The time at stage 1 equals the light cooling setting and the time at stage 4 the deadly
        // one, both to within 1e-9.
        assertEquals(Config.HEAT_COOL_LIGHT.get(), ColdService.time(stages[1], stages, cool), 1e-9);
        assertEquals(Config.HEAT_COOL_DEADLY.get(), ColdService.time(stages[4], stages, cool), 1e-9);
        // the shade cools from the deadly stage to nothing in the deadly cooling time
        double heat = stages[4];
        int ticks = 0;
        while (heat > 0 && ticks < 10_000) {
            // Each call advances 0.05 seconds, one tick at 20 ticks a second, and the 10,000 cap
            // ends the loop if heat never reaches zero.
            heat = ColdService.warm(heat, stages, cool, 0.05);
            ticks++;
        }
        // Ticks divided by 20 gives seconds, and the 0.05 tolerance allows one tick of rounding.
        assertEquals(Config.HEAT_COOL_DEADLY.get(), ticks / 20.0, 0.05);
    }

    @Test
    void coolnessReadsWaterBottlesAndTheDrinksList() {
        assertEquals(Config.HEAT_WATER_BOTTLE.get(), HeatService.coolness(PotionContents.createItemStack(Items.POTION, Potions.WATER)));
        // Only water potions count: an awkward potion, and bread while the drinks list is still
        // the default, both give 0.
        assertEquals(0.0, HeatService.coolness(PotionContents.createItemStack(Items.POTION, Potions.AWKWARD)));
        assertEquals(0.0, HeatService.coolness(new ItemStack(Items.BREAD)));
        // Entries are id=value. The bread_crumbs entry must not match bread, and with two bread
        // entries the first one wins, so 12 is expected and not 50.
        Config.HEAT_DRINKS.set(List.of("minecraft:bread_crumbs=30", "minecraft:bread=12", "minecraft:bread=50"));
        assertEquals(12.0, HeatService.coolness(new ItemStack(Items.BREAD)));
        assertEquals(0.0, HeatService.coolness(ItemStack.EMPTY));
        // The default drinks list is put back so other tests see the configured value again.
        Config.HEAT_DRINKS.set(Config.HEAT_DRINKS.getDefault());
    }
}

/*
 * Checks CoresConfig's text parsers: places with an optional dimension, rewards with a namespace
 * and a count, and item matchers built from ids, tags, mods and exceptions.
 */
package fun.zalvelio.cores;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

class CoresConfigTest {

    @Test
    void placesReadCoordinatesAndAnOptionalDimension() {
        // Two numbers are read as x and z, with y 64 in the overworld, and -200.5 rounds down to
        // -201. The comma works as a separator.
        assertEquals(new CoresConfig.Place(Level.OVERWORLD, 100, 64, -201), CoresConfig.parsePlace("100, -200.5"));
        // With a dimension and three numbers, -0.5 rounds down to -1 and y is taken as written.
        assertEquals(new CoresConfig.Place(Level.END, -1, 70, 3), CoresConfig.parsePlace("minecraft:the_end -0.5 70 3"));
        // Four numbers, a non-number, and a coordinate just past 30,000,000 are each rejected with
        // null.
        assertNull(CoresConfig.parsePlace("1 2 3 4"));
        assertNull(CoresConfig.parsePlace("x 5"));
        assertNull(CoresConfig.parsePlace("30000001 0"));
    }

    @Test
    void rewardsNeedANamespaceAndACountInRange() {
        var diamond = ResourceLocation.withDefaultNamespace("diamond");
        // The count may follow * or " x", and surrounding spaces are trimmed with the count
        // defaulting to 1.
        assertEquals(new CoresConfig.Reward(diamond, 16), CoresConfig.parseReward("minecraft:diamond*16"));
        assertEquals(new CoresConfig.Reward(diamond, 3), CoresConfig.parseReward("minecraft:diamond x3"));
        assertEquals(new CoresConfig.Reward(diamond, 1), CoresConfig.parseReward(" minecraft:diamond "));
        // An id without a namespace and a count of 0 are both rejected.
        assertNull(CoresConfig.parseReward("diamond 4"));
        assertNull(CoresConfig.parseReward("minecraft:diamond 0"));
    }

    @Test
    void matcherTakesItemsModsAndTagsWithExceptions() {
        TagKey<Item> armour = TagKey.create(Registries.ITEM, ResourceLocation.withDefaultNamespace("armour"));
        // The tag is bound here so that #minecraft:armour resolves to the netherite helmet and
        // boots.
        BuiltInRegistries.ITEM.bindTags(Map.of(armour, List.of(Items.NETHERITE_HELMET, Items.NETHERITE_BOOTS)));
        // The exception removes the boots from the tag's items, and the emerald is listed by its
        // own id.
        var byTag = new CoresConfig.Matcher(List.of("#minecraft:armour", "!minecraft:netherite_boots", "minecraft:emerald"));
        assertTrue(byTag.matches(new ItemStack(Items.NETHERITE_HELMET)));
        assertTrue(byTag.matches(new ItemStack(Items.EMERALD)));
        assertFalse(byTag.matches(new ItemStack(Items.NETHERITE_BOOTS)));
        // excepted reports an item that an entry with ! removed.
        assertTrue(byTag.excepted(new ItemStack(Items.NETHERITE_BOOTS)));
        assertFalse(byTag.matches(new ItemStack(Items.COMPASS)));
        // @minecraft takes every item of that namespace, and !# takes a whole tag out of it again.
        var byMod = new CoresConfig.Matcher(List.of("@minecraft", "!#minecraft:armour"));
        assertTrue(byMod.matches(new ItemStack(Items.COMPASS)));
        assertFalse(byMod.matches(new ItemStack(Items.NETHERITE_HELMET)));
        // A bare name with no prefix and no colon still matches the emerald.
        assertTrue(new CoresConfig.Matcher(List.of("minecraft")).matches(new ItemStack(Items.EMERALD)));
        // A matcher that has only exceptions counts as empty.
        assertTrue(new CoresConfig.Matcher(List.of("!minecraft:emerald")).isEmpty());
    }
}

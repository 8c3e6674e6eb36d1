// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.item;

import io.netty.buffer.ByteBuf;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);
    private final Item item;
    private int count;

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? Items.AIR : item.asItem();
        this.count = count;
    }

    public Item getItem() { return item; }
    public int getCount() { return count; }
    public boolean isEmpty() { return item == Items.AIR || count <= 0; }
    public boolean is(Item i) { return item == i; }

    @Override public String toString() { return count + " " + item; }

    /** An item by id and its count; components do not travel here. */
    public static final StreamCodec<ByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of((b, s) -> {
        FriendlyByteBuf f = new FriendlyByteBuf(b);
        f.writeVarInt(s.isEmpty() ? 0 : s.count);
        if (!s.isEmpty()) ResourceLocation.STREAM_CODEC.encode(b, BuiltInRegistries.ITEM.getKey(s.item));
    }, b -> {
        int n = new FriendlyByteBuf(b).readVarInt();
        return n <= 0 ? EMPTY : new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.STREAM_CODEC.decode(b)), n);
    });
    /**
     * Accepts empty stacks here, unlike Minecraft's, which rejects them.
     */
    public static final StreamCodec<ByteBuf, ItemStack> STREAM_CODEC = OPTIONAL_STREAM_CODEC;

    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    public boolean is(TagKey<Item> tag) {
        for (Item i : BuiltInRegistries.ITEM.getTagOrEmpty(tag)) if (i == item) return true;
        return false;
    }
    /**
     * Always 64 here; Minecraft reads it from the item, for example 16 for ender pearls.
     */
    public int getMaxStackSize() { return 64; }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return (T) components.get(type); }

    public <T> T set(DataComponentType<? super T> type, T value) {
        components.put(type, value);
        return value;
    }

    public ItemStack copy() { return copyWithCount(count); }

    public ItemStack copyWithCount(int n) {
        ItemStack s = new ItemStack(item, n);
        s.components.putAll(components);
        return s;
    }
    /**
     * Always empty here.
     */
    public java.util.Optional<net.minecraft.world.inventory.tooltip.TooltipComponent> getTooltipImage() { return java.util.Optional.empty(); }
    /**
     * Returns null here, where Minecraft passes the call to the item.
     */
    public net.minecraft.world.InteractionResultHolder<ItemStack> use(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) { return null; }
}

// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.util.Mth;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

/** A block with values for its properties. */
public class BlockState extends BlockBehaviour.BlockStateBase {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public Block getBlock() { return block; }

    public boolean is(Block b) { return block == b; }

    public boolean isAir() { return block.isAir(); }

    public boolean hasProperty(Property<?> p) { return values.containsKey(p); }

    /** The property's value; null when the state has no such property. */
    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> p) { return (T) values.get(p); }

    /**
     * Adds a property the state lacks, unlike Minecraft, which throws an IllegalArgumentException;
     * it also builds a new state each time rather than returning a shared one.
     */
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> p, V v) {
        Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(values);
        m.put(p, v);
        return new BlockState(block, m);
    }


    @Override public boolean equals(Object o) { return o instanceof BlockState s && s.block == block && s.values.equals(values); }
    @Override public int hashCode() { return System.identityHashCode(block) * 31 + values.hashCode(); }
    @Override public String toString() { return "Block{" + block + "}" + values; }

    public static final com.mojang.serialization.Codec<BlockState> CODEC = new com.mojang.serialization.Codec<>() {};
    public boolean is(net.minecraft.tags.TagKey<Block> tag) {
        for (Block b : net.minecraft.core.registries.BuiltInRegistries.BLOCK.getTagOrEmpty(tag)) if (b == block) return true;
        return false;
    }
    /**
     * Always empty, unlike Minecraft, where a state such as a waterlogged block carries a fluid.
     */
    public FluidState getFluidState() { return FluidState.EMPTY; }
    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) { return false; }
    public long getSeed(BlockPos pos) { return Mth.getSeed(pos); }
    public RenderShape getRenderShape() { return RenderShape.MODEL; }
    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return Shapes.block(); }
}

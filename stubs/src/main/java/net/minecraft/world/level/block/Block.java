// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.block;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements ItemLike {
    private BlockState defaultState = new BlockState(this, Map.of());

    public Block(Properties properties) { super(properties); }

    public BlockState defaultBlockState() { return defaultState; }

    protected final void registerDefaultState(BlockState state) { defaultState = state; }

    public BlockState getStateForPlacement(BlockPlaceContext context) { return defaultBlockState(); }

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return Shapes.block(); }

    public boolean isAir() { return false; }

    public String getDescriptionId() {
        var id = BuiltInRegistries.BLOCK.getKey(this);
        return id == null ? "block.unregistered" : "block." + id.getNamespace() + "." + id.getPath();
    }

    /** The item registered for this block, or Items.AIR. */
    @Override
    public Item asItem() {
        // Scans every registered item on each call for a BlockItem of this block, where Minecraft
        // looks the item up in a map filled when items register.
        for (Item i : BuiltInRegistries.ITEM) if (i instanceof BlockItem b && b.getBlock() == this) return b;
        return net.minecraft.world.item.Items.AIR;
    }

    @Override public String toString() {
        var id = BuiltInRegistries.BLOCK.getKey(this);
        return id == null ? getClass().getSimpleName() : id.toString();
    }

    /** A shape from pixel coordinates (0..16). */
    protected static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return new VoxelShape(new net.minecraft.world.phys.AABB(x1 / 16, y1 / 16, z1 / 16, x2 / 16, y2 / 16, z2 / 16));
    }
    public static final int UPDATE_CLIENTS = 2;
    public static final net.minecraft.core.IdMap<net.minecraft.world.level.block.state.BlockState> BLOCK_STATE_REGISTRY = new net.minecraft.core.IdMap<>() {};
}

// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) { this.properties = properties; }

    public static class Properties {
        MapColor mapColor = MapColor.NONE;
        boolean occlusion = true;
        ToIntFunction<BlockState> lightEmission = s -> 0;
        float destroyTime, explosionResistance;

        public static Properties of() { return new Properties(); }

        /** A copy of another block's properties. */
        public static Properties ofLegacyCopy(BlockBehaviour block) {
            // Copies only these five fields, unlike Minecraft, which also copies sound, friction
            // and the other settings.
            Properties p = new Properties(), o = block.properties;
            p.mapColor = o.mapColor;
            p.occlusion = o.occlusion;
            p.lightEmission = o.lightEmission;
            p.destroyTime = o.destroyTime;
            p.explosionResistance = o.explosionResistance;
            return p;
        }


        public Properties mapColor(MapColor c) { mapColor = c; return this; }
        public Properties noOcclusion() { occlusion = false; return this; }
        public Properties lightLevel(ToIntFunction<BlockState> f) { lightEmission = f; return this; }
        public Properties strength(float destroy, float resist) { destroyTime = destroy; explosionResistance = resist; return this; }
        public Properties strength(float s) { return strength(s, s); }
        /**
         * This setter and the ones below drop their argument, unlike Minecraft, which stores the
         * sound, loot table, push reaction and predicates.
         */
        public Properties sound(SoundType sound) { return this; }
        public Properties noLootTable() { return this; }
        public Properties pushReaction(PushReaction reaction) { return this; }
        public Properties isValidSpawn(SpawnPredicate predicate) { return this; }
        public Properties isRedstoneConductor(StatePredicate predicate) { return this; }
        public Properties isSuffocating(StatePredicate predicate) { return this; }
        public Properties isViewBlocking(StatePredicate predicate) { return this; }
    }

    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return Shapes.block(); }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) { return InteractionResult.PASS; }

    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {}

    /** The codec field of a block's properties. */
    protected static <B extends net.minecraft.world.level.block.Block> RecordCodecBuilder<B, Properties> propertiesCodec() { return new RecordCodecBuilder<>(); }

    /** A codec of a block made from its properties alone. */
    protected static <B extends net.minecraft.world.level.block.Block> MapCodec<B> simpleCodec(Function<Properties, B> factory) { return new MapCodec<>(); }

    @FunctionalInterface
    public interface StatePredicate {
        boolean test(BlockState state, BlockGetter level, BlockPos pos);
    }

    @FunctionalInterface
    public interface SpawnPredicate {
        boolean test(BlockState state, BlockGetter level, BlockPos pos, net.minecraft.world.entity.EntityType<?> type);
    }

    /** The state-side view of a block, which mixins target. */
    public abstract static class BlockStateBase {
        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
            BlockState self = (BlockState) this;
            return self.getBlock().getCollisionShape(self, level, pos, CollisionContext.empty());
        }

        public net.minecraft.world.level.material.FluidState getFluidState() { return new net.minecraft.world.level.material.FluidState(); }
        /**
         * Only air counts as replaceable here, unlike Minecraft, which asks the block, so that
         * blocks such as water can be replaced too.
         */
        public boolean canBeReplaced() { return ((BlockState) this).isAir(); }
        public net.minecraft.world.MenuProvider getMenuProvider(net.minecraft.world.level.Level level, BlockPos pos) { return null; }
        public boolean hasBlockEntity() { return ((BlockState) this).getBlock() instanceof net.minecraft.world.level.block.EntityBlock; }
        /**
         * This and blocksMotion treat every non-air state as solid, unlike Minecraft, where the
         * answer depends on the block's shape and properties.
         */
        public boolean isSolidRender(BlockGetter level, BlockPos pos) { return !((BlockState) this).isAir(); }
        public boolean blocksMotion() { return !((BlockState) this).isAir(); }
        public void tick(net.minecraft.server.level.ServerLevel level, BlockPos pos, net.minecraft.util.RandomSource random) {}
        /**
         * Always NONE, ignoring the mapColor set in Properties, unlike Minecraft, which returns
         * the block's color.
         */
        public net.minecraft.world.level.material.MapColor getMapColor(BlockGetter level, BlockPos pos) { return net.minecraft.world.level.material.MapColor.NONE; }
        public boolean isFireSource(net.minecraft.world.level.LevelReader level, BlockPos pos, net.minecraft.core.Direction side) { return false; }
        public void onExplosionHit(net.minecraft.world.level.Level level, BlockPos pos, net.minecraft.world.level.Explosion explosion, java.util.function.BiConsumer<net.minecraft.world.item.ItemStack, BlockPos> drops) {}
        public void spawnAfterBreak(net.minecraft.server.level.ServerLevel level, BlockPos pos, net.minecraft.world.item.ItemStack tool, boolean dropXp) {}
    }
}

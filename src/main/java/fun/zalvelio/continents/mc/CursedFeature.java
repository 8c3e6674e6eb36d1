package fun.zalvelio.continents.mc;

import fun.zalvelio.continents.core.noise.Hash;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.QuartPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.SculkShriekerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Surface sculk for the cursed biome: in every column whose surface biome is
 * the cursed one, the first solid convertible ground becomes sculk, and open
 * columns roll once for a catalyst, shrieker, sensor, calibrated sensor or vein.
 * Logs passed on the way down may get a vein on one side.
 */
final class CursedFeature extends Feature<NoneFeatureConfiguration> {

    /**
     * The salt keeps this feature's hash stream apart from other users of Hash.
     */
    private static final long SALT = 0x9CL;

    // Per-column probabilities for the surface growths.
    private static final double SENSOR      = 0.022222222222222223;
    private static final double CALIBRATED  = 0.004;
    private static final double SHRIEKER    = 0.00909090909090909;
    private static final double CATALYST    = 0.002;
    private static final double VEIN        = 0.2;
    // Chance that a column with a trunk puts a vein beside its logs.
    private static final double TRUNK_VEIN  = 0.3333333333333333;

    CursedFeature() {
        super(NoneFeatureConfiguration.CODEC);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.level();
        ChunkPos chunkPos = new ChunkPos(context.origin());
        ChunkAccess chunk = level.getChunk(chunkPos.x, chunkPos.z);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        boolean any = false;
        for (int x = chunkPos.getMinBlockX(); x <= chunkPos.getMaxBlockX(); x++) {
            for (int z = chunkPos.getMinBlockZ(); z <= chunkPos.getMaxBlockZ(); z++) {
                // WORLD_SURFACE counts leaves and logs, so the walk below starts at the top of any
                // tree.
                int top = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
                // The biome at the surface of this column decides.
                if (chunk.getNoiseBiome(QuartPos.fromBlock(x), QuartPos.fromBlock(top), QuartPos.fromBlock(z))
                        .is(CursedIsland.BIOME)) {
                    any |= column(level, pos, x, z, top);
                }
            }
        }
        return any;
    }

    // Walks down from the surface through air, leaves, logs, replaceable blocks
    // and veins to the first other block, turns it (and a convertible block
    // below it) into sculk, clears replaceable cover above, and on an open
    // column without a trunk rolls for one growth. Blocks are set with
    // UPDATE_CLIENTS only, without neighbour updates.
    private static boolean column(WorldGenLevel level, BlockPos.MutableBlockPos pos, int x, int z, int top) {
        // The hash takes only the salt, x and z, so a column's rolls do not depend on the order
        // chunks are placed in.
        long h = Hash.hash(SALT, 0L, x, z);
        int y = top;
        int bottom = level.getMinBuildHeight();
        boolean trunk = false;
        while (y > bottom) {
            BlockState state = level.getBlockState(pos.set(x, y, z));
            if (state.is(BlockTags.LOGS)) {
                trunk = true;
                // The roll takes the same arguments for every log, so either every log in the
                // column tries for a vein or none does.
                if (Hash.unit(h, 5) < TRUNK_VEIN) {
                    veinBeside(level, x, y, z, h);
                }
            } else if (!state.isAir()
                    && !state.is(BlockTags.LEAVES)
                    && !state.canBeReplaced()
                    && !state.is(Blocks.SCULK_VEIN)) {
                break;
            }
            y--;
        }

        BlockState ground = level.getBlockState(pos.set(x, y, z));
        // Fluid ground is left alone. If the walk reached the bottom of the world, that block is
        // tested here like any other.
        if (!ground.getFluidState().isEmpty() || !convertible(ground)) {
            return false;
        }

        level.setBlock(pos.set(x, y, z), Blocks.SCULK.defaultBlockState(), Block.UPDATE_CLIENTS);
        // Two blocks deep where the block below is convertible too.
        if (convertible(level.getBlockState(pos.set(x, y - 1, z)))) {
            // pos still points at y - 1 after the check above.
            level.setBlock(pos, Blocks.SCULK.defaultBlockState(), Block.UPDATE_CLIENTS);
        }

        BlockState above = level.getBlockState(pos.set(x, y + 1, z));
        if (!above.isAir() && above.canBeReplaced() && above.getFluidState().isEmpty()) {
            // pos still points at y + 1, the cover being cleared.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            above = Blocks.AIR.defaultBlockState();
        }
        // Columns under cover or under a trunk get sculk but no growth.
        if (!above.isAir() || trunk) {
            return true;
        }

        // One roll picks at most one growth.
        double u = Hash.unit(h, 1);
        // The thresholds are cumulative, checked in this order: 0.002 + 0.00909 + 0.02222 + 0.004
        // + 0.2 ≈ 0.237 of open columns get a growth. Reordering the branches changes which growth
        // each range maps to.
        if (u < CATALYST) {
            // The catalyst replaces the sculk ground itself; every other growth goes on the block
            // above.
            level.setBlock(pos.set(x, y, z), Blocks.SCULK_CATALYST.defaultBlockState(), Block.UPDATE_CLIENTS);
        } else if (u < CATALYST + SHRIEKER) {
            level.setBlock(pos.set(x, y + 1, z),
                    Blocks.SCULK_SHRIEKER.defaultBlockState().setValue(SculkShriekerBlock.CAN_SUMMON, true),
                    Block.UPDATE_CLIENTS);
        } else if (u < CATALYST + SHRIEKER + SENSOR) {
            level.setBlock(pos.set(x, y + 1, z), Blocks.SCULK_SENSOR.defaultBlockState(), Block.UPDATE_CLIENTS);
        } else if (u < CATALYST + SHRIEKER + SENSOR + CALIBRATED) {
            level.setBlock(pos.set(x, y + 1, z), Blocks.CALIBRATED_SCULK_SENSOR.defaultBlockState(),
                    Block.UPDATE_CLIENTS);
        } else if (u < CATALYST + SHRIEKER + SENSOR + CALIBRATED + VEIN) {
            level.setBlock(pos.set(x, y + 1, z), vein(Direction.DOWN), Block.UPDATE_CLIENTS);
        }
        return true;
    }

    // Puts a vein facing the log into the air beside it, on one of the four
    // horizontal sides picked per height.
    private static void veinBeside(WorldGenLevel level, int x, int y, int z, long h) {
        // Hash.nth with y varies the side by height. floor(4·u) picks 0..3 when the unit value
        // lies in [0, 1).
        Direction side = Direction.from2DDataValue((int) Math.floor(4.0 * Hash.unit(Hash.nth(h, y), 6)));
        BlockPos at = new BlockPos(x, y, z).relative(side);
        // Stay inside this column's chunk.
        if (at.getX() >> 4 != x >> 4 || at.getZ() >> 4 != z >> 4) {
            return;
        }
        if (level.getBlockState(at).isAir()) {
            // The vein faces back toward the log it is attached to.
            level.setBlock(at, vein(side.getOpposite()), Block.UPDATE_CLIENTS);
        }
    }

    private static BlockState vein(Direction face) {
        return Blocks.SCULK_VEIN.defaultBlockState().setValue(MultifaceBlock.getFaceProperty(face), true);
    }

    // Dirt, sand and overworld stone by tag, plus a few other natural ground blocks.
    private static boolean convertible(BlockState s) {
        return s.is(BlockTags.DIRT)
                || s.is(BlockTags.SAND)
                || s.is(BlockTags.BASE_STONE_OVERWORLD)
                || s.is(Blocks.GRAVEL)
                || s.is(Blocks.CLAY)
                || s.is(Blocks.MOSS_BLOCK)
                || s.is(Blocks.CALCITE)
                || s.is(Blocks.SNOW_BLOCK);
    }

}

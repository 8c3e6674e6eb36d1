/*
 * Carves the tepui's table mountain into one chunk during world generation. Each column is classed
 * by out, its distance beyond the mountain's wall radius. Inside the wall it fills stone up to the
 * mesa top and covers the top with water, moss or grass, clearing anything above. In the first 8
 * blocks outside the wall it cuts the slope down to a steep foot and adds gravel and hanging
 * vines. A per-column hash, read at different indices, makes each random choice repeatable.
 */
package fun.zalvelio.continents.mc;

import fun.zalvelio.continents.core.ContinentGenerator;
import fun.zalvelio.continents.core.Tepui;
import fun.zalvelio.continents.core.noise.Hash;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * The tepui's table mountain: sheer stone walls from the jungle floor up to a gently rolling top of
 * grass and moss with small pools, vines hanging down the walls and scree of gravel at their feet.
 */
final class TepuiFeature extends Feature<NoneFeatureConfiguration> {
    /**
     * Mixed into the per-column hash.
     */
    private static final long SALT = 0x7E92L;

    TepuiFeature() {
        super(NoneFeatureConfiguration.CODEC);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        ContinentGenerator gen = ContinentsAccess.overworld(context.level().getLevel());
        Tepui tepui = gen == null ? null : gen.tepui();
        return tepui != null && build(context.level(), tepui, new ChunkPos(context.origin()),
                context.chunkGenerator().getSeaLevel());
    }

    /** Builds the part of the mesa in the chunk; false when the chunk lies off it. */
    static boolean build(WorldGenLevel level, Tepui t, ChunkPos chunk, int seaLevel) {
        // Chunks whose centre lies more than reach + 12 blocks from the tepui centre are skipped.
        // The 12 covers roughly the distance from a chunk's centre to its corner.
        double reach = t.mesaRadius() * 1.2 + 16;
        if (Math.hypot(chunk.getMiddleBlockX() - t.x(), chunk.getMiddleBlockZ() - t.z()) > reach + 12) return false;
        boolean any = false;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = chunk.getMinBlockX(); x <= chunk.getMaxBlockX(); x++) {
            for (int z = chunk.getMinBlockZ(); z <= chunk.getMaxBlockZ(); z++) {
                double px = x + 0.5, pz = z + 0.5;
                // Negative inside the wall, positive outside it, in blocks.
                double out = Math.hypot(px - t.x(), pz - t.z()) - t.wallRadius(px, pz);
                int ground = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z);
                // Read at index 0 for moss, 1 for vines, 2 for vine length and 3 for gravel, so
                // each choice is drawn independently.
                long h = Hash.hash(SALT, 0, x, z);
                if (out < 0) {
                    // t.top is a height above sea level, floored to whole blocks.
                    int top = seaLevel + (int) Math.floor(t.top(px, pz));
                    // Starts at the ground or at top, whichever is lower. Where the ground already
                    // rises above top, no stone is added and the loop below clears down to the top
                    // instead.
                    for (int y = Math.min(ground, top); y < top; y++)
                        level.setBlock(pos.set(x, y, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
                    double u = Hash.unit(h, 0);
                    // pools in hollows of the top, moss in patches, grass elsewhere
                    BlockState cover = out < -4 && t.top(px, pz) < t.height() - 1.5 ? Blocks.WATER.defaultBlockState()
                            : u < 0.3 ? Blocks.MOSS_BLOCK.defaultBlockState() : Blocks.GRASS_BLOCK.defaultBlockState();
                    level.setBlock(pos.set(x, top, z), cover, Block.UPDATE_CLIENTS);
                    for (int y = top + 1; y <= Math.max(ground, top); y++)
                        level.setBlock(pos.set(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                    any = true;
                } else if (out < 8) {
                    // the island's slope is cut back at the foot so the wall stands sheer
                    int foot = Math.min(ground, seaLevel + 8 + (int) (2 * out));
                    for (int y = foot; y < ground; y++)
                        level.setBlock(pos.set(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                    // scree of gravel at the foot
                    if (out < 5 && foot > seaLevel && Hash.unit(h, 3) < 0.5)
                        level.setBlock(pos.set(x, foot - 1, z), Blocks.GRAVEL.defaultBlockState(), Block.UPDATE_CLIENTS);
                    // vines down the wall's face, towards the centre
                    if (out < 1.5 && Hash.unit(h, 1) < 0.4) {
                        // The vine hangs on the face pointing toward the centre, so it clings to
                        // the wall.
                        Direction face = Direction.getNearest(t.x() - px, 0, t.z() - pz);
                        int top = seaLevel + (int) Math.floor(t.top(px, pz));
                        BlockState vine = Blocks.VINE.defaultBlockState().setValue(VineBlock.getPropertyForFace(face), true);
                        // 3 blocks plus up to 60% of the wall height. Example: a 40-block wall
                        // with a hash of 0.5 gives 3 + 12 = 15.
                        int length = 3 + (int) (Hash.unit(h, 2) * (top - foot) * 0.6);
                        // Hangs down from just below the top and stops at the foot.
                        for (int y = top - 1; y > top - 1 - length && y >= foot; y--)
                            level.setBlock(pos.set(x, y, z), vine, Block.UPDATE_CLIENTS);
                    }
                    any = true;
                }
            }
        }
        return any;
    }
}

/*
 * Gathers, over repeated calls, world-space faces for the blocks in a sphere around a centre. A
 * Job takes a shared offset list sorted by distance, and each step call advances a persistent
 * cursor through it within a block budget until the sphere is done or the face limit is hit. Faces
 * come from a block's baked model quads, skipping sides covered by a full neighbour. When that
 * yields none, boxFace builds them from the shape boxes or the fluid surface. Each face carries
 * EchoMaterial's id in its top colour byte.
 */
package fun.zalvelio.cores.client;

import fun.zalvelio.cores.block.CoreBlock;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

/**
 * Collects the face geometry of blocks within a sphere around a centre into world-space quads, walking the volume
 * nearest first in budgeted steps. Model quads keep their baked uvs; blocks without model quads fall back to the
 * outer faces of their shape boxes or fluid surface.
 */
final class EchoSurfaceMesh {

    /** One world-space quad: 4 corners (xyz triples), per-corner uvs and a colour with the material id in the top byte. */
    record Face(double[] xyz, float[] uv, int color) {
    }

    /**
     * Immutable offset lists shared by all jobs, keyed by radius*100+height. For example, radius
     * 12 with height 8 uses key 1208.
     */
    private static final Map<Integer, List<BlockPos>> OFFSETS = new HashMap<>();

    static final class Job {
        final ClientLevel level;
        final BlockPos centre;
        final int limit;
        final List<BlockPos> offsets;
        final List<Face> faces = new ArrayList<>();
        /**
         * Index of the next offset to visit; it persists between step calls.
         */
        int cursor;

        Job(ClientLevel level, BlockPos centre, int radius, int height, int limit) {
            this.level = level;
            this.centre = centre.immutable();
            this.limit = limit;
            this.offsets = OFFSETS.computeIfAbsent(radius * 100 + height, key -> {
                List<BlockPos> result = new ArrayList<>();
                // The height bounds only the vertical layers while the sphere test uses the
                // radius: radius 3 with height 1 keeps just layers -1 to 1.
                for (int y = -height; y <= height; y++)
                    for (int x = -radius; x <= radius; x++)
                        for (int z = -radius; z <= radius; z++)
                            if (x * x + y * y + z * z <= radius * radius)
                                result.add(new BlockPos(x, y, z));
                // Nearest first, so partial results and the face limit favour blocks closest to
                // the centre.
                result.sort(Comparator.comparingInt(p -> p.getX() * p.getX() + p.getY() * p.getY() + p.getZ() * p.getZ()));
                // Made immutable because later jobs share the same list.
                return List.copyOf(result);
            });
        }

        /**
         * Processes up to {@code budget} blocks. Returns true once the volume is fully walked or the face limit is reached.
         */
        boolean step(int budget) {
            // Stops on an exhausted budget, the end of the volume or a full face list, whichever
            // comes first.
            while (budget-- > 0 && cursor < offsets.size() && faces.size() < limit) {
                BlockPos p = centre.offset(offsets.get(cursor++));
                // Blocks in unloaded chunks are passed over and not revisited.
                if (!level.hasChunkAt(p))
                    continue;
                BlockState state = level.getBlockState(p);
                if (state.isAir() || state.getBlock() instanceof CoreBlock)
                    continue;
                int material = EchoMaterial.kind(state);
                // Used below to tell whether the model produced any face.
                int before = faces.size();
                if (state.getRenderShape() == RenderShape.MODEL) {
                    BakedModel model = Minecraft.getInstance().getBlockRenderer().getBlockModel(state);
                    for (Direction side : Direction.values()) {
                        BlockPos next = p.relative(side);
                        if (level.hasChunkAt(next) && level.getBlockState(next).isCollisionShapeFullBlock(level, next))
                            continue; // buried face: invisible, not worth a quad
                        // Seeded with the state's positional seed so random model variants match
                        // those the block renderer picks.
                        for (BakedQuad quad : model.getQuads(state, side, RandomSource.create(state.getSeed(p))))
                            addQuad(quad, p, state, material);
                    }
                    // Quads with no side are never culled by neighbours.
                    for (BakedQuad quad : model.getQuads(state, null, RandomSource.create(state.getSeed(p))))
                        addQuad(quad, p, state, material);
                }
                // Also reached by model blocks whose every side was buried; the box loop below
                // then skips the same sides.
                if (faces.size() == before) {
                    // No model quads: use the outer faces of the shape boxes, or of the fluid surface
                    FluidState fluid = state.getFluidState();
                    List<AABB> boxes = state.getShape(level, p).toAabbs();
                    // A fluid with no shape gets a box up to its surface height.
                    if (boxes.isEmpty() && !fluid.isEmpty())
                        boxes = List.of(new AABB(0, 0, 0, 1, fluid.getHeight(level, p), 1));
                    for (AABB box : boxes)
                        for (Direction side : Direction.values()) {
                            BlockPos next = p.relative(side);
                            // Faces between two cells of the same fluid type count as buried, so
                            // water interiors add nothing.
                            boolean buried = (level.hasChunkAt(next) && level.getBlockState(next).isCollisionShapeFullBlock(level, next))
                                    || (!fluid.isEmpty() && level.hasChunkAt(next) && level.getFluidState(next).getType() == fluid.getType());
                            if (buried)
                                continue;
                            if (faces.size() >= limit)
                                break;
                            // White tinted with the material in the top byte; material 5, for
                            // example, gives 0x05FFFFFF.
                            faces.add(EchoSurfaceMesh.boxFace(box.move(p.getX(), p.getY(), p.getZ()), side, material << 24 | 0xFFFFFF));
                        }
                }
            }
            return cursor >= offsets.size() || faces.size() >= limit;
        }

        private void addQuad(BakedQuad quad, BlockPos p, BlockState state, int material) {
            if (faces.size() >= limit)
                return;
            int[] packed = quad.getVertices();
            // Ints per vertex; positions are read from slots 0 to 2 and uvs from slots 4 and 5, so
            // shorter strides are skipped.
            int stride = packed.length / 4;
            if (stride < 6)
                return;
            double[] xyz = new double[12];
            float[] uv = new float[8];
            for (int i = 0; i < 4; i++) {
                xyz[i * 3] = p.getX() + Float.intBitsToFloat(packed[i * stride]);
                xyz[i * 3 + 1] = p.getY() + Float.intBitsToFloat(packed[i * stride + 1]);
                xyz[i * 3 + 2] = p.getZ() + Float.intBitsToFloat(packed[i * stride + 2]);
                uv[i * 2] = Float.intBitsToFloat(packed[i * stride + 4]);
                uv[i * 2 + 1] = Float.intBitsToFloat(packed[i * stride + 5]);
            }
            // Untinted quads stay white; tinted ones take the block colour for this position.
            int tint = quad.getTintIndex() < 0 ? 0xFFFFFF
                    : Minecraft.getInstance().getBlockColors().getColor(state, level, p, quad.getTintIndex());
            // The material takes the top byte, and the tint keeps only its RGB.
            faces.add(new Face(xyz, uv, material << 24 | (tint & 0xFFFFFF)));
        }
    }

    private static Face boxFace(AABB b, Direction d, int color) {
        double x0 = b.minX, x1 = b.maxX, y0 = b.minY, y1 = b.maxY, z0 = b.minZ, z1 = b.maxZ;
        double[] xyz = switch (d) {
            case UP -> new double[]{x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0};
            case DOWN -> new double[]{x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1};
            case NORTH -> new double[]{x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0};
            case SOUTH -> new double[]{x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1};
            case WEST -> new double[]{x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0};
            case EAST -> new double[]{x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1};
        };
        // All-minus-one uvs mark faces that have no baked texture coordinates.
        return new Face(xyz, new float[]{-1, -1, -1, -1, -1, -1, -1, -1}, color);
    }
}

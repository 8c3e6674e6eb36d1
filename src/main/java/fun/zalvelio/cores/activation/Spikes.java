package fun.zalvelio.cores.activation;

import fun.zalvelio.cores.CoreSize;
import fun.zalvelio.cores.block.CoreBlock;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The sculk spikes of the standing sculk core.
 *
 * <p>Generated from the core's position alone, so every caller gets the same spikes for the same
 * position.</p>
 */
public final class Spikes {
	private Spikes() {}

	public record Spike(float angle, float radius, float height, float half, float tilt, float twist,
	                    float emerge, float grow, float sink, boolean outer) {}

	public static List<Spike> generate(BlockPos pos, CoreSize size) {
		// Seeded from the position only. All draws happen in a fixed order before sorting, so the
		// result repeats exactly.
		var r = RandomSource.create(pos.asLong() ^ 0x1CE5EEDL);
		var scale = size.fxScale;
		var spikes = new ArrayList<Spike>();
		int inner = size == CoreSize.LARGE ? 14 : 9;
		int outer = size == CoreSize.LARGE ? 22 : 14;
		for (int i = 0; i < inner; i++) {
			// With gcd(5, inner) = 1 this is a permutation, e.g. 9 spikes give slots
			// 0,5,1,6,2,7,3,8,4, so neighbours emerge far apart.
			float slot = ((i * 5) % inner) / (float) inner;
			spikes.add(new Spike(
				6.2831855f * (i + r.nextFloat() * 0.5F) / inner,
				(2.8f + r.nextFloat() * 0.8f) * scale,
				(1.2f + r.nextFloat() * 1.0f) * scale,
				(0.22f + r.nextFloat() * 0.12f) * scale,
				0.25f + r.nextFloat() * 0.28f,
				r.nextFloat() * 1.5707964f,
				0.10f + 0.30f * slot,
				0.05f,
				0.86f + r.nextFloat() * 0.05f,
				false
			));
		}
		// Outer spikes emerge from 0.55, after every inner one (at most 0.37).
		for (int i = 0; i < outer; i++) {
			spikes.add(new Spike(
				6.2831855f * (i + r.nextFloat() * 0.6F) / outer,
				(5.2f + r.nextFloat() * 1.8f) * scale,
				(1.6f + r.nextFloat() * 1.8f) * scale,
				(0.32f + r.nextFloat() * 0.20f) * scale,
				0.45f + r.nextFloat() * 0.35f,
				r.nextFloat() * 1.5707964f,
				0.55f + r.nextFloat() * 0.012F,
				0.025f,
				0.86f + r.nextFloat() * 0.06f,
				true
			));
		}
		// Sorted so the list is in emergence order.
		spikes.sort(Comparator.comparingDouble(Spike::emerge));
		return spikes;
	}

	/**
	 * Where the spikes' rim sits, as world space: the top of the first non-core collision shape
	 * found walking down at most 24 blocks from the core, else the core's lower edge.
	 */
	public static double groundY(Level level, BlockPos pos, CoreSize size) {
		var mutable = new BlockPos.MutableBlockPos();
		for (int dy = 1; dy <= 24; dy++) {
			mutable.set(pos.getX(), pos.getY() - dy, pos.getZ());
			BlockState state = level.getBlockState(mutable);
			// Skipped so the core's own blocks are never taken as ground.
			if (state.getBlock() instanceof CoreBlock) continue;
			VoxelShape shape = state.getCollisionShape(level, mutable);
			if (!shape.isEmpty()) return mutable.getY() + shape.max(Direction.Axis.Y);
		}
		// For example a 3-block core gives pos.y - 1.
		return pos.getY() + 0.5 - size.blocks / 2.0;
	}
}

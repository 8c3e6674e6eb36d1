/*
 * Builds and draws a meadow around an activating core: grass, flowers and glowing roots. The
 * layout is built once per running activation and cached. `build` scatters plants along two
 * spirals between an inner gap and the cover radius. It places each plant on the floor that
 * `ground` finds and gives it a birth and a wilt time that depend on its distance from the centre.
 * `build` then walks nine main roots, each with two side shoots. Each frame, `roots` draws the
 * root ribbons up to an expanding front, and `plants` draws each plant as two crossed quads that
 * grow, brown and shrink with progress `q`.
 */
package fun.zalvelio.cores.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Луг вокруг ядра: трава и цветы, которые вырастают и увядают, и светящиеся
 * корни, расходящиеся от центра по земле.
 */
final class VerdantMeadow {

	/**
	 * With short grass listed three times out of four entries, a uniform pick yields fern about
	 * one time in four.
	 */
	private static final String[] GRASS = {
		"short_grass", "short_grass", "short_grass", "fern"
	};

	/**
	 * Flower names become default-namespace `block/` sprites and get a white tint, so their
	 * texture colours stay unchanged.
	 */
	private static final String[] FLOWERS = {
		"poppy", "dandelion", "cornflower", "oxeye_daisy", "azure_bluet", "allium",
		"lily_of_the_valley", "pink_tulip", "white_tulip", "blue_orchid",
		"orange_tulip", "red_tulip"
	};

	/** Сухой коричневый — цвет увядшей зелени. */
	private static final int DRY = 0x8C7A3C;

	/** Травинка или цветок. */
	record Plant(float x, float y, float z, float size, float yaw,
		ResourceLocation sprite, int tint, int sky, int block, float born, float wilt, float r) {
	}

	/** Осевой корень или отросток. */
	record Root(float[] x, float[] y, float[] z, float[] d, float width) {
	}

	/**
	 * `radius` is the plant cover radius; `reach` is 1.5 times the root length limit and scales
	 * both the root front and the root width taper.
	 */
	record Field(List<Plant> plants, List<Root> roots, float radius, float reach) {
	}

	/**
	 * The weak keys let a run's field be dropped once the run object is no longer referenced
	 * elsewhere.
	 */
	private static final Map<ActivationEffects.Running, Field> CACHE = new WeakHashMap<>();

	private VerdantMeadow() {
	}

	static float radius(float scale) {
		return 11.0f * scale;
	}

	/**
	 * The level and birth are used only on the first call for a run; later calls return the cached
	 * field even if birth differs.
	 */
	static Field of(ActivationEffects.Running run, ClientLevel level, float birth) {
		return CACHE.computeIfAbsent(run, key -> build(key, level, birth));
	}

	private static Field build(ActivationEffects.Running run, ClientLevel level, float birth) {
		float scale = run.scale();
		float cover = radius(scale);
		// Plants inside this gap are skipped; at scale 1 the gap is 2.0 blocks and the cover is
		// 11.
		float gap = 1.4f + 0.6f * scale;
		BlockPos pos = run.pos;
		float fallbackY = (float) (run.groundY - pos.getY() - 0.5);
		// The random source is seeded from the block position, so the same core position always
		// produces the same layout.
		RandomSource random = RandomSource.create(pos.asLong() * 31L + 17L);

		List<Plant> plants = new ArrayList<>();
		// At scale 1, 121 × 0.45 gives 54 grass and 121 × 0.35 gives 42 flowers before any are
		// skipped.
		int grassCount = (int) (cover * cover * 0.45f);
		int flowerCount = (int) (cover * cover * 0.35f);
		for (int k = 0; k < grassCount + flowerCount; k++) {
			boolean isFlower = k >= grassCount;
			int n = isFlower ? flowerCount : grassCount;
			int i = isFlower ? k - grassCount : k;
			// The square root of the index fraction spreads points evenly over the disc's area;
			// for example, i = 0 with n = 54 gives about 1.06, which falls inside the gap and is
			// skipped.
			float r = Mth.sqrt((i + 0.5f) / n) * cover + (random.nextFloat() - 0.5f) * 0.6f;
			// Each index advances the angle by a fixed step, and flowers are offset by 1.3 rad so
			// their spiral interleaves with the grass.
			float a = i * 2.39996f + (isFlower ? 1.3f : 0.0f) + (random.nextFloat() - 0.5f) * 0.5f;
			if (r < gap || r > cover) {
				continue;
			}
			float x = Mth.cos(a) * r;
			float z = Mth.sin(a) * r;

			BlockPos column = BlockPos.containing(pos.getX() + 0.5 + x, pos.getY(), pos.getZ() + 0.5 + z);
			float[] groundY = new float[1];
			// With orientate true, the plant is skipped if its chunk is unloaded, if no floor is
			// found, or if the block above the floor has collision.
			BlockPos top = ground(level, column, pos, groundY, true);
			if (top == null) {
				continue;
			}

			String name = isFlower
				? FLOWERS[random.nextInt(FLOWERS.length)]
				: GRASS[random.nextInt(GRASS.length)];
			// Grass takes the biome's average grass colour at the air block above the floor.
			int tint = isFlower ? 0xFFFFFF : BiomeColors.getAverageGrassColor(level, top.above());
			// `frac` runs from 0 at the centre to 1 at the edge; at r = 5.5 with cover 11, grass
			// is born near 0.20–0.23 of progress, while flowers come after `birth`.
			float frac = r / cover;
			// Цветы появляются после вспышки, трава — раньше; и те и другие от центра к краю.
			float delay = isFlower
				? birth + 0.02f + 0.12f * frac + random.nextFloat() * 0.02f
				: 0.05f + 0.3f * frac + random.nextFloat() * 0.03f;
			// Wilt falls between 0.80 and 0.915, so inner plants wilt last.
			float wilt = 0.80f + 0.10f * (1.0f - frac) + random.nextFloat() * 0.015f;
			float size = ((isFlower ? 0.85f : 0.75f) + random.nextFloat() * 0.35f) * (0.75f + 0.35f * scale);

			// Positions are stored relative to the core block's centre.
			plants.add(new Plant(x, (float) (groundY[0] - (pos.getY() + 0.5f)), z, size,
				random.nextFloat() * (float) Math.PI,
				ResourceLocation.withDefaultNamespace("block/" + name), tint,
				level.getBrightness(LightLayer.SKY, top.above()),
				level.getBrightness(LightLayer.BLOCK, top.above()), delay, wilt, r));
		}

		// Главные корни идут веером со слегка свободным углом, у каждого —
		// два боковых отростка от 4-го и 9-го узла.
		List<Root> roots = new ArrayList<>();
		// Main roots take 14 steps of 0.80–1.15 × limit/14, so each is about 0.8–1.15 × limit
		// long.
		float limit = 9.0f * scale;
		int branches = 9;
		for (int i = 0; i < branches; i++) {
			float dir = Mth.TWO_PI * i / branches + (random.nextFloat() - 0.5f) * 0.5f;
			float step = limit / 14.0f * (0.80f + random.nextFloat() * 0.35f);
			float x0 = 0.5f * scale * Mth.cos(dir);
			float z0 = 0.5f * scale * Mth.sin(dir);
			List<float[]> main = walk(level, pos, fallbackY, random, x0, z0, dir, 0.0f, 14, step, 0.30f);
			roots.add(root(main, 0.09f * scale));
			// A main path has 15 points, so nodes 4 and 9 always exist; each branch starts from
			// its node's length, so it appears only once the front reaches its base.
			for (int at : new int[] {4, 9}) {
				float[] node = main.get(at);
				// Each shoot turns 0.55–0.90 rad to a random side.
				float side = (random.nextBoolean() ? 1 : -1) * (0.55f + random.nextFloat() * 0.35f);
				List<float[]> branch = walk(level, pos, fallbackY, random,
					node[0], node[2], node[4] + side, node[3], 6, step * 0.8f, 0.40f);
				roots.add(root(branch, 0.055f * scale));
			}
		}

		// The longest path is at most 14 steps, about 1.15 × limit (a branch from node 9 reaches
		// 13.8 steps), so with reach at 1.5 × limit every root is fully drawn before expand
		// reaches 1.
		return new Field(plants, roots, cover, limit * 1.5f);
	}

	/**
	 * Returns steps + 1 points of {x, y, z, length so far, heading}, the first at the start
	 * unmoved, with the heading drifting by up to ±wander rad per step; the search runs with
	 * orientate false, so roots follow the floor even under solid blocks and fall back to
	 * `fallbackY` only when no floor is found.
	 */
	private static List<float[]> walk(ClientLevel level, BlockPos pos, float fallbackY, RandomSource random,
		float x, float z, float dir, float length, int steps, float step, float wander) {
		List<float[]> path = new ArrayList<>();
		float[] y = new float[1];
		for (int i = 0; i <= steps; i++) {
			if (i > 0) {
				dir += (random.nextFloat() - 0.5f) * wander * 2.0f;
				x += Mth.cos(dir) * step;
				z += Mth.sin(dir) * step;
				length += step;
			}
			BlockPos col = BlockPos.containing(pos.getX() + 0.5 + x, pos.getY(), pos.getZ() + 0.5 + z);
			float dy = ground(level, col, pos, y, false) != null
				? (float) (y[0] - (pos.getY() + 0.5f))
				: fallbackY;
			path.add(new float[] {x, dy + 0.04f, z, length, dir});
		}
		return path;
	}

	/**
	 * Splits the path points into parallel arrays and drops the heading.
	 */
	private static Root root(List<float[]> path, float width) {
		int n = path.size();
		float[] x = new float[n];
		float[] y = new float[n];
		float[] z = new float[n];
		float[] d = new float[n];
		for (int i = 0; i < n; i++) {
			float[] p = path.get(i);
			x[i] = p[0]; y[i] = p[1]; z[i] = p[2]; d[i] = p[3];
		}
		return new Root(x, y, z, d, width);
	}

	/** Пол под колонкой; с {@code orientate} — ещё и требует свободного места над ним. */
	static BlockPos ground(ClientLevel level, BlockPos column, BlockPos pos, float[] groundY, boolean orientate) {
		BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
		for (int wy = pos.getY() + 3; wy > pos.getY() - 10; wy--) {
			m.set(column.getX(), wy, column.getZ());
			if (!level.hasChunkAt(m)) {
				return null;
			}
			BlockState state = level.getBlockState(m);
			if (state.isAir() || state.getCollisionShape(level, m).isEmpty()) {
				continue;
			}
			if (orientate && !level.getBlockState(m.above()).getCollisionShape(level, m.above()).isEmpty()) {
				return null;
			}
			groundY[0] = (float) (wy + state.getCollisionShape(level, m).max(Direction.Axis.Y));
			return m.immutable();
		}
		return null;
	}

	/** Корни, отросшие до текущего фронта, лентами по земле. */
	static void roots(VertexConsumer vc, PoseStack.Pose pose, Field field, float expand, float timeSec) {
		// Segments are drawn until the first one that starts at or beyond the front; the last one
		// is cut short, so with d0 = 2, d1 = 3 and front 2.4, t = 0.4.
		float front = expand * field.reach();
		if (front <= 0.01f) {
			return;
		}
		for (Root root : field.roots()) {
			for (int i = 0; i + 1 < root.d().length; i++) {
				float d0 = root.d()[i];
				float d1 = root.d()[i + 1];
				if (d0 >= front) {
					break;
				}
				// The 0.001 floor avoids dividing by zero on a zero-length step.
				float t = Math.min(1.0f, (front - d0) / Math.max(0.001f, d1 - d0));
				float x0 = root.x()[i];
				float y0 = root.y()[i];
				float z0 = root.z()[i];
				float x1 = Mth.lerp(t, x0, root.x()[i + 1]);
				float y1 = Mth.lerp(t, y0, root.y()[i + 1]);
				float z1 = Mth.lerp(t, z0, root.z()[i + 1]);
				float e1 = Mth.lerp(t, d0, d1);

				// This is the horizontal perpendicular of the segment, so the ribbon lies flat on
				// the ground.
				float px = -(z1 - z0);
				float pz = x1 - x0;
				float plen = Mth.sqrt(px * px + pz * pz);
				if (plen < 1.0e-4f) {
					continue;
				}
				px /= plen;
				pz /= plen;

				// The width tapers linearly, to 45% of the root's width at d = reach.
				float w0 = root.width() * (1.0f - 0.55f * d0 / field.reach());
				float w1 = root.width() * (1.0f - 0.55f * e1 / field.reach());
				int ca = color(d0, timeSec, front);
				int cb = color(e1, timeSec, front);
				ribbon(vc, pose, x0, y0, z0, x1, y1, z1, px, pz, w0, w1, ca, cb);
				// Широкое слабое свечение под корнем.
				ribbon(vc, pose, x0, y0 - 0.01f, z0, x1, y1 - 0.01f, z1, px, pz, 3.5f * w0, 3.5f * w1,
					Fx.argb(0.06f * (ca >>> 24) / 255.0f, 0x35CF75), Fx.argb(0.06f * (cb >>> 24) / 255.0f, 0x35CF75));
			}
		}
	}

	private static int color(float d, float timeSec, float front) {
		// Raising the sine to the 8th power leaves narrow pulses that travel along the root over
		// time, while `leading` brightens the last 1.2 blocks behind the front.
		float regen = (float) Math.pow(Math.max(0.0f, Mth.sin(d * 1.1f + timeSec * 0.25f)), 8.0);
		float leading = Fx.clamp01(1.0f - (front - d) / 1.2f);
		float glow = 0.18f + 0.45f * regen + 0.40f * leading;
		return Fx.lerpArgb(
			Math.max(regen, leading),
			Fx.argb(glow, 0x35CF75),
			Fx.argb(glow, 0xC8FFD6));
	}

	/**
	 * Emits one quad; each end has its own width and colour.
	 */
	private static void ribbon(VertexConsumer vc, PoseStack.Pose pose,
		float x0, float y0, float z0, float x1, float y1, float z1,
		float px, float pz, float w0, float w1, int ca, int cb) {
		Fx.col(vc, pose, x0 - px * w0, y0, z0 - pz * w0, ca);
		Fx.col(vc, pose, x0 + px * w0, y0, z0 + pz * w0, ca);
		Fx.col(vc, pose, x1 + px * w1, y1, z1 + pz * w1, cb);
		Fx.col(vc, pose, x1 - px * w1, y1, z1 - pz * w1, cb);
	}

	/** Травинки и цветы крестом из двух плоскостей: вырастают, а увядая, буреют и опадают. */
	static void plants(VertexConsumer vc, PoseStack.Pose pose, Field field, float q, float front,
		float sky, float ambient) {
		Function<ResourceLocation, TextureAtlasSprite> atlas =
			Minecraft.getInstance().getTextureAtlas(TextureAtlas.LOCATION_BLOCKS);
		for (Plant plant : field.plants()) {
			// Growth eases in over 0.035 of progress after `born` and shrinks over 0.045 after
			// `wilt`; the product can overshoot 1 while the plant springs up.
			float lay = Fx.easeOutBack((q - plant.born()) / 0.035f) * (1.0f - Fx.ease((q - plant.wilt()) / 0.045f));
			if (lay <= 0.01f) {
				continue;
			}
			float h = plant.size() * lay;
			TextureAtlasSprite sprite = atlas.apply(plant.sprite());
			// Stored light levels 0–15 map to 0–1, and sky light is further scaled by the current
			// sky factor.
			float light = Math.max(plant.sky() / 15.0f * sky, plant.block() / 15.0f);
			// Plants within 1.6 blocks of a non-negative front get an extra flash of brightness.
			float flash = front < 0.0f ? 0.0f : Fx.clamp01(1.0f - Math.abs(front - plant.r()) / 1.6f);
			float factor = (0.30f + 0.70f * light) * ambient + 0.55f * flash;
			// The argument runs from 0 at wilt − 0.03 to 1 at wilt, so the colour turns brown just
			// before the plant shrinks.
			float wiltK = Fx.ease((q - plant.wilt() + 0.03f) / 0.03f);
			int argb = Fx.lerpArgb(wiltK, 0xFF000000 | plant.tint(), 0xFF000000 | DRY);
			argb = shade(argb, factor);

			float vBase = sprite.getV0();
			// The bottom vertices use `vTip`, so a half-grown plant shows only the top half of its
			// sprite; the min keeps the overshoot from sampling past V1.
			float vTip = Mth.lerp(Math.min(1.0f, lay), sprite.getV0(), sprite.getV1());
			// The width comes from the full size, not from the grown height.
			float half = 0.5f * plant.size();
			for (int cross = 0; cross < 2; cross++) {
				float a = plant.yaw() + cross * (Mth.HALF_PI);
				float dx = Mth.cos(a) * half;
				float dz = Mth.sin(a) * half;
				float x = plant.x();
				float y = plant.y();
				float z = plant.z();
				Fx.tex(vc, pose, x - dx, y, z - dz, argb, sprite.getU0(), vTip);
				Fx.tex(vc, pose, x + dx, y, z + dz, argb, sprite.getU1(), vTip);
				Fx.tex(vc, pose, x + dx, y + h, z + dz, argb, sprite.getU1(), vBase);
				Fx.tex(vc, pose, x - dx, y + h, z - dz, argb, sprite.getU0(), vBase);
			}
		}
	}

	/**
	 * The flash can push the factor above 1, so each channel is capped at 255 and alpha is forced
	 * opaque.
	 */
	private static int shade(int argb, float factor) {
		int r = Math.min(255, (int) (((argb >> 16) & 0xFF) * factor));
		int g = Math.min(255, (int) (((argb >> 8) & 0xFF) * factor));
		int b = Math.min(255, (int) ((argb & 0xFF) * factor));
		return 0xFF000000 | (r << 16) | (g << 8) | b;
	}
}

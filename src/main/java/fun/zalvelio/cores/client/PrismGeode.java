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
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LightLayer;

/**
 * The mineral ground of the prism effect: a disc of amethyst, calcite and
 * basalt tiles laid over the level's own ground around the core, amethyst buds
 * growing on it, glowing cracks running out from the centre, and the ground
 * heights of the six pillars.
 *
 * <p>Every tile sits on the sampled ground under it and carries the sky and
 * block light found there. The layout is built once per running effect and
 * cached.
 */
final class PrismGeode {

    private static final ResourceLocation AMETHYST =
            block("amethyst_block");
    private static final ResourceLocation BUDDING =
            block("budding_amethyst");
    private static final ResourceLocation CALCITE =
            block("calcite");
    private static final ResourceLocation BASALT =
            block("smooth_basalt");
    private static final ResourceLocation[] BUDS = {
            block("small_amethyst_bud"),
            block("medium_amethyst_bud"),
            block("large_amethyst_bud"),
            block("amethyst_cluster")
    };

    // the normalized distances where the amethyst and calcite bands end
    static final float AMETHYST_TO = 0.60f;
    static final float CALCITE_TO = 0.80f;

    private static final int CRACK = 0xC69CFF;      // lavender
    private static final int CRACK_HOT = 0xFFF4FF;  // the bright core

    /**
     * A ground tile: its corner over the ground, its block texture, the sky
     * and block light above it, and its normalized distance from the centre.
     */
    record Tile(float x, float y, float z, ResourceLocation sprite,
                int sky, int block, float d) {}

    /** An amethyst bud: a pair of crossed quads. */
    record Bud(float x, float y, float z, float size, float yaw,
               int sky, int block, float d) {}

    /**
     * One crack: its polyline on the ground, each sample at its own ground
     * level, and the distance walked up to each sample.
     */
    record Crack(float[] x, float[] y, float[] z, float[] d) {}

    /** The whole layout of one effect, built once against the ground's real shape. */
    record Field(List<Tile> tiles, List<Bud> buds, List<Crack> cracks,
                 float radius, float[] pillarY) {}

    /**
     * Weak keys let a layout be dropped once its Running is no longer referenced elsewhere. A
     * layout reflects the level as it was when first requested; later block changes are not picked
     * up.
     */
    private static final Map<ActivationEffects.Running, Field> CACHE = new WeakHashMap<>();

    private PrismGeode() {}

    private static ResourceLocation block(String path) {
        return ResourceLocation.withDefaultNamespace("block/" + path);
    }

    static Field of(ActivationEffects.Running run, ClientLevel level) {
        // build runs at most once per Running while its entry lives.
        return CACHE.computeIfAbsent(run, r -> build(r, level));
    }

    /**
     * Lays the tiles, buds, cracks and pillar heights out once against the
     * surface of the level, seeded by the core's position.
     */
    private static Field build(ActivationEffects.Running run, ClientLevel level) {
        float s = run.scale();
        float radius = PrismSequence.GEODE * s;
        BlockPos c = run.pos;
        float cy = c.getY() + 0.5f;
        // Relative to cy, like every other height in the field.
        float hinge = (float) (run.groundY - cy); // height used where no ground is found

        // Seeded from the core position, so the same core always lays out the same field. Random
        // draws are consumed in loop order, and some only under conditions, so reordering loops or
        // conditions changes the whole layout.
        RandomSource rnd = RandomSource.create((c.asLong() * 41L) + 7L);

        // ---- the disc: one tile per column within the radius
        List<Tile> tiles = new ArrayList<>();
        List<Bud> buds = new ArrayList<>();
        // This is an out-parameter for the surface height found by ground. Every call overwrites
        // it, and it is read only straight after a non-null result.
        float[] surf = new float[1];
        // Radius 7.5 gives reach 8: a 17×17 square trimmed to the circle by the distance test.
        int reach = Mth.ceil(radius);
        for (int ix = -reach; ix <= reach; ix++) {
            for (int iz = -reach; iz <= reach; iz++) {
                float rn = Mth.sqrt(ix * ix + iz * iz);
                if (rn > radius) continue;

                // follows the level's own relief
                BlockPos col = c.offset(ix, 0, iz);
                BlockPos ground = VerdantMeadow.ground(level, col, c, surf, false);
                if (ground == null) continue;

                float d = rn / radius;
                // slightly above the sampled top to avoid z-fighting
                float y = surf[0] - cy + 0.012f;
                // Light is read in the block above the ground, where the tile lies.
                int skyL = level.getBrightness(LightLayer.SKY, ground.above());
                int blkL = level.getBrightness(LightLayer.BLOCK, ground.above());

                ResourceLocation sprite = d < AMETHYST_TO
                        ? (rnd.nextFloat() < 0.12f ? BUDDING : AMETHYST)
                        : d < CALCITE_TO ? CALCITE : BASALT;
                // Coordinates are relative to the core block's centre, so a corner at ix − 0.5
                // makes the unit quad cover column ix exactly.
                tiles.add(new Tile(ix - 0.5f, y, iz - 0.5f, sprite, skyL, blkL, d));

                // Buds grow only where the block above the ground has no collision shape, so none
                // sit inside a solid block.
                boolean open = level.getBlockState(ground.above()).getCollisionShape(level, ground.above()).isEmpty();
                // The area within 1.6 of the centre stays bare.
                if (d < AMETHYST_TO && rn > 1.6f && open && rnd.nextFloat() < 0.42f) {
                    // The bud's y drops back onto the surface itself, and its position jitters up
                    // to 0.25 each way. A yaw up to π suffices because the crossed quads repeat
                    // every quarter turn. At s = 1 the size runs from 0.79 to 1.26.
                    buds.add(new Bud(ix + (rnd.nextFloat() - 0.5f) * 0.5f, y - 0.012f,
                            iz + (rnd.nextFloat() - 0.5f) * 0.5f,
                            (0.75f + rnd.nextFloat() * 0.45f) * (0.75f + 0.3f * s),
                            rnd.nextFloat() * (float) Math.PI, skyL, blkL, d));
                }
            }
        }

        // ---- the cracks: zigzag walks radiating from the centre towards the
        // rim, each sample at the ground height under it
        List<Crack> cracks = new ArrayList<>();
        int walks = 10;
        for (int w = 0; w < walks; w++) {
            // Ten headings 36° apart, each shifted by up to ±0.2 rad.
            float h = (float) (Math.PI * 2) * w / walks + (rnd.nextFloat() - 0.5f) * 0.4f;
            List<float[]> pts = new ArrayList<>();
            float px = 0.6f * Mth.cos(h), pz = 0.6f * Mth.sin(h);
            float accum = 0f;
            // Each crack walks 0.75 to 1.10 of the radius.
            float limit = radius * (0.75f + rnd.nextFloat() * 0.35f);
            int side = rnd.nextBoolean() ? 1 : -1;
            // A sample is added before each step. So every crack has at least one sample, d starts
            // at 0 and rises strictly, and no sample exceeds limit. ribbon relies on d ascending.
            while (accum <= limit) {
                BlockPos at = BlockPos.containing(c.getX() + 0.5 + px, c.getY(), c.getZ() + 0.5 + pz);
                float py = VerdantMeadow.ground(level, at, c, surf, false) != null ? surf[0] - cy : hinge;
                // The 0.03 lift keeps the crack above the tiles at 0.012.
                pts.add(new float[]{px, py + 0.03f, pz, accum});

                side = -side; // one step along the heading, jogging to alternate sides
                float seg = (0.45f + rnd.nextFloat() * 0.35f) * (0.8f + 0.2f * s);
                float turn = h + side * (0.25f + rnd.nextFloat() * 0.35f);
                px += Mth.cos(turn) * seg;
                pz += Mth.sin(turn) * seg;
                accum += seg;
                // The heading drifts by up to ±0.06 rad per step.
                h += (rnd.nextFloat() - 0.5f) * 0.12f;
            }
            float[] dx = new float[pts.size()], dy = new float[pts.size()], dz = new float[pts.size()], dd = new float[pts.size()];
            for (int i = 0; i < dd.length; i++) {
                var q = pts.get(i); dx[i] = q[0]; dy[i] = q[1]; dz[i] = q[2]; dd[i] = q[3];
            }
            cracks.add(new Crack(dx, dy, dz, dd));
        }

        float[] pillarY = new float[PrismSequence.PILLARS];
        for (int i = 0; i < pillarY.length; i++) {
            float ang = PrismSequence.angle(i);
            float ring = PrismSequence.RING * s;
            BlockPos at = BlockPos.containing(c.getX() + 0.5 + Mth.cos(ang) * ring, c.getY(),
                    c.getZ() + 0.5 + Mth.sin(ang) * ring);
            pillarY[i] = VerdantMeadow.ground(level, at, c, surf, false) != null ? surf[0] - cy : hinge;
        }
        return new Field(tiles, buds, cracks, radius, pillarY);
    }

    // ------------------------------------------------------------------ light

    // scales each channel of rgb by f, clamped to 255, with the given alpha
    private static int shade(float f, int rgb, float a) {
        // f can exceed 1 once bloom is added; without the clamp, a channel would overflow into its
        // neighbour's bits.
        int r = Math.min(0xFF, (int) (((rgb >> 16) & 0xFF) * f));
        int g = Math.min(0xFF, (int) (((rgb >> 8) & 0xFF) * f));
        int b = Math.min(0xFF, (int) ((rgb & 0xFF) * f));
        return Fx.argb(a, (r << 16) | (g << 8) | b);
    }

    private static float light(int sky, int block, float skyDarken) {
        // Takes the brighter of sky light (dimmed by skyDarken) and block light, as a fraction of
        // level 15.
        return Math.max((sky / 15f) * skyDarken, block / 15f);
    }

    // --------------------------------------------------------------- drawing

    /**
     * The ground tiles, each faded in by its distance against the phase. The
     * amethyst band gets a stronger share of the glow than the outer bands.
     */
    static void tiles(VertexConsumer b, PoseStack.Pose m, Field f, float p,
                      float skyDarken, float sharpen, float bloom) {
        Function<ResourceLocation, TextureAtlasSprite> atlas =
                Minecraft.getInstance().getTextureAtlas(TextureAtlas.LOCATION_BLOCKS);
        for (Tile t : f.tiles()) {
            float alpha = PrismSequence.tile(t.d(), p);
            if (alpha <= 0.01f) continue;
            TextureAtlasSprite s = atlas.apply(t.sprite());
            boolean amethyst = t.d() < AMETHYST_TO;
            // The 0.32 floor keeps unlit tiles visible.
            float eff = 0.32f + 0.68f * light(t.sky(), t.block(), skyDarken);
            float k = eff * sharpen + (amethyst ? 0.35f * bloom : 0.08f * bloom);
            int col = shade(k, 0xFFFFFF, alpha);
            float x = t.x(), y = t.y(), z = t.z();
            Fx.tex(b, m, x, y, z, col, s.getU0(), s.getV0());
            Fx.tex(b, m, x, y, z + 1f, col, s.getU0(), s.getV1());
            Fx.tex(b, m, x + 1f, y, z + 1f, col, s.getU1(), s.getV1());
            Fx.tex(b, m, x + 1f, y, z, col, s.getU1(), s.getV0());
        }
    }

    /**
     * The buds: crossed quads over the bud textures, stepping through the
     * growth stages and rising taller within each stage.
     */
    static void buds(VertexConsumer b, PoseStack.Pose m, Field f, float p,
                     float skyDarken, float sharpen, float bloom) {
        Function<ResourceLocation, TextureAtlasSprite> atlas =
                Minecraft.getInstance().getTextureAtlas(TextureAtlas.LOCATION_BLOCKS);
        for (Bud bd : f.buds()) {
            float grown = PrismSequence.bud(bd.d(), p);
            if (grown <= 0.02f) continue;
            // the growth stage picks the texture, its fraction the height
            int k = Math.min(3, (int) Math.ceil(grown) - 1);
            float stage = Math.min(1f, grown - k);
            TextureAtlasSprite s = atlas.apply(BUDS[k]);

            float eff = 0.4f + 0.6f * light(bd.sky(), bd.block(), skyDarken);
            int col = shade(eff * sharpen + 0.45f * bloom, 0xFFFFFF, 1f);

            // The height rises from 35% to all of size with the stage.
            float half = 0.5f * bd.size(), up = bd.size() * (0.35f + 0.65f * Fx.easeOut(stage));
            for (int face = 0; face < 2; face++) {
                float ang = bd.yaw() + face * (float) (Math.PI / 2);
                float ux = Mth.cos(ang) * half, uz = Mth.sin(ang) * half;
                float x = bd.x(), y = bd.y(), z = bd.z();
                // Bottom vertices take V1 because atlas v grows downward.
                Fx.tex(b, m, x - ux, y, z - uz, col, s.getU0(), s.getV1());
                Fx.tex(b, m, x + ux, y, z + uz, col, s.getU1(), s.getV1());
                Fx.tex(b, m, x + ux, y + up, z + uz, col, s.getU1(), s.getV0());
                Fx.tex(b, m, x - ux, y + up, z - uz, col, s.getU0(), s.getV0());
            }
        }
    }

    /**
     * The cracks, drawn out to the distance reached by {@code front}, with a
     * pulse travelling along each of them.
     */
    static void cracks(VertexConsumer b, PoseStack.Pose m, Field f,
                       float front, float t, float s, float flare) {
        // The 1.15 factor lets front = 1 reach past the longest crack, which ends within 1.10 of
        // the radius.
        float limit = front * f.radius() * 1.15f;
        if (limit <= 0.01f) return;
        // a narrow bright ribbon over a wide faint one
        for (Crack crack : f.cracks()) {
            ribbon(b, m, crack, limit, 0.055f * s, t, flare, 1f);
            // A wide ribbon at a tenth of the strength forms the faint halo.
            ribbon(b, m, crack, limit, 0.22f * s, t, flare, 0.1f);
        }
    }

    private static void ribbon(VertexConsumer b, PoseStack.Pose m, Crack crack,
                               float limit, float width, float t, float flare, float strength) {
        int n = crack.d().length;
        float lpx = 0, lpz = 0, lpy = 0, lnx = 0, lnz = 0, lw = 0;
        int lc = 0;
        for (int i = 0; i < n; i++) {
            float dd = crack.d()[i], cx = crack.x()[i], cy = crack.y()[i], cz = crack.z()[i];
            // Relies on d ascending: the first sample past limit ends the ribbon.
            boolean end = i == n - 1 || crack.d()[i + 1] > limit;

            if (dd > limit) break;
            // Pulls the tip vertex towards the next sample so the ribbon ends exactly at limit.
            // Example: samples at 2.0 and 2.6 with limit 2.3 give frac 0.5. The Math.max guards
            // against a zero gap.
            if (end && i > 0 && i + 1 < n) { // ends exactly at the limit
                float frac = Mth.clamp((limit - dd) / Math.max(0.001f, crack.d()[i + 1] - dd), 0f, 1f);
                cx = Mth.lerp(frac, cx, crack.x()[i + 1]);
                cy = Mth.lerp(frac, cy, crack.y()[i + 1]);
                cz = Mth.lerp(frac, cz, crack.z()[i + 1]);
                dd = Mth.lerp(frac, dd, crack.d()[i + 1]);
            }

            // The tangent comes from the neighbouring samples, and the normal is its perpendicular
            // in the ground plane. Adding 1e-5 stops a zero tangent from dividing by zero.
            int prev = Math.max(0, i - 1), next = Math.min(n - 1, i + 1);
            float tx = crack.x()[next] - crack.x()[prev], tz = crack.z()[next] - crack.z()[prev];
            float tlen = Mth.sqrt(tx * tx + tz * tz) + 1e-5f;
            float nx = -tz / tlen, nz = tx / tlen;

            // 1 at the tip, falling to 0 from 1.5 behind it.
            float heatR = Fx.clamp01(1f - (limit - dd) / 1.5f); // brightest near the tip
            // The sixth power narrows each sine crest into a short pulse, which moves outwards as
            // t grows.
            float pulse = (float) Math.pow(Math.max(0f, Mth.sin(dd * 0.9f - t * 0.35f)), 6.0);
            // The width tapers to half at the limit, and the last sample narrows to 35% to point
            // the tip.
            float w = width * (1f - 0.5f * dd / (limit + 1e-3f)) * (end ? 0.35f : 1f);
            float a = strength * Math.min(1f, 0.35f + 0.45f * pulse + 0.6f * heatR + 0.5f * flare);
            int col = Fx.lerpArgb(Math.max(heatR, flare), Fx.argb(a, CRACK), Fx.argb(a, CRACK_HOT));

            // Each quad reuses the previous sample's position, normal, width and colour, so colour
            // and width blend along the segment.
            if (i > 0) { // one quad from the previous sample to this one
                Fx.col(b, m, lpx - lnx * lw, lpy, lpz - lnz * lw, lc);
                Fx.col(b, m, lpx + lnx * lw, lpy, lpz + lnz * lw, lc);
                Fx.col(b, m, cx + nx * w, cy, cz + nz * w, col);
                Fx.col(b, m, cx - nx * w, cy, cz - nz * w, col);
            }
            lpx = cx;
            lpy = cy;
            lpz = cz;
            lnx = nx;
            lnz = nz;
            lw = w;
            lc = col;
            if (end) break;
        }
    }
}

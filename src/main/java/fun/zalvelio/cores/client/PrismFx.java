/*
 * Draws one frame of the PRISM activation effect around the core's origin. render reads the
 * frame's scale s, time t, progress p and time since the burst, then computes each crystal's base
 * and leaning axis once and passes those arrays to every later pass, so crystals, glows, beams and
 * the hexagram all line up. Solid geometry (geode, crystals, glass prism) goes into the PLANTS
 * buffer first; the additive passes follow, each asking MultiBufferSource for its own render type.
 * The billboard passes push, translate and pop the shared PoseStack, while the quad primitives
 * write through the Pose captured at the start.
 */
package fun.zalvelio.cores.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fun.zalvelio.cores.ActivationClock;
import fun.zalvelio.cores.ActivationStyle;
import fun.zalvelio.cores.ZalveLioCores;

import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Эффект активации в стиле PRISM: геод, шесть кристаллов, стеклянная призма, спектральные лучи,
 * потоки к центру и итоговое кольцо-гексагон.
 */
final class PrismFx {

    /**
     * Scrolling texture for every strip drawn by beam and ribbon; its V coordinate advances with
     * time and with length.
     */
    private static final ResourceLocation BEAM =
            ZalveLioCores.id("textures/effect/prism_beam.png");
    /**
     * Round glow sprite drawn as camera-facing billboards at crystal tips, on moving sparks and at
     * the prism centre.
     */
    private static final ResourceLocation HALO =
            ZalveLioCores.id("textures/effect/halo.png");

    /**
     * Builds the "block/<name>" key in the default namespace, the form under which block textures
     * are looked up in the block atlas.
     */
    private static ResourceLocation block(String name) {
        return ResourceLocation.withDefaultNamespace("block/" + name);
    }

    // Блочные текстуры из атласа, которыми покрыты кристаллы, призма и рёбра.
    private static final ResourceLocation AMETHYST = block("amethyst_block");
    /**
     * Calcite is the tinted overlay layer laid over the amethyst faces.
     */
    private static final ResourceLocation CALCITE = block("calcite");
    /**
     * Glass covers the prism's sides and end caps.
     */
    private static final ResourceLocation GLASS = block("white_stained_glass");
    /**
     * Only the centre of this sprite is sampled, so edges come out as flat vertex colour.
     */
    private static final ResourceLocation PLAIN = block("white_concrete");

    /**
     * Holds the four atlas sprites for one frame; render looks them up once and hands the record
     * down to every solid-geometry method.
     */
    private record Sprites(TextureAtlasSprite amethyst, TextureAtlasSprite calcite,
                           TextureAtlasSprite glass, TextureAtlasSprite plain) {

        /**
         * Asks Minecraft for the block atlas lookup on each call and resolves all four keys, so
         * nothing is cached between frames.
         */
        static Sprites get() {
            Function<ResourceLocation, TextureAtlasSprite> atlas =
                    Minecraft.getInstance().getTextureAtlas(TextureAtlas.LOCATION_BLOCKS);
            return new Sprites(atlas.apply(AMETHYST), atlas.apply(CALCITE),
                    atlas.apply(GLASS), atlas.apply(PLAIN));
        }
    }

    /**
     * Colours are packed 0xRRGGBB with no alpha; alpha is added at each use through Fx.argb.
     */
    private static final int EDGE = 0xF3E7FF; // бело-лиловый цвет рёбер кристалла
    /**
     * Lilac is the base glow tint; crystal colours are mixed from it toward each crystal's
     * spectral colour as tint rises.
     */
    private static final int LILAC = 0xC69CFF;
    private static final int WHITE = 0xFFFFFF;
    private static final int PRISM_GLASS = 0xF6F0FF;

    // Фиксированное направление на источник света для затенения граней.
    private static final Vector3f SUN = new Vector3f(-0.35f, 0.85f, 0.40f).normalize();

    /**
     * Only static methods; no instances are made.
     */
    private PrismFx() {
    }

    // ====================================================================
    //  ТОЧКА ВХОДА
    // ====================================================================

    static void render(CoreFx.Frame f, PoseStack pose, MultiBufferSource buffers) {
        // Returns before any buffer is requested when no level is loaded, because the geode field
        // and the sky darkening both read mc.level.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        ActivationEffects.Running run = f.run();
        float s = f.s();
        float t = f.t();
        float p = f.p();
        // Negative means the burst has not happened yet; the crack fade and the floor waves both
        // test for that.
        float since = f.sinceBurst();

        Matrix4f model = pose.last().pose();
        // The translation column of the model matrix. The code adds it to a local point to get the
        // vector from the eye to that point, which the facing tests and the camera-facing strips
        // use.
        Vector3f cam = new Vector3f(model.m30(), model.m31(), model.m32());
        // Captured before any push, so every quad primitive writes in the effect's base frame even
        // while later passes push and pop the stack.
        PoseStack.Pose pose4 = pose.last();

        // --- Контекст мира: геод, затемнение неба, свет ---------------------------
        PrismGeode.Field field = PrismGeode.of(run, mc.level);
        // Sky darkening and the day-light factor are only used to shade the geode tiles and buds.
        float darken = mc.level.getSkyDarken(f.partialTick());
        // Dims the geode by up to 35% as the sky phase grows: sky(p) = 1 gives 0.65.
        float dayLight = 1.0f - 0.35f * PrismSequence.sky(p);
        // The geode glows with whichever of the hexagram or spectral-beam phases is stronger.
        float geodeGlow = Math.max(PrismSequence.hexagram(p), PrismSequence.beams(p));

        // Высота основания луча и висящей над ним призмы.
        float bedY = CoreAim.beamBase(ActivationStyle.PRISM, f.core().size(), p);
        // The prism floats 2.2*s above the beam base: with s = 1 and bedY = 3 it sits at 5.2. The
        // streams and the final shaft are given bedY, not this height, so they converge at the
        // beam base below the prism.
        float cradle = bedY + 2.2f * s;

        // --- Кристаллы -------------------------------------------------------------------
        // Пока кристалл не вырос, его основание утоплено вдоль оси ниже опоры.
        Vector3f[] xBase = new Vector3f[PrismSequence.PILLARS];
        // Axes are kept separately from bases so later passes can find points along each crystal
        // as base + axis*distance.
        Vector3f[] xAxis = new Vector3f[PrismSequence.PILLARS];
        // One pass per crystal fixes its angle around the ring, its lean, and how deep it is still
        // sunk.
        for (int c = 0; c < PrismSequence.PILLARS; c++) {
            float ang = PrismSequence.angle(c);
            // Tilt of every crystal away from vertical, in radians, leaning outward along its own
            // angle.
            float lean = 0.17f;
            float rise = PrismSequence.rise(c, p);
            // The axis has a horizontal part sin(lean) pointing outward along ang and a vertical
            // part cos(lean), so it has unit length.
            Vector3f axis =
                    new Vector3f(Mth.sin(lean) * Mth.cos(ang), Mth.cos(lean), Mth.sin(lean) * Mth.sin(ang));
            // Full crystal length at this scale; the sink below depends on it.
            float len = PrismSequence.height(c) * s;
            // With rise at 0 the base is pulled back len + 0.75 along the axis, so the whole
            // crystal is below the support; from rise 1 on only 0.35 is left. With len = 4: rise 0
            // gives 4.75, rise 0.5 gives 2.55, rise 1 gives 0.35.
            float sink = (1.0f - Math.min(1.0f, rise)) * (len + 0.4f) + 0.35f;
            // Sits on the ring of radius RING*s at the geode's pillar height, then moves back
            // along the leaning axis, which lowers the base and draws it slightly inward.
            xBase[c] = new Vector3f(Mth.cos(ang) * PrismSequence.RING * s, field.pillarY()[c], Mth.sin(ang) * PrismSequence.RING * s)
                    .sub(new Vector3f(axis).mul(sink));
            xAxis[c] = axis;
        }

        // Looked up once per frame and shared by the crystals, prism glass and edges.
        Sprites sprite = Sprites.get();

        // --- Непрозрачная геометрия: геод, кристаллы, призма ---------------------------
        VertexConsumer plants = buffers.getBuffer(FxRenderTypes.PLANTS);
        // Geode tiles and buds share the opaque PLANTS buffer with the crystals and prism, so all
        // solid geometry is written before any glow pass.
        PrismGeode.tiles(plants, pose4, field, p, darken, dayLight, geodeGlow);
        PrismGeode.buds(plants, pose4, field, p, darken, dayLight, geodeGlow);

        // Crystals use the same bases and axes that the glow, hexagram and spectrum passes use
        // later.
        crystals(plants, pose4, cam, sprite, s, p, xBase, xAxis);

        // The glass prism is solid geometry too and is written before its glow in prismLight.
        prismGlass(plants, pose4, cam, sprite, s, p, t, cradle);

        // Zero before the burst; afterwards the crack glow follows Fx.out over the first 18 units
        // of time since the burst.
        float burstFade = since < 0.0f ? 0.0f : Fx.out(since, 0.0f, 18.0f);
        PrismGeode.cracks(buffers.getBuffer(FxRenderTypes.GLOW), pose4, field,
                PrismSequence.cracks(p), t, s, burstFade);

        // --- Свечение кристаллов ---------------------------
        lightOfCrystals(buffers, pose, pose4, cam, s, p, t, xBase, xAxis);

        // Threads between crystal tips go in the plain GLOW buffer.
        hexagram(buffers.getBuffer(FxRenderTypes.GLOW), pose4, s, p, t, xBase, xAxis);

        // --- Свет призмы ---------
        prismLight(buffers, pose, s, p, t, cradle);

        // The falling white ray is capped by the frame's sky height inside ray.
        ray(buffers.getBuffer(FxRenderTypes.glow(BEAM)), pose4, cam, s, p, t, cradle, f.sky());

        // --- Спектральные лучи от призмы к кристаллам и столпы над ними
        spectrum(buffers, pose4, cam, s, p, t, cradle, xBase, xAxis);

        // --- Веер лучей, скользящий по полу
        fan(buffers, pose4, cam, s, p, t, cradle, f.ground(), field.radius());

        // --- Волны по полу после вспышки
        waves(buffers.getBuffer(FxRenderTypes.GLOW), pose4, s, p, t, since, f.ground() + 0.06f,
                field.radius());

        // --- Потоки от кристаллов к основанию луча
        streams(buffers, pose, pose4, cam, s, p, t, bedY, field.pillarY());

        // --- Слияние и белый луч вверх
        unite(buffers, pose, pose4, cam, s, p, t, bedY, f.sky());

        // The hex ring sits 0.08 above the ground, just above the waves at 0.06, so the two layers
        // do not fight for depth.
        hexHalo(buffers.getBuffer(FxRenderTypes.GLOW), pose4, s, p, f.ground() + 0.08f, field.radius());
    }

    // ====================================================================
    //  ПРИМИТИВЫ
    // ====================================================================

    /**
     * Лента между двумя точками заданной ширины, развёрнутая поперёк к наблюдателю.
     */
    private static void strip(VertexConsumer vc, PoseStack.Pose pose4, Vector3f cam, Vector3f a, Vector3f b,
            float width, int c0, int c1, float u0, float u1, float t0, float t1) {
        // Degenerate segments are dropped before the cross product, which would be zero for them.
        Vector3f span = new Vector3f(b).sub(a);
        if (span.lengthSquared() < 1.0e-8f) return;
        // Vector from the eye to the segment midpoint, found by adding cam to the local midpoint.
        Vector3f mid = new Vector3f(a).add(b).mul(0.5f).add(cam);
        // The sideways direction is perpendicular to both the segment and the line of sight, so
        // the strip turns its flat side toward the eye.
        Vector3f s = span.cross(mid, new Vector3f());
        // When the eye looks straight along the segment the cross product vanishes and nothing is
        // drawn.
        if (s.lengthSquared() < 1.0e-10f) return;
        // Half the width goes to each side, so the strip is exactly width across.
        s.normalize(width / 2f);

        // Vertices go a-left, a-right, b-right, b-left; c0 and t0 belong to end a, c1 and t1 to
        // end b, and u0/u1 run across the strip.
        Fx.tex(vc, pose4, a.x - s.x, a.y - s.y, a.z - s.z, c0, u0, t0);
        Fx.tex(vc, pose4, a.x + s.x, a.y + s.y, a.z + s.z, c0, u1, t0);
        Fx.tex(vc, pose4, b.x + s.x, b.y + s.y, b.z + s.z, c1, u1, t1);
        Fx.tex(vc, pose4, b.x - s.x, b.y - s.y, b.z - s.z, c1, u0, t1);
    }

    /** Луч: лента с текстурой, сдвигающейся вдоль длины со временем. */
    private static void beam(VertexConsumer vc, PoseStack.Pose pose4, Vector3f cam, Vector3f a, Vector3f b,
            float width, int c0, int c1, float t) {
        // V repeats once every 4 units of length (0.25 per unit) and scrolls back 0.08 per time
        // unit. Example: len 8 at t = 100 gives V from -8 to -6.
        float len = a.distance(b);
        strip(vc, pose4, cam, a, b, width, c0, c1, 0f, 1f, -t * 0.08f, -t * 0.08f + len * 0.25f);
    }

    /**
     * Лента вдоль ломаной из точек с шириной и цветом в каждой точке.
     */
    private static void ribbon(VertexConsumer vc, PoseStack.Pose pose4, Vector3f cam, Vector3f[] pts,
            float[] widths, int[] colours, float t) {
        // Each point gets its own side offset and V, so consecutive quads share edges and the
        // ribbon bends without gaps. pts, widths and colours must be the same length; fewer than
        // two points draws nothing.
        int n = pts.length;
        Vector3f[] side = new Vector3f[n];
        float[] tV = new float[n];
        float arc = -t * 0.08f;
        for (int i = 0; i < n; i++) {
            // The tangent is a central difference through the neighbours; at the two ends it falls
            // back to a one-sided difference by clamping the index.
            Vector3f along = new Vector3f(pts[Math.min(n - 1, i + 1)]).sub(pts[Math.max(0, i - 1)]);
            // As in strip, the side is the tangent crossed with the eye-to-point vector.
            Vector3f s = along.cross(new Vector3f(pts[i]).add(cam), new Vector3f());
            // A zero side, seen exactly along the tangent, reuses the previous point's side, or
            // straight up for the first point.
            if (s.lengthSquared() < 1.0e-10f) {
                s.set(i > 0 ? side[i - 1] : new Vector3f(0f, 1f, 0f));
            }
            // Normalising to half the width lets the ribbon taper point by point.
            s.normalize(widths[i] / 2f);
            // Adjacent sides are kept on the same hemisphere, because the cross product flips sign
            // where the line of sight passes the ribbon.
            if (i > 0 && s.dot(side[i - 1]) < 0f) s.negate(); // не даём ленте перекрутиться
            side[i] = s;
            // V grows by 0.25 per unit of path length, the same rate beam uses, so textures scroll
            // alike on both.
            if (i > 0) arc += pts[i].distance(pts[i - 1]) * 0.25f;
            tV[i] = arc;
        }
        // One quad per consecutive pair of points, coloured by the colours at its two ends.
        for (int i = 0; i + 1 < n; i++) {
            Vector3f a = pts[i];
            Vector3f b = pts[i + 1];
            Vector3f sa = side[i];
            Vector3f sb = side[i + 1];
            Fx.tex(vc, pose4, a.x - sa.x, a.y - sa.y, a.z - sa.z, colours[i], 0f, tV[i]);
            Fx.tex(vc, pose4, a.x + sa.x, a.y + sa.y, a.z + sa.z, colours[i], 1f, tV[i]);
            Fx.tex(vc, pose4, b.x + sb.x, b.y + sb.y, b.z + sb.z, colours[i + 1], 1f, tV[i + 1]);
            Fx.tex(vc, pose4, b.x - sb.x, b.y - sb.y, b.z - sb.z, colours[i + 1], 0f, tV[i + 1]);
        }
    }

    /**
     * Ребро: узкая лента одного цвета по центру текстуры PLAIN, чуть сдвинутая к наблюдателю,
     * чтобы не спорить с гранями.
     */
    private static void edge(VertexConsumer vc, PoseStack.Pose pose4, Vector3f cam, Sprites sprite, Vector3f a,
            Vector3f b, float width, int argb) {
        // Offset of 0.05 toward the eye, found from the eye-to-midpoint vector scaled to -0.05, so
        // the edge lies in front of the faces it outlines.
        Vector3f toward = new Vector3f(a).add(b).mul(0.5f).add(cam).normalize(-0.05f);
        // U and V are pinned to the centre of the PLAIN sprite, so the strip samples one spot and
        // shows only its vertex colour.
        float mu = (sprite.plain().getU0() + sprite.plain().getU1()) / 2f;
        float mv = (sprite.plain().getV0() + sprite.plain().getV1()) / 2f;
        strip(vc, pose4, cam, new Vector3f(a).add(toward), new Vector3f(b).add(toward), width, argb,
                argb, mu, mu, mv, mv);
    }

    /**
     * Четырёхугольная грань, разбитая по высоте на полосы (от 1 до 8), чтобы текстура не растягивалась.
     * {@code lift} сдвигает грань к наблюдателю.
     */
    private static void face(VertexConsumer vc, PoseStack.Pose pose4, Vector3f cam, Vector3f a, Vector3f b, Vector3f c,
            Vector3f d, TextureAtlasSprite sprite, int argb, float lift) {
        // Width is measured along a-b, height as the longer of the two sides a-d and b-c.
        float wide = a.distance(b);
        float tall = Math.max(a.distance(d), b.distance(c));
        // Rows are about height/width, with width floored at 0.2, and clamped to 1..8. Example:
        // width 0.6, height 2.5 gives 4.17, rounded to 4 rows, each with the full sprite.
        int rows = Math.max(1, Math.min(8, Math.round(tall / Math.max(0.2f, wide))));
        // The lift offset is taken from the midpoint of diagonal a-c; with lift 0 the scaled
        // vector is zero and the face stays in place.
        Vector3f nudge = new Vector3f(a).add(c).mul(0.5f).add(cam).normalize(-lift);
        // Each row maps the whole sprite from V1 at the a-b side to V0 at the d-c side, so the
        // texture repeats per row.
        for (int i = 0; i < rows; i++) {
            float f0 = i / (float) rows;
            float f1 = (i + 1) / (float) rows;
            Vector3f l0 = new Vector3f(a).lerp(d, f0).add(nudge);
            Vector3f r0 = new Vector3f(b).lerp(c, f0).add(nudge);
            Vector3f r1 = new Vector3f(b).lerp(c, f1).add(nudge);
            Vector3f l1 = new Vector3f(a).lerp(d, f1).add(nudge);
            Fx.tex(vc, pose4, l0.x, l0.y, l0.z, argb, sprite.getU0(), sprite.getV1());
            Fx.tex(vc, pose4, r0.x, r0.y, r0.z, argb, sprite.getU1(), sprite.getV1());
            Fx.tex(vc, pose4, r1.x, r1.y, r1.z, argb, sprite.getU1(), sprite.getV0());
            Fx.tex(vc, pose4, l1.x, l1.y, l1.z, argb, sprite.getU0(), sprite.getV0());
        }
    }

    /**
     * Треугольная грань, выведенная как четырёхугольник с повторённой вершиной.
     */
    private static void triangle(VertexConsumer vc, PoseStack.Pose pose4, Vector3f cam, Vector3f a, Vector3f b,
            Vector3f c, TextureAtlasSprite sprite, int argb, float lift) {
        // The lift is taken from the centroid, as face does with its diagonal midpoint.
        Vector3f nudge = new Vector3f(a).add(b).add(c).mul(1f / 3f).add(cam).normalize(-lift);
        // The apex samples the middle of the sprite's top edge, so the triangle takes a centred
        // wedge of the texture.
        float mu = (sprite.getU0() + sprite.getU1()) / 2f;
        Fx.tex(vc, pose4, a.x + nudge.x, a.y + nudge.y, a.z + nudge.z, argb, sprite.getU0(), sprite.getV1());
        Fx.tex(vc, pose4, b.x + nudge.x, b.y + nudge.y, b.z + nudge.z, argb, sprite.getU1(), sprite.getV1());
        // c is emitted twice because the buffer takes four vertices per primitive; the repeated
        // vertex collapses the quad into a triangle.
        Fx.tex(vc, pose4, c.x + nudge.x, c.y + nudge.y, c.z + nudge.z, argb, mu, sprite.getV0());
        Fx.tex(vc, pose4, c.x + nudge.x, c.y + nudge.y, c.z + nudge.z, argb, mu, sprite.getV0());
    }

    /** Умножает каналы RGB на {@code k} с ограничением сверху 255. */
    private static int scale(int rgb, float k) {
        // Each channel is scaled and truncated, and values over 255 are clamped. Example: 0xC69CFF
        // at 1.2 gives red 237, green 187, blue 255 (306 clamped). Any alpha bits of the input are
        // dropped.
        int r = Math.min(255, (int) (((rgb >> 16) & 0xFF) * k));
        int g = Math.min(255, (int) (((rgb >> 8) & 0xFF) * k));
        int b = Math.min(255, (int) ((rgb & 0xFF) * k));
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Смешивает два RGB-цвета, считая их непрозрачными; результат без альфы.
     */
    private static int mix(int colorA, int colorB, float k) {
        // Both inputs get full alpha so Fx.lerpArgb blends only the colours; the mask removes
        // alpha again so callers can add their own.
        return Fx.lerpArgb(k, 0xFF000000 | colorA, 0xFF000000 | colorB) & 0xFFFFFF;
    }

    /** Два единичных вектора, перпендикулярных оси и друг другу. */
    private static Vector3f[] across(Vector3f axis) {
        // The axis is crossed with +Y unless it is within about 25 degrees of vertical (|y| >=
        // 0.9), then with +X, so the cross product never nears zero. The tilted crystal axes have
        // y about 0.986 and take the +X branch.
        Vector3f e1 = new Vector3f(axis)
                .cross(Math.abs(axis.y) < 0.9f ? 0f : 1f, Math.abs(axis.y) < 0.9f ? 1f : 0f, 0f)
                .normalize();
        // The second vector is axis x e1, so the pair plus the axis form a right-handed frame for
        // any axis that is a unit vector.
        return new Vector3f[]{e1, new Vector3f(axis).cross(e1).normalize()};
    }

    /**
     * Шестигранный кристалл: корпус из шести граней аметиста и остриё из шести треугольников,
     * при {@code tint > 0.01} поверх — окрашенный слой кальцита. При {@code edgeWidth <= 0} рёбра не рисуются.
     */
    private static void crystal(VertexConsumer vc, PoseStack.Pose pose4, Vector3f cam, Sprites sprite, Vector3f base,
            Vector3f axis, float r, float h, float roll, int spectral, float tint, float alpha, float glow,
            float edgeWidth) {
        // Shards and faded crystals with almost no alpha or height exit here before any vertex is
        // built.
        if (alpha <= 0.003f || h <= 0.01f) return;
        Vector3f[] e = across(axis);
        Vector3f[] ring = new Vector3f[6];
        Vector3f[] mid = new Vector3f[6];
        // The tip lies h along the axis; the body reaches 72% of that (mid ring) and the point
        // takes the last 28%.
        Vector3f tip = new Vector3f(axis).mul(h).add(base);
        for (int i = 0; i < 6; i++) {
            float a = roll + Mth.TWO_PI * i / 6f;
            // The hexagon of radius r around the base is turned by roll, so neighbouring crystals
            // show different faces.
            ring[i] = new Vector3f(e[0]).mul(Mth.cos(a) * r)
                    .add(new Vector3f(e[1]).mul(Mth.sin(a) * r)).add(base);
            mid[i] = new Vector3f(axis).mul(h * 0.72f).add(ring[i]);
        }
        float tipLen = h * 0.28f;
        // The overlay colour is the crystal's spectral colour moved 20% toward white.
        int caustic = mix(spectral, WHITE, 0.2f);

        for (int i = 0; i < 6; i++) {
            // j wraps to 0 after 5, closing the hexagon.
            int j = (i + 1) % 6;
            // Внешняя нормаль боковой грани.
            float ma = roll + Mth.TWO_PI * (i + 0.5f) / 6f;
            // The normal of side i lies at the half-step angle between ring[i] and ring[j].
            Vector3f outward = new Vector3f(e[0]).mul(Mth.cos(ma)).add(new Vector3f(e[1]).mul(Mth.sin(ma)));
            // Грани, повёрнутые от наблюдателя, приглушаются.
            float sideMuting = outward.dot(new Vector3f(ring[i]).add(ring[j]).add(mid[i]).add(mid[j])
                    .mul(0.25f).add(cam)) > 0f ? 0.7f : 1f;
            // Shading: 0.55 base, up to 0.45 more by facing the sun, plus 0.35 times glow, capped
            // at 1. Facing the sun fully at glow 0 gives 1.0; facing away gives 0.55.
            float sideLight = Math.min(1f, 0.55f + 0.45f * Math.max(0f, outward.dot(SUN)) + 0.35f * glow);
            face(vc, pose4, cam, ring[i], ring[j], mid[j], mid[i], sprite.amethyst(),
                    Fx.argb(alpha * sideMuting, scale(WHITE, sideLight)), 0f);
            // The calcite layer is lifted 0.012 toward the eye so it draws over the amethyst face;
            // its alpha is 0.85 times tint, and it is skipped when the tint is negligible.
            if (tint > 0.01f) {
                face(vc, pose4, cam, ring[i], ring[j], mid[j], mid[i], sprite.calcite(),
                        Fx.argb(alpha * sideMuting * tint * 0.85f, scale(caustic, Math.min(1f, sideLight + 0.15f))), 0.012f);
            }

            // Нормаль треугольника острия наклонена к оси.
            Vector3f tipDir = new Vector3f(outward).mul(tipLen).add(new Vector3f(axis).mul(r)).normalize();
            Vector3f tipCenter =
                    new Vector3f(mid[i]).add(mid[j]).add(tip).mul(1f / 3f);
            float tipMuting = tipDir.dot(new Vector3f(tipCenter).add(cam)) > 0f ? 0.7f : 1f;
            // Tip faces start brighter (0.62) than the sides (0.55), so the point reads as a
            // separate facet.
            float tipLight = Math.min(1f, 0.62f + 0.45f * Math.max(0f, tipDir.dot(SUN)) + 0.35f * glow);
            triangle(vc, pose4, cam, mid[i], mid[j], tip, sprite.amethyst(),
                    Fx.argb(alpha * tipMuting, scale(WHITE, tipLight)), 0f);
            if (tint > 0.01f) {
                triangle(vc, pose4, cam, mid[i], mid[j], tip, sprite.calcite(),
                        Fx.argb(alpha * tipMuting * tint * 0.85f, scale(caustic, Math.min(1f, tipLight + 0.15f))), 0.012f);
            }
        }

        // Shards pass a small positive width; a zero or negative width skips all twelve edges.
        if (edgeWidth <= 0f) return;
        // Цвет рёбер смешивается с оттенком кристалла и высветляется свечением.
        int edge = Fx.argb(Math.min(1f,  alpha * 1.1f), mix(mix(EDGE, caustic, 0.5f * tint), WHITE, glow));
        // Each ring corner gets two edges, one up the body to the mid ring and one from there to
        // the tip.
        for (int i = 0; i < 6; i++) {
            edge(vc, pose4, cam, sprite, ring[i], mid[i], edgeWidth, edge);   // корпус
            edge(vc, pose4, cam, sprite, mid[i], tip, edgeWidth, edge);       // остриё
        }
    }

    /**
     * Шесть кристаллов по кругу, каждый с двумя малыми спутниками по бокам; при раскалывании
     * кристалл тает и разлетается осколками.
     */
    private static void crystals(VertexConsumer vc, PoseStack.Pose pose4, Vector3f cam, Sprites sprite, float s,
                                 float p, Vector3f[] base, Vector3f[] axis) {
        // Crystals still fully sunk are skipped, along with their satellites and shards.
        for (int i = 0; i < PrismSequence.PILLARS; i++) {
            if (PrismSequence.rise(i, p) <= 0f) continue;
            float broken = PrismSequence.broken(i, p);
            // The body fades on 1.6 times the break progress, so it thins out faster than the
            // shards fly apart.
            float alpha = 0.9f * (1f - Fx.ease(broken * 1.6f));
            float glow = PrismSequence.glow(i, p);
            float tint = PrismSequence.tint(i, p);
            int spectral = PrismSequence.SPECTRUM[i];
            // A broken crystal shrinks by up to 25% in height.
            float h = PrismSequence.height(i) * s * (1f - 0.25f * broken);
            // Even and odd crystals alternate between radii 0.62 and 0.54 times scale.
            float r = (i % 2 == 0 ? 0.62f : 0.54f) * s;
            if (alpha > 0.003f) {
                // Roll i*0.4 gives each crystal a different hexagon turn.
                crystal(vc, pose4, cam, sprite, base[i], axis[i], r, h, i * 0.4f, spectral, tint, alpha, glow, 0.045f * s);

                // Два малых кристалла по сторонам от основного, наклонённые наружу.
                for (int side = -1; side <= 1; side += 2) {
                    // Satellites stand 0.20 rad either side of the main crystal's angle, 0.55*s
                    // further out than its ring, at its base height.
                    float a = PrismSequence.angle(i) + side * 0.20f;
                    float out = PrismSequence.RING * s + 0.55f * s;
                    Vector3f beadBase =
                            new Vector3f(Mth.cos(a) * out, base[i].y, Mth.sin(a) * out);
                    // Each satellite leans outward more steeply than the main crystal: a
                    // horizontal part of 0.45 against a vertical 1.
                    Vector3f beadAxis = new Vector3f(Mth.cos(a) * 0.45f, 1f, Mth.sin(a) * 0.45f).normalize();
                    // The left satellite (side -1) is taller, 0.42 of h against 0.34.
                    float beadH = h * (side < 0 ? 0.42f : 0.34f);
                    crystal(vc, pose4, cam, sprite, beadBase, beadAxis, r * 0.45f, beadH, i + side,
                            spectral, tint * 0.6f, alpha, glow * 0.7f, 0.03f * s);
                }
            }
            // Shards exist only while the break is under way, strictly between 0 and 1.
            if (broken > 0f && broken < 1f) {
                shards(vc, pose4, cam, sprite, s, i, broken, base[i], axis[i], h, spectral, tint);
            }
        }
    }

    /**
     * Десять осколков — маленьких кристаллов, которые разлетаются наружу, падают, кувыркаются и гаснут.
     */
    private static void shards(VertexConsumer vc, PoseStack.Pose pose4, Vector3f cam, Sprites sprite, float s, int i,
                               float broken, Vector3f base, Vector3f axis, float h, int spectral, float tint) {
        float a = PrismSequence.angle(i);
        for (int k = 0; k < 10; k++) {
            // The seed depends only on crystal and shard index, so each shard takes the same path
            // on every frame; the modulo-100 terms below turn it into fixed fractions.
            int seed = i * 31 + k * 17;
            // Example for crystal 1, shard 2: seed 65 gives 2405 mod 100 = 5, so where = 0.19;
            // spread = (0.45 - 0.5)*1.6 = -0.08; speed = (2.2 + 0.15*2)*s = 2.5*s.
            float where = 0.15f + 0.80f * ((seed * 37 % 100) / 100f); // место вдоль кристалла
            float spread = ((seed * 53 % 100) / 100f - 0.5f) * 1.6f; // отклонение по углу
            float speed = (2.2f + (seed * 71 % 100) / 100f * 2.0f) * s;
            Vector3f from = new Vector3f(axis).mul(where * h).add(base);
            Vector3f to =
                    new Vector3f(Mth.cos(a + spread), 0.55f + (seed * 13 % 100) / 100f * 0.6f, Mth.sin(a + spread)).normalize();
            // Break progress serves as the flight time, so shard motion is tied to the sequence,
            // not the clock.
            float t = broken;
            Vector3f at = new Vector3f(to).mul(speed * t).add(from);
            // Straight travel plus a drop of 3.5*s*t^2 makes the shards arc and fall.
            at.y -= 3.5f * s * t * t;
            // The shard's axis turns with time at two rates, so it tumbles instead of spinning in
            // one plane.
            Vector3f spin =
                    new Vector3f(Mth.cos(t * 7f + seed), 0.6f, Mth.sin(t * 5f + seed)).normalize();
            // Size ranges from 0.35 to 0.62 times scale by seed and shrinks by up to 40% over the
            // flight.
            float size = (0.35f + (seed * 7 % 10) / 10f * 0.3f) * s * (1f - 0.4f * t);
            // Alpha falls as (1 - t)^1.4, reaching zero at t = 1, where crystals stops calling
            // shards.
            float alpha = 0.9f * (float) Math.pow(1f - t, 1.4);
            // The shard is a small crystal with radius 0.32 times its length; its glow also fades
            // out over the flight.
            crystal(vc, pose4, cam, sprite, at, spin, size * 0.32f, size, seed, spectral, tint,
                    alpha, 0.4f * (1f - t), 0.02f * s);
        }
    }

    /**
     * Свечение кристаллов: луч внутри каждого, ореол на острие и кольцо-вспышка в момент звона.
     */
    private static void lightOfCrystals(MultiBufferSource buffers, PoseStack pose, PoseStack.Pose pose4, Vector3f cam, float s,
                                        float p, float t, Vector3f[] base, Vector3f[] axis) {
        // Three loops each cover every crystal, grouped by render type so each buffer is requested
        // once before its loop: inner beams, tip halos, then chime rings.
        VertexConsumer beams = buffers.getBuffer(FxRenderTypes.glow(BEAM));
        for (int i = 0; i < PrismSequence.PILLARS; i++) {
            // A zero glow here (unrisen, fully broken or negligible) skips the crystal in both the
            // beam and halo loops.
            float glow = crystalGlow(i, p);
            if (glow <= 0f) continue;
            float h = PrismSequence.height(i) * s;
            // Pulse swings between 0.7 and 1.0, offset by 1.7 rad per crystal so they don't throb
            // together.
            float pulse = 0.85f + 0.15f * Mth.sin(t * 0.35f + i * 1.7f);
            // Moves from lilac toward the crystal's spectral colour as its tint rises.
            int colour = mix(LILAC, PrismSequence.SPECTRUM[i], PrismSequence.tint(i, p));
            // The inner beam runs from 12% to 86% of the crystal's height so its ends stay inside
            // the body.
            Vector3f from =
                    new Vector3f(axis[i]).mul(0.12f * h).add(base[i]);
            Vector3f to =
                    new Vector3f(axis[i]).mul(0.86f * h).add(base[i]);
            beam(beams, pose4, cam, from, to, (0.7f + 0.5f * PrismSequence.glow(i, p)) * s,
                    Fx.argb(0.55f * glow * pulse, colour), Fx.argb(0.75f * glow * pulse, mix(colour, WHITE, 0.4f)),
                    t);
        }

        // Ореолы на остриях.
        VertexConsumer plasma = buffers.getBuffer(FxRenderTypes.glow(HALO));
        for (int i = 0; i < PrismSequence.PILLARS; i++) {
            float glow = crystalGlow(i, p);
            if (glow <= 0f) continue;
            float h = PrismSequence.height(i) * s;
            float pulse = 0.85f + 0.15f * Mth.sin(t * 0.35f + i * 1.7f);
            int colour = mix(LILAC, PrismSequence.SPECTRUM[i], PrismSequence.tint(i, p));
            Vector3f tip = new Vector3f(axis[i]).mul(h).add(base[i]);
            // The billboard is drawn at the stack origin, so the tip is pushed as a translation
            // and popped right after.
            pose.pushPose();
            pose.translate(tip.x, tip.y, tip.z);
            Fx.billboard(pose, plasma, (0.8f + 1.4f * PrismSequence.glow(i, p)) * s * pulse, t * 0.02f,
                    Fx.argb(0.65f * glow, mix(colour, WHITE, 0.35f)));
            pose.popPose();
        }

        // Кольцо-вспышка у основания сразу после звона кристалла.
        VertexConsumer glow2 = buffers.getBuffer(FxRenderTypes.GLOW);
        for (int i = 0; i < PrismSequence.PILLARS; i++) {
            // Progress since this crystal's chime; the ring shows only while that is between 0 and
            // 0.05.
            float flash = p - PrismSequence.chime(i);
            if (PrismSequence.rise(i, p) <= 0f || flash <= 0f || flash >= 0.05f) continue;
            // k maps that 0.05 window to 0..1; the ring widens from 0.6*s and fades to zero as k
            // reaches 1.
            float k = flash / 0.05f;
            pose.pushPose();
            // Lifted 0.45 above the crystal base.
            pose.translate(base[i].x, base[i].y + 0.35f + 0.1f, base[i].z);
            Fx.softRing(glow2, pose.last(), 32, (0.6f + 3.2f * Fx.easeOut(k)) * s, 0.25f * s,
                    0f, 0f, Fx.argb(0.8f * (1f - k), mix(LILAC, WHITE, 0.5f)));
            pose.popPose();
        }
    }

    /**
     * Combined glow for the light passes: zero until the crystal rises, scaled down by break
     * progress, and snapped to zero below 0.01 so callers can skip it.
     */
    private static float crystalGlow(int i, float p) {
        if (PrismSequence.rise(i, p) <= 0f) return 0f;
        float glow = PrismSequence.glow(i, p) * (1f - PrismSequence.broken(i, p));
        return glow > 0.01f ? glow : 0f;
    }

    /**
     * Гексаграмма из нитей, соединяющих острия кристаллов через одно.
     */
    private static void hexagram(VertexConsumer vc, PoseStack.Pose pose4, float s, float p, float t, Vector3f[] base,
                                 Vector3f[] axis) {
        // Below 0.01 nothing is drawn.
        float k = PrismSequence.hexagram(p);
        if (k <= 0.01f) return;
        // Острия кристаллов — вершины гексаграммы.
        Vector3f[] v = new Vector3f[PrismSequence.PILLARS];
        for (int i = 0; i < v.length; i++) {
            // Tips are found from the same base and axis as the crystal bodies, at full unbroken
            // height.
            v[i] = new Vector3f(axis[i]).mul(PrismSequence.height(i) * s).add(base[i]);
        }
        // Each tip links to the tip two places on; with six tips that makes two interlaced
        // triangles, with each line drawn once.
        for (int i = 0; i < v.length; i++) {
            Vector3f a = v[i];
            Vector3f b = v[(i + 2) % v.length];
            // The colour swings between lilac and white with a phase per thread.
            int c = Fx.argb(0.75f * k, mix(LILAC, WHITE, 0.5f + 0.5f * Mth.sin(t * 0.3f + i)));
            Fx.thread(vc, pose4, a.x, a.y, a.z, b.x, b.y, b.z, 0.07f * s, 0.12f * s,
                    t * 0.20f + i, 14, Fx.fade(c, c));
        }
    }

    /**
     * Вершины треугольной призмы: два треугольника по концам горизонтальной вращающейся оси.
     */
    private static Vector3f[][] prismCorners(float s, float p, float t, float cradle) {
        // The prism's size and spin both follow sequence values, so it grows and speeds up as the
        // beams start.
        float k = PrismSequence.prism(p);
        float beams = PrismSequence.beams(p);
        // Spin speed rises from 0.03 to 0.08 per time unit as beams goes from 0 to 1.
        float spin = t * (0.03f + 0.05f * beams);
        // Size grows from 0.75*s by the eased prism value up to about s.
        float size = (0.75f + 0.25f * Fx.easeOutBack(k)) * s;
        Vector3f centre = new Vector3f(0f, cradle, 0f);
        // A horizontal unit vector turning in the XZ plane; the prism lies along it, so it tumbles
        // end over end around the vertical.
        Vector3f vertical = new Vector3f(Mth.cos(spin), 0f, Mth.sin(spin));
        // The vector has y = 0, so across crosses it with +Y; e[0] and e[1] span the cross-section
        // plane.
        Vector3f[] e = across(vertical);
        float radius = 0.85f * size;
        float halfHeight = 0.95f * size;
        Vector3f[] top = new Vector3f[3];
        Vector3f[] bottom = new Vector3f[3];
        for (int i = 0; i < 3; i++) {
            // Triangle corners start at a quarter turn, 120 degrees apart, and creep round the
            // long axis at 0.01 rad per time unit.
            float a = Mth.HALF_PI + Mth.TWO_PI * i / 3f + t * 0.01f;
            Vector3f rim = new Vector3f(e[0]).mul(Mth.cos(a) * radius)
                    .add(new Vector3f(e[1]).mul(Mth.sin(a) * radius));
            // The two end caps sit halfHeight either side of the centre along the long axis; index
            // i matches across both so top[i]-bottom[i] is a side edge.
            top[i] = new Vector3f(centre).add(rim).sub(new Vector3f(vertical).mul(halfHeight));
            bottom[i] = new Vector3f(centre).add(rim).add(new Vector3f(vertical).mul(halfHeight));
        }
        return new Vector3f[][]{top, bottom};
    }

    private static void prismGlass(VertexConsumer vc, PoseStack.Pose pose4, Vector3f cam, Sprites sprite, float s, float p,
                                   float t, float cradle) {
        // Same threshold as prismLight, so glass and glow appear together.
        float k = PrismSequence.prism(p);
        if (k <= 0.005f) return;
        Vector3f[][] corners = prismCorners(s, p, t, cradle);
        Vector3f[] top = corners[0];
        Vector3f[] bottom = corners[1];
        Vector3f centre = new Vector3f(0f, cradle, 0f);
        for (int i = 0; i < 3; i++) {
            // Centre of side face i, used for the outward normal and the facing test.
            Vector3f quad = new Vector3f(top[i]).add(top[(i + 1) % 3]).add(bottom[i]).add(bottom[(i + 1) % 3]).mul(0.25f);
            Vector3f outward = new Vector3f(quad).sub(centre).normalize();
            // Sides facing away from the eye are drawn at 70% alpha, as on the crystals.
            float face = outward.dot(new Vector3f(quad).add(cam)) > 0f ? 0.7f : 1f;
            // Glass is shaded more softly than the crystals: 0.78 base plus up to 0.30 from the
            // sun.
            float light = Math.min(1f, 0.78f + 0.30f * Math.max(0f, outward.dot(SUN)));
            face(vc, pose4, cam, top[i], top[(i + 1) % 3], bottom[(i + 1) % 3], bottom[i], sprite.glass(),
                    Fx.argb(0.95f * k * face, scale(PRISM_GLASS, light)), 0f);
        }
        // Both end caps are drawn flat-lit at the glass colour, without facing or sun shading.
        triangle(vc, pose4, cam, top[0], top[1], top[2], sprite.glass(),
                Fx.argb(0.95f * k, PRISM_GLASS), 0f);
        triangle(vc, pose4, cam, bottom[0], bottom[1], bottom[2], sprite.glass(),
                Fx.argb(0.95f * k, PRISM_GLASS), 0f);

        // Nine white edges: the two cap triangles and the three side edges.
        int edge = Fx.argb(0.95f * k, WHITE);
        for (int i = 0; i < 3; i++) {
            edge(vc, pose4, cam, sprite, top[i], top[(i + 1) % 3], 0.05f * s, edge);
            edge(vc, pose4, cam, sprite, bottom[i], bottom[(i + 1) % 3], 0.05f * s, edge);
            edge(vc, pose4, cam, sprite, top[i], bottom[i], 0.05f * s, edge);
        }
    }

    /**
     * Свет призмы: пульсирующий ореол и корона лучей вокруг неё.
     */
    private static void prismLight(MultiBufferSource buffers, PoseStack pose, float s, float p, float t, float cradle) {
        float k = PrismSequence.prism(p);
        if (k <= 0.005f) return;
        float beams = PrismSequence.beams(p);
        pose.pushPose();
        pose.translate(0f, cradle, 0f);
        // The halo breathes between 0.8 and 1.0 of its size.
        float pulse = 0.9f + 0.1f * Mth.sin(t * 0.5f);
        // Halo size adds terms for the beam and ray phases, so the glow swells while light falls
        // in and while the beams fire.
        Fx.billboard(pose, buffers.getBuffer(FxRenderTypes.glow(HALO)),
                (1.6f + 2.4f * beams + 1.2f * PrismSequence.rayLight(p)) * s * pulse, t * 0.01f,
                Fx.argb(0.75f * k, WHITE));
        // The corona's brightness factor is held at 0.3 or more, so rays show around the prism
        // before the beams start.
        Fx.corona(pose, buffers.getBuffer(FxRenderTypes.GLOW), 12, 0.6f * s, (1.6f + 2.4f * beams) * s,
                0.3f, 0.05f * s, t * 0.004f, t, Fx.argb(0.55f * k * Math.max(beams, 0.3f), WHITE), WHITE);
        pose.popPose();
    }

    /**
     * Белый луч, опускающийся с неба в призму.
     */
    private static void ray(VertexConsumer vc, PoseStack.Pose pose4, Vector3f cam, float s, float p, float t,
                            float cradle, float sky) {
        float fall = PrismSequence.ray(p);
        float light = PrismSequence.rayLight(p);
        if (fall <= 0.002f || light <= 0.003f) return;
        // The top is the lower of the sky height and 90*s above the prism.
        float top = Math.min(sky, cradle + 90f * s);
        Vector3f from = new Vector3f(0f, top, 0f);
        // The lower end slides from the top toward 0.4*s above the prism as fall goes 0 to 1.
        // Example: top 95, prism at 5, s = 1, fall 0.5 gives 50.2; at fall 0 the strip has no
        // length and is dropped.
        Vector3f to =
                new Vector3f(0f, Mth.lerp(fall, top, cradle + 0.4f * s), 0f);
        // Alpha rises toward the lower end (0.30 to 0.85), so the ray is brightest where it meets
        // the prism.
        beam(vc, pose4, cam, from, to, (0.9f + 0.8f * light) * s,
                Fx.argb(0.30f * light, WHITE), Fx.argb(0.85f * light, WHITE), t);
        // A wide lilac sheath around the white core scrolls at half speed.
        beam(vc, pose4, cam, from, to, (2.6f + 1.5f * light) * s,
                Fx.argb(0.10f * light, LILAC), Fx.argb(0.25f * light, LILAC), t * 0.5f);
    }

    /**
     * Шесть цветных лучей от призмы к кристаллам и столпы света, поднимающиеся над остриями.
     */
    private static void spectrum(MultiBufferSource buffers, PoseStack.Pose pose4, Vector3f cam, float s, float p, float t,
                                 float cradle, Vector3f[] base, Vector3f[] axis) {
        VertexConsumer vc = buffers.getBuffer(FxRenderTypes.glow(BEAM));
        float beams = PrismSequence.beams(p);
        // reach scales how far the coloured beams have travelled from the prism to the crystals.
        float reach = PrismSequence.reach(p);
        Vector3f conflux = new Vector3f(0f, cradle, 0f);

        for (int i = 0; i < PrismSequence.PILLARS; i++) {
            int colour = PrismSequence.SPECTRUM[i];
            float h = PrismSequence.height(i) * s;
            // Beams land 62% up each crystal, inside its body.
            Vector3f anchor = new Vector3f(axis[i]).mul(h * 0.62f).add(base[i]);
            float breathe = 0.85f + 0.15f * Mth.sin(t * 0.6f + i);

            // Луч от призмы к кристаллу: яркое ядро и широкий мягкий ореол.
            if (beams > 0.003f) {
                // The beam end moves from the prism centre to the anchor as reach goes 0 to 1.
                Vector3f to = new Vector3f(conflux).lerp(anchor, reach);
                // Bright core: near-white at the prism, pure spectral colour at the crystal.
                beam(vc, pose4, cam, conflux, to, 0.38f * s,
                        Fx.argb(0.95f * beams * breathe, mix(colour, WHITE, 0.35f)),
                        Fx.argb(0.85f * beams * breathe, colour), t);
                // Wide, faint sheath; it scrolls at 0.7 speed so its texture drifts against the
                // core's.
                beam(vc, pose4, cam, conflux, to, 1.1f * s,
                        Fx.argb(0.22f * beams, colour), Fx.argb(0.22f * beams, colour), t * 0.7f);
            }

            // Столп над острием; гаснет, когда кристалл раскалывается.
            float flare = PrismSequence.crown(i, p) * (1f - PrismSequence.broken(i, p));
            if (flare <= 0.003f) continue;
            Vector3f tip = new Vector3f(axis[i]).mul(h).add(base[i]);
            float climb = Fx.easeOut(flare);
            // The column climbs up to 80*s above the tip, eased as the crown value grows.
            Vector3f crownTip = new Vector3f(tip).add(0f, 80f * s * climb, 0f);
            float flicker = 0.8f + 0.2f * Mth.sin(t * 0.9f + i * 2.3f);
            beam(vc, pose4, cam, tip, crownTip, 0.55f * s,
                    Fx.argb(0.90f * flare * flicker, mix(colour, WHITE, 0.3f)),
                    Fx.argb(0.25f * flare, colour), t);
            beam(vc, pose4, cam, tip, crownTip, 1.8f * s,
                    Fx.argb(0.25f * flare, colour), Fx.argb(0.05f * flare, colour), t * 0.6f);
        }
    }

    /**
     * Веер из шести цветных лучей от призмы к полу, вращающийся по кругу, и радужный след за ним.
     */
    private static void fan(MultiBufferSource buffers, PoseStack.Pose pose4, Vector3f cam, float s, float p, float t,
                            float cradle, float ground, float floor) {
        float k = PrismSequence.fan(p);
        if (k <= 0.003f) return;
        VertexConsumer vc = buffers.getBuffer(FxRenderTypes.glow(BEAM));
        // The sweep angle comes only from time, so the fan turns steadily while its brightness
        // follows p.
        float sweep = PrismSequence.sweep(t);
        // Beams land at 92% of the geode's floor radius, just inside its edge.
        float reach = floor * 0.92f;
        Vector3f from = new Vector3f(0f, cradle, 0f);
        for (int i = 0; i < 6; i++) {
            // The six beams are spread 0.05 rad apart in spectrum order.
            float a = sweep + i * 0.05f;
            Vector3f to =
                    new Vector3f(Mth.cos(a) * reach, ground + 0.1f, Mth.sin(a) * reach);
            int colour = PrismSequence.SPECTRUM[i];
            beam(vc, pose4, cam, from, to, 0.3f * s, Fx.argb(0.75f * k, mix(colour, WHITE, 0.2f)),
                    Fx.argb(0.9f * k, colour), t);
        }
        // След на полу: шесть цветных полос-дуг, затухающих позади веера.
        VertexConsumer arc = buffers.getBuffer(FxRenderTypes.GLOW);
        // The trail runs 1.4 rad behind a leading edge 0.15 rad ahead of the sweep, in 28 angular
        // steps whose alpha drops linearly to zero.
        int arcs = 28;
        float trail = 1.4f;
        float inner = reach * 0.45f;
        // Six coloured bands fill from 45% of reach out to reach. Example: reach 10 gives inner
        // 4.5, band 0.917, last band ending at 10.
        float thickness = reach * 0.55f / 6f;
        for (int seg = 0; seg < arcs; seg++) {
            float a0 = sweep + 0.15f - trail * (seg / (float) arcs);
            float a1 = sweep + 0.15f - trail * ((seg + 1) / (float) arcs);
            float fade0 = k * 0.55f * (1f - seg / (float) arcs);
            float fade1 = k * 0.55f * (1f - (seg + 1) / (float) arcs);
            // node picks the band and its spectral colour; each segment draws one quad per band.
            for (int node = 0; node < 6; node++) {
                float r0 = inner + thickness * node;
                float r1 = r0 + thickness;
                int c0 = Fx.argb(fade0, PrismSequence.SPECTRUM[node]);
                int c1 = Fx.argb(fade1, PrismSequence.SPECTRUM[node]);
                Fx.col(arc, pose4, Mth.cos(a0) * r0, ground + 0.07f, Mth.sin(a0) * r0, c0);
                Fx.col(arc, pose4, Mth.cos(a0) * r1, ground + 0.07f, Mth.sin(a0) * r1, c0);
                Fx.col(arc, pose4, Mth.cos(a1) * r1, ground + 0.07f, Mth.sin(a1) * r1, c1);
                Fx.col(arc, pose4, Mth.cos(a1) * r0, ground + 0.07f, Mth.sin(a1) * r0, c1);
            }
        }
    }

    /**
     * Волны на полу: белое и спектральное кольца после вспышки, затем расходящиеся радужные круги.
     */
    private static void waves(VertexConsumer vc, PoseStack.Pose pose4, float s, float p, float t, float since, float ground,
                              float floor) {
        // For 34 time units after the burst, a white ring grows to 1.7 floor radii and a
        // spectrum-coloured ring to 1.45, both widening and fading.
        if (since >= 0f && since < 34f) {
            float k = since / 34f;
            Fx.softRing(vc, pose4, 64, floor * 1.7f * Fx.easeOut(k), (0.6f + 1.2f * k) * s, ground,
                    0f, Fx.argb(0.9f * (1f - k), WHITE));
            Fx.softRing(vc, pose4, 64, floor * 1.45f * Fx.easeOut(k), (0.4f + 0.8f * k) * s,
                    ground + 0.01f, 0f, Fx.argb(0.7f * (1f - k), PrismSequence.spectrum(k)));
        }
        // The rainbow circles are confined to a window of progress starting near 0.55 and ending
        // near 0.74.
        float flow = Fx.in(p, 0.55f, 0.01f) * Fx.out(p, 0.74f, 0.05f);
        // Before the burst the modulo below would yield negative radii, so no circles are drawn.
        if (flow <= 0.003f || since < 0f) return;
        for (int i = 0; i < 4; i++) {
            // Four rings start a quarter floor apart, expand at 0.045*s per time unit and wrap at
            // the floor radius. Example: floor 12, s = 1, since 100 gives 4.5, 7.5, 10.5 and 1.5.
            float r = (since * 0.045f * s + i * floor / 4f) % floor;
            // Rings fade out as they near the floor's edge.
            float edge = Fx.out(r / floor, 0.7f, 0.3f);
            Fx.softRing(vc, pose4, 48, r, 0.22f * s, ground + 0.02f, 0f,
                    Fx.argb(0.45f * flow * edge, PrismSequence.spectrum((r / floor + t * 0.002f) % 1f)));
        }
    }

    // --- Потоки от кристаллов к центру -----------

    private static final float STREAM_TURN = 3.6128316f;
    /**
     * Each stream is 40 segments, so 41 nodes.
     */
    private static final int STREAM_POINTS = 40;

    /** Точка потока {@code i} при {@code u ∈ [0, 1]} (0 — у кристалла, 1 — в центре). */
    static Vec3 streamPoint(int i, float u, float s, float cradle, float pillarY) {
        // Same path as streamAt, returned as a Vec3.
        Vector3f at = streamAt(i, u, s, cradle, pillarY);
        return new Vec3(at.x, at.y, at.z);
    }

    private static Vector3f streamAt(int i, float u, float s, float cradle, float pillarY) {
        // The angle turns by STREAM_TURN over the whole path while the radius shrinks linearly to
        // zero, so each stream spirals into the axis.
        float ang = PrismSequence.angle(i) + STREAM_TURN * u;
        float rad = PrismSequence.RING * s * (1f - u);
        // Высота идёт от середины кристалла к центру с дугой вверх посередине пути.
        float height = Mth.lerp(u, pillarY + 0.5f * PrismSequence.height(i) * s, cradle) +
                Mth.sin(Mth.PI * u) * 1.4f * s;
        return new Vector3f(Mth.cos(ang) * rad, height, Mth.sin(ang) * rad);
    }

    /**
     * Спиральные потоки от кристаллов к центру: узкая яркая и широкая мягкая ленты, бегущие
     * по ним огоньки и сгусток света в точке сбора.
     */
    private static void streams(MultiBufferSource buffers, PoseStack pose, PoseStack.Pose pose4, Vector3f cam, float s, float p, float t,
                                float cradle, float[] pillarY) {
        // The tail is shared by all streams, the head is per stream; only the part of each path
        // between them is drawn.
        float tail = PrismSequence.streamTail(p);
        float arrival = 0f;
        // The buffer is requested only once some stream is visible; if it is still null after the
        // loop, the sparks and the centre glow are skipped too.
        VertexConsumer conduit = null;

        for (int i = 0; i < PrismSequence.PILLARS; i++) {
            float intensity = PrismSequence.stream(i, p);
            float head = PrismSequence.streamHead(i, p);
            if (intensity <= 0.003f || head <= tail + 0.005f) continue;
            if (conduit == null) conduit = buffers.getBuffer(FxRenderTypes.glow(BEAM));
            // arrival sums intensity times head, so it grows with how many streams have arrived
            // and how far; it drives the centre glow's size, alpha and whiteness.
            arrival += intensity * head;

            int colour = PrismSequence.SPECTRUM[i];
            Vector3f[] nodes = new Vector3f[STREAM_POINTS + 1];
            float[] thin = new float[nodes.length];
            float[] rim = new float[nodes.length];
            int[] core = new int[nodes.length];
            int[] limb = new int[nodes.length];
            for (int j = 0; j < nodes.length; j++) {
                // Nodes are spread evenly in u between tail and head, so a short stream keeps all
                // 41 nodes.
                float u = Mth.lerp(j / (float) STREAM_POINTS, tail, head);
                nodes[j] = streamAt(i, u, s, cradle, pillarY[i]);
                // Концы потока плавно гаснут.
                float tip = Fx.clamp01(Math.min((u - tail) / 0.06f + 0.1f, (head - u) / 0.04f + 0.1f));
                float flow = 0.75f + 0.25f * Mth.sin(u * 18f - t * 0.5f + i);
                // The core narrows from 0.62*s at the crystal to 0.32*s at the centre; the soft
                // rim is 3.4 times wider.
                thin[j] = (0.62f - 0.30f * u) * s;
                rim[j] = thin[j] * 3.4f;
                // The colour turns whiter quadratically along the path, reaching 80% white at u =
                // 1.
                int bright = mix(colour, WHITE, u * u * 0.8f);
                core[j] = Fx.argb(Math.min(1f, 1.1f * intensity * tip * flow), bright);
                limb[j] = Fx.argb(0.38f * intensity * tip, bright);
            }
            ribbon(conduit, pose4, cam, nodes, thin, core, t);
            // The rim ribbon reuses the same nodes but scrolls at 0.6 speed.
            ribbon(conduit, pose4, cam, nodes, rim, limb, t * 0.6f);
        }
        if (conduit == null) return;

        // Три огонька, бегущих вдоль каждого потока.
        VertexConsumer halo = buffers.getBuffer(FxRenderTypes.glow(HALO));
        // Sparks repeat the stream loop's visibility test so they appear only on drawn streams.
        for (int i = 0; i < PrismSequence.PILLARS; i++) {
            float intensity = PrismSequence.stream(i, p);
            float head = PrismSequence.streamHead(i, p);
            if (intensity <= 0.003f || head <= tail + 0.005f) continue;
            int colour = PrismSequence.SPECTRUM[i];
            for (int b = 0; b < 3; b++) {
                // Three sparks per stream, a third of the loop apart and offset 0.17 per stream;
                // the mod 1 wraps them from tail back to tail.
                float along = t * 0.025f + b / 3f + i * 0.17f;
                float u = Mth.lerp(along % 1f, tail, head);
                Vector3f at = streamAt(i, u, s, cradle, pillarY[i]);
                pose.pushPose();
                pose.translate(at.x, at.y, at.z);
                // Sparks shrink from 0.8*s to 0.55*s as they near the centre.
                Fx.billboard(pose, halo, (0.8f - 0.25f * u) * s, t * 0.03f,
                        Fx.argb(0.95f * intensity, mix(colour, WHITE, 0.5f)));
                pose.popPose();
            }
        }

        // Сгусток в центре растёт и белеет по мере прихода потоков.
        if (arrival > 0.01f) {
            pose.pushPose();
            pose.translate(0f, cradle, 0f);
            float pulse = 0.9f + 0.1f * Mth.sin(t * 0.8f);
            Fx.billboard(pose, halo, (0.8f + 0.45f * arrival) * s * pulse, -t * 0.02f,
                    Fx.argb(Math.min(0.95f, 0.3f * arrival), mix(LILAC, WHITE, Math.min(1f, arrival / 4f))));
            pose.popPose();
        }
    }

    /**
     * Слияние: ореол и корона в центре и белый луч, уходящий вверх.
     */
    private static void unite(MultiBufferSource buffers, PoseStack pose, PoseStack.Pose pose4, Vector3f cam, float s, float p, float t,
                              float cradle, float sky) {
        float k = PrismSequence.unite(p);
        if (k <= 0.003f) return;

        // The halo and corona reach full size within the first third of the halo phase.
        float grow = Fx.easeOut(Math.min(1f, PrismSequence.halo(p) * 3f));
        pose.pushPose();
        pose.translate(0f, cradle, 0f);
        Fx.billboard(pose, buffers.getBuffer(FxRenderTypes.glow(HALO)),
                (1.2f + 4.5f * grow) * s, t * 0.01f, Fx.argb(0.95f * k, WHITE));
        // 18 corona rays spanning from 0.5*s out to a length that grows with the halo.
        Fx.corona(pose, buffers.getBuffer(FxRenderTypes.GLOW), 18, 0.5f * s,
                (2.0f + 6.0f * grow) * s, 0.35f, 0.06f * s, t * 0.003f, t, Fx.argb(0.7f * k, WHITE), WHITE);
        pose.popPose();

        // Белый луч вверх, не выше неба.
        float shaft = Fx.easeOut(Math.min(1f, PrismSequence.halo(p) * 2.5f));
        Vector3f from = new Vector3f(0f, cradle + 0.3f * s, 0f);
        // The top stops at the sky height even when 90*s would reach past it.
        Vector3f to =
                new Vector3f(0f, Math.min(sky, cradle + 4f * s + 90f * s * shaft), 0f);
        VertexConsumer vc = buffers.getBuffer(FxRenderTypes.glow(BEAM));
        // Alpha falls from 0.9 at the bottom to 0.35 at the top, so the shaft fades upward.
        beam(vc, pose4, cam, from, to, (0.8f + 0.6f * k) * s,
                Fx.argb(0.9f * k, WHITE), Fx.argb(0.35f * k, WHITE), t);
        beam(vc, pose4, cam, from, to, 2.4f * s,
                Fx.argb(0.25f * k, LILAC), Fx.argb(0.08f * k, LILAC), t * 0.5f);
    }

    /**
     * Расходящееся шестиугольное кольцо на полу с низкой светящейся стенкой.
     */
    private static void hexHalo(VertexConsumer vc, PoseStack.Pose pose4, float s, float p, float ground, float floor) {
        float h = PrismSequence.halo(p);
        // Drawn only while the halo phase is strictly between 0 and 1.
        if (h <= 0f || h >= 1f) return;
        // Brightness fades in over the first 5% of the phase and then decays as (1 - h)^1.3.
        float bloom = (float) Math.pow(1f - h, 1.3) * Fx.in(h, 0f, 0.05f);
        // The ring starts at radius s and spreads by up to 1.6 floor radii.
        float base = s + floor * 1.6f * Fx.easeOut(h);
        float band = 0.12f * s * (1f + 0.5f * h);
        // Радиусы и цвета концентрических полос кольца, снаружи внутрь.
        float[] radius = {
                base + 2f * band, base, base - 2f * band, base - 8f * band, base - 20f * band};
        // Colours go transparent, lilac, white peak, pale lilac, transparent, so both edges of the
        // ring blend out.
        int[] colour = {
                Fx.argb(0f, LILAC), Fx.argb(0.35f * bloom, LILAC),
                Fx.argb(0.8f * bloom, WHITE), Fx.argb(0.5f * bloom, mix(LILAC, WHITE, 0.7f)),
                Fx.argb(0f, LILAC)};

        for (int ring = 0; ring + 1 < radius.length; ring++) {
            // Inner radii can go negative early on; they are clamped to 0.
            float r0 = Math.max(0f, radius[ring]);
            float r1 = Math.max(0f, radius[ring + 1]);
            // A band whose two radii are clamped to the same value has no area and is skipped.
            if (r0 <= r1) continue;
            for (int i = 0; i < 6; i++) {
                // Hexagon corners use the crystals' angles, so the ring's corners line up with the
                // crystals.
                float a0 = PrismSequence.angle(i);
                float a1 = PrismSequence.angle((i + 1) % 6);
                Fx.col(vc, pose4, Mth.cos(a0) * r0, ground, Mth.sin(a0) * r0, colour[ring]);
                Fx.col(vc, pose4, Mth.cos(a0) * r1, ground, Mth.sin(a0) * r1, colour[ring + 1]);
                Fx.col(vc, pose4, Mth.cos(a1) * r1, ground, Mth.sin(a1) * r1, colour[ring + 1]);
                Fx.col(vc, pose4, Mth.cos(a1) * r0, ground, Mth.sin(a1) * r0, colour[ring]);
            }
        }

        // Стенка по самой яркой полосе, тающая кверху.
        float wall = radius[2];
        // The wall shrinks from 1.6*s to 0.4*s above the ground as the ring expands.
        float height = ground + (0.4f + 1.2f * (1f - h)) * s;
        int baseline = Fx.argb(0.4f * bloom, WHITE);
        int horizon = Fx.argb(0f, WHITE);
        for (int i = 0; i < 6; i++) {
            float a0 = PrismSequence.angle(i);
            float a1 = PrismSequence.angle((i + 1) % 6);
            // Bottom vertices carry the base alpha, top vertices zero, so the wall fades upward.
            Fx.col(vc, pose4, Mth.cos(a0) * wall, ground, Mth.sin(a0) * wall, baseline);
            Fx.col(vc, pose4, Mth.cos(a1) * wall, ground, Mth.sin(a1) * wall, baseline);
            Fx.col(vc, pose4, Mth.cos(a1) * wall, height, Mth.sin(a1) * wall, horizon);
            Fx.col(vc, pose4, Mth.cos(a0) * wall, height, Mth.sin(a0) * wall, horizon);
        }
    }

    /**
     * Доля длительности активации, приходящаяся на момент вспышки.
     */
    static float burstFraction(ActivationEffects.Running run) {
        // Divides the tick that ActivationClock.burstTick gives for the run's length by that same
        // length.
        return ActivationClock.burstTick(run.ticks) / run.ticks;
    }
}

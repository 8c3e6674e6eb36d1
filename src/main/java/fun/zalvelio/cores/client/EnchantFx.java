package fun.zalvelio.cores.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fun.zalvelio.cores.ActivationClock;
import fun.zalvelio.cores.ActivationStyle;
import fun.zalvelio.cores.CoreSize;
import fun.zalvelio.cores.ZalveLioCores;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client render of the enchant activation: the written ground seal, letters
 * lifting into orbit and falling as snow, the shock ring, the glint disc, the
 * beam and the burst flash.
 *
 * @see EnchantSequence
 */
final class EnchantFx {

    private static final ResourceLocation BEAM = ZalveLioCores.id("textures/effect/prism_beam.png");
    private static final ResourceLocation HALO = ZalveLioCores.id("textures/effect/halo.png");
    private static final ResourceLocation GLINT = ResourceLocation.withDefaultNamespace("textures/misc/enchanted_glint_item.png");

    private static final int LAPIS = 0x3F6BFF;
    private static final int ARCANE = 0x7B6EFF;
    private static final int RUNE = 0xDDE5FF;
    private static final int WHITE = 0xFFFFFF;
    private static final int VIOLET = 0xB46CFF;

    /** World up, for billboarding. */
    private static final Vector3f UP = new Vector3f(0, 1, 0);

    private EnchantFx() {}

    /** Standard Galactic Alphabet sprites from the particle atlas. Null if that texture is not an atlas. */
    private static TextureAtlasSprite[] runes() {
        if (Minecraft.getInstance().getTextureManager().getTexture(TextureAtlas.LOCATION_PARTICLES)instanceof TextureAtlas atlas) {
            TextureAtlasSprite[] out = new TextureAtlasSprite[26];
            // Sprites 0 to 25 are sga_a to sga_z, so every rune index queued in letters must stay
            // in that range.
            for (int i = 0; i < 26; i++) out[i] = atlas.getSprite(ResourceLocation.withDefaultNamespace("sga_" + (char) ('a' + i)));
            return out;
        }
        return null;
    }

    /**
     * A queued quad: rune index (-1 for a halo), centre, half axes and colour.
     * Queued so all halos and all letters are each drawn in one batch per frame.
     */
    private record Quad(int rune, Vector3f c, Vector3f right, Vector3f up, int argb) {}

    /**
     * One frame's storyboard shared by every scene piece.
     */
    private record Scene(
            PoseStack.Pose pose, Vector3f cam, VertexConsumer lines, List<Quad> letters, List<Quad> halos, float s, float t, float p, float y0, float eye, float rotOuter, float rotMiddle, float rotInner, float glow, float baseTicks, ActivationStyle style, CoreSize size) {}

    static void render(CoreFx.Frame f, PoseStack stack, MultiBufferSource buffers) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        TextureAtlasSprite[] runes = runes();
        // Without the atlas sprites the whole effect is skipped, beam and flash included, not just
        // the letters.
        if (runes == null) return;

        final float s = f.s();
        final float t = f.t();
        final float p = f.p();
        final Matrix4f m = stack.last().pose();

        // The pose translation is kept as the offset from the view origin to the circle centre;
        // facing() and strip() add it to a local point to get a view direction. y0 sits 0.05 above
        // the ground, and baseTicks is the run's tick count less 80.
        final Scene sc = new Scene(stack.last(), new Vector3f(m.m30(), m.m31(), m.m32()), buffers.getBuffer(FxRenderTypes.GLOW), new ArrayList<>(), new ArrayList<>(), s, t, p, f.ground() + 0.05F, CoreAim.beamBase(ActivationStyle.ENCHANT, f.core().size(), p), rotOuter(t, p), rotMiddle(t, p), t * 0.01F + 0.8F * EnchantSequence.spin(p), EnchantSequence.glow(p), f.run().ticks - ActivationClock.HOLD_TICKS, ActivationStyle.ENCHANT, f.core().size());

        seal(sc);
        reading(sc);
        lettersInFlight(sc);
        threads(sc);
        shock(sc, f.sinceBurst());
        extraSnow(sc);

        // Halos carry rune -1 and live only in their own list, so the runes[] lookup below never
        // sees a negative index.
        if (!sc.halos().isEmpty()) {
            VertexConsumer vc = buffers.getBuffer(FxRenderTypes.glow(HALO));
            for (Quad q : sc.halos()) halo(vc, sc.pose(), q.c(), q.right(), q.up(), q.argb());
        }
        if (!sc.letters().isEmpty()) {
            VertexConsumer vc = buffers.getBuffer(FxRenderTypes.glow(TextureAtlas.LOCATION_PARTICLES));
            for (Quad q : sc.letters()) rune(vc, sc.pose(), runes[q.rune()], q.c(), q.right(), q.up(), q.argb());
        }

        glint(buffers.getBuffer(FxRenderTypes.glow(GLINT)), sc);
        beam(buffers, sc, f.sky());
        flash(buffers, stack, sc, f.sinceBurst());
    }

    /** A rune quad textured from its atlas sprite, vertices in world space. */
    private static void rune(VertexConsumer vc, PoseStack.Pose pose, TextureAtlasSprite sprite, Vector3f c, Vector3f right, Vector3f up, int argb) {
        Fx.tex(vc, pose, c.x - right.x - up.x, c.y - right.y - up.y, c.z - right.z - up.z, argb, sprite.getU0(), sprite.getV1());
        Fx.tex(vc, pose, c.x + right.x - up.x, c.y + right.y - up.y, c.z + right.z - up.z, argb, sprite.getU1(), sprite.getV1());
        Fx.tex(vc, pose, c.x + right.x + up.x, c.y + right.y + up.y, c.z + right.z + up.z, argb, sprite.getU1(), sprite.getV0());
        Fx.tex(vc, pose, c.x - right.x + up.x, c.y - right.y + up.y, c.z - right.z + up.z, argb, sprite.getU0(), sprite.getV0());
    }

    /** A soft flare quad, vertices in world space. */
    private static void halo(VertexConsumer vc, PoseStack.Pose pose, Vector3f c, Vector3f right, Vector3f up, int argb) {
        Fx.tex(vc, pose, c.x - right.x - up.x, c.y - right.y - up.y, c.z - right.z - up.z, argb, 0f, 1f);
        Fx.tex(vc, pose, c.x + right.x - up.x, c.y + right.y - up.y, c.z + right.z - up.z, argb, 1f, 1f);
        Fx.tex(vc, pose, c.x + right.x + up.x, c.y + right.y + up.y, c.z + right.z + up.z, argb, 1f, 0f);
        Fx.tex(vc, pose, c.x - right.x + up.x, c.y - right.y + up.y, c.z - right.z + up.z, argb, 0f, 0f);
    }

    /** Queue one rune, with its soft flare. */
    private static void glyph(Scene sc, int letter, Vector3f c, Vector3f right, Vector3f up, float alpha, float hot) {
        // Near-invisible glyphs are dropped before queueing, which saves both the flare and the
        // letter quad.
        if (alpha <= 0.003F) return;
        final int colour = mix(RUNE, WHITE, hot);
        // The flare is 1.9 times the letter's size at 30% of its alpha, in a fixed arcane-violet
        // blend whatever the letter's heat.
        sc.halos().add(new Quad(-1, c, new Vector3f(right).mul(1.9F), new Vector3f(up).mul(1.9F), Fx.argb(0.3F * alpha, mix(ARCANE, VIOLET, 0.3F))));
        // Heat brightens the letter by up to 1.6 times its alpha, capped at fully opaque.
        sc.letters().add(new Quad(letter, c, right, up, Fx.argb(Math.min(1F, alpha * (1F + 0.6F * hot)), colour)));
    }

    /**
     * Facing vectors for a camera-facing panel. {@code roll} rotates them around
     * the view normal before they are scaled by the panel size.
     */
    private static Vector3f[] facing(Scene sc, Vector3f c, float half, float roll) {
        // view points from the camera towards c, given that the pose translation is the
        // camera-to-origin offset.
        final Vector3f view = new Vector3f(c).add(sc.cam());
        final Vector3f right = new Vector3f(view).cross(UP);
        // Looking straight up or down makes view parallel to UP and the cross product zero, so any
        // horizontal axis is used instead.
        if (right.lengthSquared() < 1.0e-6F) right.set(1, 0, 0);
        right.normalize();
        final Vector3f up = new Vector3f(right).cross(view).normalize();
        final float cr = Mth.cos(roll), sr = Mth.sin(roll);
        // Rotates the right and up pair by roll within the panel plane, then scales both to the
        // half size.
        final Vector3f r = new Vector3f(right).mul(cr).add(new Vector3f(up).mul(sr)).mul(half);
        final Vector3f u = new Vector3f(up).mul(cr).sub(new Vector3f(right).mul(sr)).mul(half);
        return new Vector3f[]{r, u};
    }

    // ------------------------------------------------------------ sketch primitives

    /**
     * A thick flat arc on the ground, solid at radius {@code r} and fading to
     * clear on both edges.
     */
    private static void arc(VertexConsumer vc, PoseStack.Pose pose, float cx, float cz, float r, float width, float y, float a0, float sweep, int argb) {
        // Nothing to draw for an empty sweep or a fully transparent colour.
        if (sweep <= 0.001F || argb >>> 24 == 0) return;
        // Same RGB at zero alpha, so the fade to the edges keeps its hue.
        final int clear = argb & 0x00FFFFFF;
        // Segments scale with sweep and radius. A full sweep at r = 7.6 gives max(24, 76) = 76
        // segments, half of it 38, and never fewer than 3.
        final int n = Math.max(3, (int) (sweep / (float) (Math.PI * 2) * Math.max(24F, r * 10F)));
        for (int k = 0; k < n; k++) {
            final float a = a0 + sweep * k / n;
            final float b = a0 + sweep * (k + 1) / n;
            // The inner band's inner edge is held at 0 when the width exceeds the radius.
            band(vc, pose, cx, cz, a, b, Math.max(0F, r - width), r, y, clear, argb);
            band(vc, pose, cx, cz, a, b, r, r + width, y, argb, clear);
        }
    }

    /** One ground ring quad with independent inner and outer colours. */
    private static void band(VertexConsumer vc, PoseStack.Pose pose, float cx, float cz, float a, float b, float r0, float r1, float y, int c0, int c1) {
        final float ca = Mth.cos(a), sa = Mth.sin(a), cb = Mth.cos(b), sb = Mth.sin(b);
        Fx.col(vc, pose, cx + ca * r0, y, cz + sa * r0, c0);
        Fx.col(vc, pose, cx + ca * r1, y, cz + sa * r1, c1);
        Fx.col(vc, pose, cx + cb * r1, y, cz + sb * r1, c1);
        Fx.col(vc, pose, cx + cb * r0, y, cz + sb * r0, c0);
    }

    /**
     * A flat ribbon along the ground. {@code k} draws the line from {@code a}
     * towards {@code b}.
     */
    private static void line(VertexConsumer vc, PoseStack.Pose pose, float ax, float az, float bx, float bz, float k, float width, float y, int argb) {
        // k is the drawn fraction of the line; at or near zero nothing is drawn.
        if (k <= 0.001F || argb >>> 24 == 0) return;
        bx = Mth.lerp(k, ax, bx);
        bz = Mth.lerp(k, az, bz);
        final float dx = bx - ax, dz = bz - az;
        final float len = Mth.sqrt(dx * dx + dz * dz);
        // After lerping, a zero-length line has no direction for its normal.
        if (len < 1.0e-4F) return;
        // Unit perpendicular in the ground plane, scaled to the half width on each side.
        final float nx = -dz / len * width, nz = dx / len * width;
        final int clear = argb & 0x00FFFFFF;
        // Two quads share the opaque centreline and fade to clear on either side of it.
        Fx.col(vc, pose, ax - nx, y, az - nz, clear);
        Fx.col(vc, pose, ax, y, az, argb);
        Fx.col(vc, pose, bx, y, bz, argb);
        Fx.col(vc, pose, bx - nx, y, bz - nz, clear);
        Fx.col(vc, pose, ax, y, az, argb);
        Fx.col(vc, pose, ax + nx, y, az + nz, clear);
        Fx.col(vc, pose, bx + nx, y, bz + nz, clear);
        Fx.col(vc, pose, bx, y, bz, argb);
    }

    /** Blend two RGB colours; the result carries no alpha. */
    private static int mix(int a, int b, float t) {
        // Both colours are forced opaque so the lerp blends RGB only; callers add alpha with
        // Fx.argb.
        return Fx.lerpArgb(Fx.clamp01(t), 0xFF000000 | a, 0xFF000000 | b) & 0x00FFFFFF;
    }

    // ---------------------------------------------------------------- circle structure

    /** Outer ring angle: a slow drift plus the sequence spin. */
    static float rotOuter(float t, float p) {
        return t * 0.004F + EnchantSequence.spin(p);
    }

    /** Middle ring angle, turning the opposite way. */
    static float rotMiddle(float t, float p) {
        return -t * 0.006F - 1.3F * EnchantSequence.spin(p);
    }

    private static float outerAngle(Scene sc, int i) {
        // 36 slots, 10 degrees apart, one per outer-ring letter.
        return sc.rotOuter() + (float) (Math.PI * 2) * i / EnchantSequence.OUTER;
    }

    private static float nodeAngle(Scene sc, int k) {
        // 8 nodes, 45 degrees apart.
        return sc.rotMiddle() + (float) (Math.PI * 2) * k / EnchantSequence.NODES;
    }

    /**
     * The three ground rings with their written letters, the two squares and the
     * node runes, all drawn on against {@link EnchantSequence#seal}. Letters that
     * have lifted off are drawn by {@link #lettersInFlight}.
     */
    private static void seal(Scene sc) {
        final float s = sc.s(), p = sc.p(), y = sc.y0();
        final float glow = sc.glow();
        final VertexConsumer vc = sc.lines();
        final PoseStack.Pose pose = sc.pose();
        final int lapis = mix(LAPIS, ARCANE, 0.35F);

        // ---- Outer ring and its written letters.
        final float seal0 = EnchantSequence.seal(0, p) * glow;
        // Each ring is skipped while its seal value, scaled by glow, is effectively zero.
        if (seal0 > 0.003F) {
            final float sweep = (float) (Math.PI * 2) * EnchantSequence.draw(EnchantSequence.OUTER_DRAW, p);
            final float r0 = EnchantSequence.R_OUTER * s;
            arc(vc, pose, 0, 0, r0, 0.10F * s, y, sc.rotOuter(), sweep, Fx.argb(0.95F * seal0, lapis));
            arc(vc, pose, 0, 0, r0 + 0.25F * s, 0.05F * s, y, sc.rotOuter(), sweep, Fx.argb(0.45F * seal0, ARCANE));
            arc(vc, pose, 0, 0, 6.6F * s, 0.07F * s, y, sc.rotOuter() + (float) Math.PI, sweep, Fx.argb(0.85F * seal0, lapis));
            pen(sc, r0, sc.rotOuter() + sweep, sweep, seal0);
            // The outer text has 36 characters, one per slot.
            for (int i = 0; i < EnchantSequence.OUTER; i++) {
                final float written = EnchantSequence.written(EnchantSequence.outerWritten(i), p);
                if (written <= 0) continue;
                // Dimmed once this letter has lifted into flight.
                final float alpha = written * seal0 * (EnchantSequence.lift(i, p) > 0 ? 0.22F : 1F);
                final float a = outerAngle(sc, i);
                final float r = 7.1F * s;
                // Letters sit 0.01 above the line layer; the small height steps keep coplanar
                // layers from fighting for depth.
                final Vector3f c = new Vector3f(Mth.cos(a) * r, y + 0.01F, Mth.sin(a) * r);
                // Tangent as right and radial as up, so the letter lies flat and reads outward
                // from the centre.
                final Vector3f right = new Vector3f(-Mth.sin(a), 0, Mth.cos(a)).mul(0.36F * s);
                final Vector3f up = new Vector3f(Mth.cos(a), 0, Mth.sin(a)).mul(0.36F * s);
                glyph(sc, EnchantSequence.letter("TAKENREALMAWAKENSTHEWORDSOFTHETABLES", i), c, right, up, alpha, EnchantSequence.flash(EnchantSequence.outerWritten(i), p));
            }
        }

        // ---- Middle ring, side letters, squares and nodes.
        final float seal1 = EnchantSequence.seal(1, p) * glow;
        if (seal1 > 0.003F) {
            final float sweep = (float) (Math.PI * 2) * EnchantSequence.draw(EnchantSequence.MIDDLE_DRAW, p);
            final float r0 = EnchantSequence.R_MIDDLE * s;
            arc(vc, pose, 0, 0, r0, 0.09F * s, y, sc.rotMiddle(), sweep, Fx.argb(0.9F * seal1, lapis));
            arc(vc, pose, 0, 0, 4.3999996F * s, 0.06F * s, y, sc.rotMiddle() + (float) Math.PI, sweep, Fx.argb(0.8F * seal1, lapis));
            pen(sc, r0, sc.rotMiddle() + sweep, sweep, seal1);
            // Side letters stay on the ground until the shock throws them outward.
            if (p < EnchantSequence.BURST) {
                // The side text has 24 characters, one per slot, spaced 15 degrees apart.
                for (int i = 0; i < EnchantSequence.MIDDLE; i++) {
                    final float at = EnchantSequence.middleWritten(i);
                    final float written = EnchantSequence.written(at, p);
                    if (written <= 0) continue;
                    final float a = sc.rotMiddle() + (float) (Math.PI * 2) * i / EnchantSequence.MIDDLE;
                    final float r = 4.7999997F * s;
                    final Vector3f c = new Vector3f(Mth.cos(a) * r, y + 0.01F, Mth.sin(a) * r);
                    final Vector3f right = new Vector3f(-Mth.sin(a), 0, Mth.cos(a)).mul(0.28F * s);
                    final Vector3f up = new Vector3f(Mth.cos(a), 0, Mth.sin(a)).mul(0.28F * s);
                    glyph(sc, EnchantSequence.letter("KLAATUBERATANIKTUSCRIPTS", i), c, right, up, written * seal1, EnchantSequence.flash(at, p) + 0.5F * EnchantSequence.threads(p));
                }
            }

            // Two squares through the eight nodes, drawn on as the star progresses.
            final float star = EnchantSequence.star(p);
            final float rs = EnchantSequence.R_STAR * s;
            for (int sq = 0; sq < 2; sq++)
                for (int e = 0; e < 4; e++) {
                    // Square 0 joins the even nodes and square 1 the odd ones, so the two squares
                    // sit 45 degrees apart and form an eight-point star.
                    final float a = nodeAngle(sc, sq + 2 * e), b = nodeAngle(sc, sq + 2 * ((e + 1) % 4));
                    line(vc, pose, Mth.cos(a) * rs, Mth.sin(a) * rs, Mth.cos(b) * rs, Mth.sin(b) * rs, star, 0.07F * s, y, Fx.argb(0.8F * seal1, lapis));
                }
            // Each node lights up with its letter of ENCHANTS.
            for (int k = 0; k < EnchantSequence.NODES; k++) {
                final float lit = EnchantSequence.written(EnchantSequence.node(k), p);
                if (lit <= 0) continue;
                final float a = nodeAngle(sc, k);
                final float hot = EnchantSequence.flash(EnchantSequence.node(k), p) + EnchantSequence.threads(p);
                final float cx = Mth.cos(a) * rs, cz = Mth.sin(a) * rs;
                // A full ring around each node, lifted 0.005 above the ring lines and whitened by
                // up to 40% with heat.
                arc(vc, pose, cx, cz, 0.62F * s, 0.07F * s, y + 0.005F, 0, (float) (Math.PI * 2), Fx.argb(0.9F * lit * seal1, mix(lapis, WHITE, 0.4F * hot)));
                final Vector3f c = new Vector3f(cx, y + 0.015F, cz);
                final Vector3f right = new Vector3f(-Mth.sin(a), 0, Mth.cos(a)).mul(0.40F * s);
                final Vector3f up = new Vector3f(Mth.cos(a), 0, Mth.sin(a)).mul(0.40F * s);
                // The node text has 8 characters, one per node.
                glyph(sc, EnchantSequence.letter("ENCHANTS", k), c, right, up, lit * seal1, hot);
            }
        }

        // ---- Inner ring and its spokes.
        final float seal2 = EnchantSequence.seal(2, p) * glow;
        if (seal2 > 0.003F) {
            final float sweep = (float) (Math.PI * 2) * EnchantSequence.draw(EnchantSequence.INNER_DRAW, p);
            final float r0 = EnchantSequence.R_INNER * s;
            arc(vc, pose, 0, 0, r0, 0.08F * s, y, sc.rotInner(), sweep, Fx.argb(0.9F * seal2, lapis));
            arc(vc, pose, 0, 0, 2.25F * s, 0.05F * s, y, sc.rotInner(), sweep, Fx.argb(0.7F * seal2, ARCANE));
            for (int k = 0; k < 12; k++) {
                final float a = sc.rotInner() + (float) (Math.PI * 2) * k / 12F;
                // Spoke angles only increase, so the first spoke past the drawn sweep ends the
                // loop.
                if (a - sc.rotInner() > sweep) break;
                line(vc, pose, Mth.cos(a) * (2.25F * s), Mth.sin(a) * (2.25F * s), Mth.cos(a) * r0, Mth.sin(a) * r0, 1F, 0.05F * s, y, Fx.argb(0.8F * seal2, lapis));
            }
        }
    }

    /** The glowing nib at the drawing end of an arc that is not yet closed. */
    private static void pen(Scene sc, float r, float a, float sweep, float alpha) {
        // The limit sits just under 2π, so the nib disappears once the arc is all but closed.
        if (sweep <= 0 || sweep >= 6.2821856F) return;
        final Vector3f c = new Vector3f(Mth.cos(a) * r, sc.y0() + 0.10F, Mth.sin(a) * r);
        final Vector3f[] f = facing(sc, c, 0.55F * sc.s(), 0);
        sc.halos().add(new Quad(-1, c, f[0], f[1], Fx.argb(0.9F * alpha, mix(RUNE, WHITE, 0.5F))));
    }

    /**
     * Threads from just below the eye down to the inner ring while reading.
     */
    private static void reading(Scene sc) {
        // Reading threads need both the look-down and the inner seal; either at zero hides them.
        final float k = EnchantSequence.lookDown(sc.p()) * EnchantSequence.seal(2, sc.p());
        if (k <= 0.01F) return;
        final float r = EnchantSequence.R_INNER * sc.s();
        for (int i = 0; i < 8; i++) {
            final float a = sc.rotInner() + (float) (Math.PI * 2) * i / 8F;
            final int c = Fx.argb(0.35F * k, mix(ARCANE, RUNE, 0.3F));
            Fx.thread(sc.lines(), sc.pose(), 0, sc.eye() - 0.4F * sc.s(), 0, Mth.cos(a) * r, sc.y0() + 0.05F, Mth.sin(a) * r, 0.04F * sc.s(), 0.08F * sc.s(), sc.t() * 0.15F + i, 10, Fx.fade(c, c & 0x00FFFFFF));
        }
    }

    // ---------------------------------------------------------------- letters:

    /**
     * World-space pose for a rune bound to orbit {@code k} at index {@code j}.
     */
    private static Vector3f[] orbitPose(Scene sc, int k, int j, float p, float t, float eye) {
        final float fold = EnchantSequence.fold(p);
        final float s = sc.s();
        // Orbit plane normal: tilted 0.38 rad off vertical, folding towards a horizontal (upright ring).
        final float yaw0 = (float) (Math.PI * 2) * k / EnchantSequence.ORBITS, yaw1 = (float) Math.PI * k / EnchantSequence.ORBITS;
        final Vector3f tilted = new Vector3f(Mth.sin(EnchantSequence.ORBIT_TILT) * Mth.cos(yaw0), Mth.cos(EnchantSequence.ORBIT_TILT), Mth.sin(EnchantSequence.ORBIT_TILT) * Mth.sin(yaw0));
        final Vector3f upright = new Vector3f(Mth.cos(yaw1), 0, Mth.sin(yaw1));
        // tilted has a positive y and upright has none, so the lerp never cancels to zero before
        // normalising.
        final Vector3f n = new Vector3f(tilted).lerp(upright, fold).normalize();
        // Orthonormal basis within the plane.
        final Vector3f e1 = new Vector3f(n).cross(UP).normalize(), e2 = new Vector3f(n).cross(e1).normalize();
        // The radius grows by up to 35% at full fold.
        final float r = EnchantSequence.ORBIT_R[k] * s * (1F + 0.35000002F * fold);
        // Orbit 1 turns the other way. Base speeds are 0.020, 0.026 and 0.032 rad per tick, up to
        // 1.6 times faster at full fold.
        final float speed = (k == 1 ? -1 : 1) * (0.020F + 0.006F * k) * (1F + 0.6F * fold);
        // 12 slots per orbit, 30 degrees apart, all turning together.
        final float phase = (float) (Math.PI * 2) * j / EnchantSequence.PER_ORBIT + t * speed;
        final Vector3f radial = new Vector3f(e1).mul(Mth.cos(phase)).add(new Vector3f(e2).mul(Mth.sin(phase)));
        // The derivative direction of radial, so the glyph's right runs along the orbit.
        final Vector3f tangent = new Vector3f(e2).mul(Mth.cos(phase)).sub(new Vector3f(e1).mul(Mth.sin(phase)));
        final Vector3f centre = new Vector3f(radial).mul(r).add(0, eye, 0);
        // The glyph's up turns from the plane normal to the radial as the orbit folds.
        final Vector3f up = new Vector3f(n).lerp(radial, fold).normalize();
        final float half = 0.30F * s * (1F + 0.15F * fold);
        return new Vector3f[]{centre, tangent.mul(half), up.mul(half)};
    }

    /**
     * The outer-ring letters once lifted: rising from their ground slots,
     * orbiting the eye, then falling as snow.
     */
    private static void lettersInFlight(Scene sc) {
        final float p = sc.p(), s = sc.s();
        for (int i = 0; i < EnchantSequence.OUTER; i++) {
            final float lift = EnchantSequence.lift(i, p);
            if (lift <= 0) continue;
            final int letter = EnchantSequence.letter("TAKENREALMAWAKENSTHEWORDSOFTHETABLES", i);
            final int k = EnchantSequence.orbit(i), j = EnchantSequence.slot(i);
            final float fall = EnchantSequence.fall(i, p);
            // Falling is checked before settled, so a letter that has come loose leaves its orbit
            // even though lift stays at 1.
            if (fall > 0) {
                // Falling as snow, melting on landing.
                snowflake(sc, i, letter, fall, EnchantSequence.melt(i, p));
                continue;
            }
            final Vector3f[] o = orbitPose(sc, k, j, p, sc.t(), sc.eye());
            final float hot = 0.35F * EnchantSequence.fold(p) * Fx.out(p, 0.66F, 0.08F) + 0.25F * EnchantSequence.threads(p);
            // Settled letters take their alpha from glow rather than from lift.
            if (lift >= 1F) {
                // Settled in orbit.
                glyph(sc, letter, o[0], o[1], o[2], EnchantSequence.glow(p), hot);
                continue;
            }
            // Rising on an arc from its ground slot to its orbit slot.
            final float a = outerAngle(sc, i);
            final float r = 7.1F * s;
            final float e = Fx.ease(lift);
            final Vector3f g = new Vector3f(Mth.cos(a) * r, sc.y0() + 0.01F, Mth.sin(a) * r);
            final Vector3f gr = new Vector3f(-Mth.sin(a), 0, Mth.cos(a)).mul(0.36F * s), gu = new Vector3f(Mth.cos(a), 0, Mth.sin(a)).mul(0.36F * s);
            // The path arcs 2.2 × s above the straight lerp at its midpoint, e = 0.5.
            final Vector3f c = new Vector3f(g).lerp(o[0], e).add(0, Mth.sin(Mth.PI * e) * 2.2F * s, 0);
            // Full brightness in flight, its heat fading as it arrives.
            glyph(sc, letter, c, new Vector3f(gr).lerp(o[1], e), new Vector3f(gu).lerp(o[2], e), 1F, 0.6F * (1F - e));
        }
    }

    /**
     * A letter falling as snow from where it stood in its orbit when it came loose.
     */
    private static void snowflake(Scene sc, int i, int letter, float fall, float melt) {
        final float s = sc.s();
        // Start from the orbit pose at the moment the letter came loose.
        final float start = EnchantSequence.snowStart(i);
        // Winds time back on the basis that p advances 1/baseTicks per tick. For example, with
        // baseTicks 200 and p 0.1 past start, the letter came loose 20 ticks ago.
        final float tLoose = sc.t() - (sc.p() - start) * sc.baseTicks();
        // The eye height is also taken at start, so the flake begins exactly where the orbiting
        // letter was.
        final Vector3f from = orbitPose(sc, EnchantSequence.orbit(i), EnchantSequence.slot(i), start, tLoose, CoreAim.beamBase(sc.style(), sc.size(), start))[0];
        drift(sc, letter, from, fall, melt, i, 0.30F * s);
    }

    /**
     * A glyph falling from {@code from} to just above the ground, swaying and
     * rolling in the air. Once melting it lies flat and fades while a ring
     * spreads from it.
     */
    private static void drift(Scene sc, int letter, Vector3f from, float fall, float melt, int seed, float half) {
        final float s = sc.s();
        // Eased descent with a sideways sway.
        final float e = fall * fall * (3F - 2F * fall) * 0.7F + fall * 0.3F;
        // sin(π × fall) keeps the sway zero at both the start and the end of the fall.
        final float sway = 0.5F * s * Mth.sin(Mth.PI * fall);
        // The seed shifts the sway phase so neighbouring flakes do not move in step.
        final Vector3f c = new Vector3f(from.x + sway * Mth.sin(fall * 9F + seed), Mth.lerp(e, from.y, sc.y0() + 0.30F * s), from.z + sway * Mth.cos(fall * 7F + seed * 1.3F));
        if (melt <= 0) {
            final Vector3f[] q = facing(sc, c, half, 0.7F * Mth.sin(fall * 6F + seed));
            glyph(sc, letter, c, q[0], q[1], 0.95F, 0F);
            return;
        }
        // Landed: the glyph lies flat on the ground, grows and fades with a spreading ring.
        final Vector3f g = new Vector3f(c.x, sc.y0() + 0.02F, c.z);
        // The seed fixes the flat letter's heading, so it stays the same for the whole melt.
        final float a = seed * 1.7F;
        final float grow = 1F + 0.6F * melt;
        final Vector3f right = new Vector3f(Mth.cos(a), 0, Mth.sin(a)).mul(half * grow), up = new Vector3f(-Mth.sin(a), 0, Mth.cos(a)).mul(half * grow);
        glyph(sc, letter, g, right, up, (1F - melt) * 0.9F, 0.4F * (1F - melt));
        arc(sc.lines(), sc.pose(), g.x, g.z, (0.2F + 0.7F * melt) * s, 0.08F * s, sc.y0() + 0.01F, 0, (float) (Math.PI * 2), Fx.argb(0.6F * (1F - melt), mix(ARCANE, RUNE, 0.4F)));
    }

    /**
     * Forty extra letters falling over the circle as snow.
     */
    private static void extraSnow(Scene sc) {
        final float s = sc.s(), p = sc.p();
        for (int k = 0; k < EnchantSequence.EXTRA_SNOW; k++) {
            final float fall = EnchantSequence.extraFall(k, p);
            if (fall <= 0) continue;
            final float melt = EnchantSequence.extraMelt(k, p);
            if (melt >= 1F) continue;
            // Golden-angle spread over the circle, with staggered start heights.
            final float a = k * 2.39996F;
            final float r = Mth.sqrt((k + 0.5F) / EnchantSequence.EXTRA_SNOW) * EnchantSequence.R_OUTER * 0.95F * s;
            // Start heights step through 5 to 9 × s above the eye.
            final Vector3f from = new Vector3f(Mth.cos(a) * r, sc.eye() + (5 + k % 5) * s, Mth.sin(a) * r);
            // 7 and 26 share no factor, so any 26 consecutive k give every letter once. Seeds
            // start at 40 so they never repeat the outer letters' 0 to 35.
            drift(sc, (k * 7 + 3) % 26, from, fall, melt, k + 40, 0.24F * s);
        }
    }

    // ---------------------------------------------------------------- threads and shock

    /**
     * Threads from the eight nodes up to the eye.
     */
    private static void threads(Scene sc) {
        final float k = EnchantSequence.threads(sc.p());
        if (k <= 0.01F) return;
        final float rs = EnchantSequence.R_STAR * sc.s();
        for (int n = 0; n < EnchantSequence.NODES; n++) {
            final float a = nodeAngle(sc, n);
            final int c0 = Fx.argb(0.8F * k, mix(RUNE, WHITE, 0.3F)), c1 = Fx.argb(0.6F * k, ARCANE);
            Fx.thread(sc.lines(), sc.pose(), Mth.cos(a) * rs, sc.y0() + 0.05F, Mth.sin(a) * rs, 0, sc.eye(), 0, 0.07F * sc.s(), 0.30F * sc.s(), sc.t() * 0.2F + n, 16, Fx.fade(c0, c1));
        }
    }

    /**
     * From p = 0.55 the side letters are thrown outward with an expanding ring,
     * followed by a white ring after the burst.
     */
    private static void shock(Scene sc, float since) {
        final float p = sc.p(), s = sc.s();
        if (p < EnchantSequence.BURST) return;
        final float k = EnchantSequence.shock(p);
        if (k >= 1F) return;
        final float run = Fx.easeOut(k);
        // The thrown letters start on the side-letter radius, 4.8 × s, and travel 10 × s further
        // out.
        final float r = 4.7999997F * s + run * 10F * s;
        for (int i = 0; i < EnchantSequence.MIDDLE; i++) {
            final float a = sc.rotMiddle() + (float) (Math.PI * 2) * i / EnchantSequence.MIDDLE;
            final Vector3f c = new Vector3f(Mth.cos(a) * r, sc.y0() + 0.10F + Mth.sin(Mth.PI * k) * 1.4F * s, Mth.sin(a) * r);
            final float half = 0.30F * s * (1F + 0.4F * k);
            final Vector3f right = new Vector3f(-Mth.sin(a), 0, Mth.cos(a)).mul(half);
            // up tilts from the radial towards vertical by k × 1.4 rad, about 80 degrees at k = 1.
            final Vector3f up = new Vector3f(Mth.cos(a), 0, Mth.sin(a)).mul(half * Mth.cos(k * 1.4F)).add(0, half * Mth.sin(k * 1.4F), 0);
            glyph(sc, EnchantSequence.letter("KLAATUBERATANIKTUSCRIPTS", i), c, right, up, (float) Math.pow(1F - k, 1.3), 1F - k);
        }
        final int c = Fx.argb(0.85F * (1F - k), mix(ARCANE, RUNE, 0.3F));
        arc(sc.lines(), sc.pose(), 0, 0, r, (0.5F + 0.8F * k) * s, sc.y0() + 0.03F, 0, (float) (Math.PI * 2), c);
        // White ring for the first 30 ticks after the burst.
        if (since >= 0F && since < 30F) {
            // Over 30 ticks the white ring grows from 2 × s to 24 × s and widens from 0.6 × s to
            // 1.8 × s.
            final float w = since / 30F;
            arc(sc.lines(), sc.pose(), 0, 0, (2F + 22F * Fx.easeOut(w)) * s, (0.6F + 1.2F * w) * s, sc.y0() + 0.04F, 0, (float) (Math.PI * 2), Fx.argb(0.7F * (1F - w), WHITE));
        }
    }

    // ---------------------------------------------------------------- weapon glint

    /**
     * A disc of the vanilla enchantment-glint texture over the circle, shown
     * briefly from p = 0.55.
     */
    private static void glint(VertexConsumer vc, Scene sc) {
        final float k = Fx.in(sc.p(), EnchantSequence.BURST, 0.01F) * Fx.out(sc.p(), 0.7F, 0.06F);
        if (k <= 0.005F) return;
        final float s = sc.s(), R = EnchantSequence.R_OUTER * s;
        // A 16 by 16 grid of cells, each R/8 across, spanning the disc's bounding square.
        final float cell = R / 8F, y = sc.y0() + 0.02F, t = sc.t();
        for (int ix = -8; ix < 8; ix++)
            for (int iz = -8; iz < 8; iz++) {
                final float x0 = ix * cell, z0 = iz * cell, x1 = x0 + cell, z1 = z0 + cell;
                // Cell edges fall on multiples of cell, so no cell straddles an axis and the
                // smaller absolute edge gives the nearest point. Cells wholly outside the disc are
                // skipped; with ix = iz = 7 that is 98 cell² > 64 cell².
                if (Math.min(x0 < 0 ? -x0 : x0, x1 < 0 ? -x1 : x1) * Math.min(x0 < 0 ? -x0 : x0, x1 < 0 ? -x1 : x1) + Math.min(z0 < 0 ? -z0 : z0, z1 < 0 ? -z1 : z1) * Math.min(z0 < 0 ? -z0 : z0, z1 < 0 ? -z1 : z1) > R * R) continue;
                glintVertex(vc, sc.pose(), x0, z0, y, R, s, t, k);
                glintVertex(vc, sc.pose(), x0, z1, y, R, s, t, k);
                glintVertex(vc, sc.pose(), x1, z1, y, R, s, t, k);
                glintVertex(vc, sc.pose(), x1, z0, y, R, s, t, k);
            }
    }

    private static void glintVertex(VertexConsumer vc, PoseStack.Pose pose, float x, float z, float y, float R, float s, float t, float k) {
        final float r = Mth.sqrt(x * x + z * z) / R;
        // Alpha falls to zero at the rim, and corners beyond it clamp to clear.
        final float alpha = 0.55F * k * Fx.clamp01(1F - r * r);
        // The texture repeats every 5 × s blocks and scrolls diagonally with time.
        Fx.tex(vc, pose, x, y, z, Fx.argb(alpha, VIOLET), x / (5F * s) + t * 0.004F, z / (5F * s) - t * 0.003F);
    }

    // ---------------------------------------------------------------- beam

    /**
     * Two layered beams rising from the eye towards the sky.
     */
    private static void beam(MultiBufferSource buffers, Scene sc, float sky) {
        final float k = EnchantSequence.beam(sc.p());
        if (k <= 0.003F) return;
        final float s = sc.s(), t = sc.t();
        // Rises from just above the eye, capped at the sky height.
        final Vector3f a = new Vector3f(0, sc.eye() + 0.3F * s, 0);
        // The top is capped at 90 × s above the eye and never above sky.
        final Vector3f b = new Vector3f(0, Math.min(sky, sc.eye() + 90F * s), 0);
        // The beam reaches full height over p from 0.55 to 0.562.
        final float rise = Fx.easeOut(Fx.clamp01((sc.p() - EnchantSequence.BURST) / 0.012F));
        b.y = Mth.lerp(rise, a.y, b.y);
        final float length = b.y - a.y;
        {
            final VertexConsumer glow = buffers.getBuffer(FxRenderTypes.glow(BEAM));
            // The V span follows the beam length, so texture density stays constant while v
            // scrolls downward over time.
            strip(glow, sc, a, b, (0.8F + 0.3F * k) * s, Fx.argb(0.95F * k, WHITE), Fx.argb(0.4F * k, RUNE), 0, 1, -t * 0.08F, -t * 0.08F + length * 0.25F);
        }
        {
            final VertexConsumer glint = buffers.getBuffer(FxRenderTypes.glow(GLINT));
            strip(glint, sc, a, b, 2.4F * s, Fx.argb(0.75F * k, VIOLET), Fx.argb(0.25F * k, ARCANE), 0, 1, -t * 0.02F, -t * 0.02F + length * 0.05F);
        }
    }

    /**
     * A camera-facing ribbon from {@code a} to {@code b}. {@code v0} and
     * {@code v1} are scrolled by the caller, which gives the beam its flow.
     */
    private static void strip(VertexConsumer vc, Scene sc, Vector3f a, Vector3f b, float width, int c0, int c1, float u0, float u1, float v0, float v1) {
        final Vector3f dir = new Vector3f(b).sub(a);
        // At rise = 0 the beam has no length, so nothing is drawn.
        if (dir.lengthSquared() < 1.0e-8F) return;
        final Vector3f view = new Vector3f(a).add(b).mul(0.5F).add(sc.cam());
        final Vector3f side = dir.cross(view, new Vector3f());
        // Viewing straight along the beam leaves no side direction.
        if (side.lengthSquared() < 1.0e-10F) return;
        // Scaled to half the width, so the full strip spans width.
        side.normalize(width / 2F);
        final PoseStack.Pose pose = sc.pose();
        Fx.tex(vc, pose, a.x - side.x, a.y - side.y, a.z - side.z, c0, u0, v0);
        Fx.tex(vc, pose, a.x + side.x, a.y + side.y, a.z + side.z, c0, u1, v0);
        Fx.tex(vc, pose, b.x + side.x, b.y + side.y, b.z + side.z, c1, u1, v1);
        Fx.tex(vc, pose, b.x - side.x, b.y - side.y, b.z - side.z, c1, u0, v1);
    }

    /** Bloom at the eye for 24 ticks after the burst. */
    private static void flash(MultiBufferSource buffers, PoseStack stack, Scene sc, float since) {
        // Outside the 24-tick window after the burst, no flash is drawn.
        if (since < 0F || since >= 24F) return;
        final float k = since / 24F, s = sc.s();
        stack.pushPose();
        stack.translate(0, sc.eye(), 0);
        Fx.billboard(stack, buffers.getBuffer(FxRenderTypes.glow(HALO)), (1.5F + 5.0F * Fx.easeOut(k)) * s, sc.t() * 0.01F, Fx.argb(0.95F * (1F - k), mix(WHITE, RUNE, k)));
        Fx.corona(stack, buffers.getBuffer(FxRenderTypes.GLOW), 16, 0.5F * s, (2F + 6F * Fx.easeOut(k)) * s, 0.30F, 0.06F * s, sc.t() * 0.003F, sc.t(), Fx.argb(0.7F * (1F - k), RUNE), WHITE);
        stack.popPose();
    }
}

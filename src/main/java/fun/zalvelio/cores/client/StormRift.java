/*
 * Draws the storm rift from one frame's progress p, scale s and clock t, and draws nothing while
 * StormRiftShape.alpha(p) is zero. It lifts the pose 24*s and lays the shape's x/y plane flat. It
 * then runs passes in a fixed order: crack bodies, rims and shards go to SHADE, two mist layers go
 * to a textured glow buffer, and the channel, rim arcs and bolts go to GLOW. Each pass walks every
 * arm's segments up to its growth front. The finally block pops the pose even if a draw throws.
 */
package fun.zalvelio.cores.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import fun.zalvelio.cores.ZalveLioCores;
import fun.zalvelio.cores.client.StormRiftShape.Point;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Lightning rift: crack arms grow, shards peel away and mist fills the tear.
 * All shape math lives in {@link StormRiftShape}.
 */
final class StormRift {
	private static final ResourceLocation MIST =
			ZalveLioCores.id("textures/effect/rift_mist.png");
	private StormRift() {}

	static void render(CoreFx.Frame f, PoseStack pose, MultiBufferSource buffers) {
		float p = f.p(), s = f.s();
		float vis = StormRiftShape.alpha(p);
		// alpha is zero for p up to .29 and from about .995 on, so the rift is invisible outside
		// that window.
		if (vis <= 0f) return;
		pose.pushPose();
		try {
			pose.translate(0, 24f * s, 0);
			// Once rotated, the z values passed to quad and line act as depth offsets from the
			// rift plane.
			pose.mulPose(Axis.XP.rotationDegrees(90f));
			VertexConsumer vc = buffers.getBuffer(FxRenderTypes.SHADE);
			// Crack bodies: dark sheet with a rim along each edge.
			for (int arm = 0; arm < StormRiftShape.ARMS; arm++) {
				float grown = StormRiftShape.front(arm, p);
				// Segments stop at the growth front. For example, grown .51 gives ceil(16.32) = 17
				// segments, and the last one is clipped to u1 = .51.
				int max = (int) Math.ceil(grown * StormRiftShape.SEGMENTS);
				for (int i = 0; i < max; i++) {
					float u0 = i / (float) StormRiftShape.SEGMENTS,
							u1 = Math.min(grown, (i + 1) / (float) StormRiftShape.SEGMENTS);
					// Skips a degenerate segment so no zero-length quad is emitted.
					if (u1 <= u0) continue;
					Point l0 = point(arm, u0, p, -1f, s), r0 = point(arm, u0, p, 1f, s),
							l1 = point(arm, u1, p, -1f, s), r1 = point(arm, u1, p, 1f, s);
					// Both edges sit at -1.1*s, so the body is a flat dark sheet sunk below the
					// rims.
					quad(vc, pose.last(), l0, r0, r1, l1, -1.1f * s, -1.1f * s, Fx.argb(vis, 0x05030C), Fx.argb(vis, 0x080411));
					if (u1 > .15f) {
						float thin = Fx.in(u0, .1f, .1f);
						for (int side = -1; side <= 1; side += 2) {
							Point o0 = point(arm, u0, p, side * 1.15f, s), o1 = point(arm, u1, p, side * 1.15f, s),
									i0 = point(arm, u0, p, side * .72f, s), i1 = point(arm, u1, p, side * .72f, s);
							// Each rim is a bevel from 1.15 half-widths at +.18*s down to .72 at
							// -.9*s. Every third segment uses the lighter tint.
							quad(vc, pose.last(), o0, o1, i1, i0, .18f * s, -.9f * s, Fx.argb(vis * thin, i % 3 == 0 ? 0x361A48 : 0x21102F), Fx.argb(vis * thin, 0x080410));
						}
					}
				}
			}
			// Shards peel outward after the rift opens.
			shards(f, pose, vc, vis);
			// Torn-sky veil: two mist layers with slowly rotating UVs.
			vc = buffers.getBuffer(FxRenderTypes.glow(MIST));
			for (int layer = 0; layer < 2; layer++) for (int arm = 0; arm < StormRiftShape.ARMS; arm++) {
				float grown = StormRiftShape.front(arm, p);
				int max = (int) Math.ceil(grown * StormRiftShape.SEGMENTS);
				for (int i = 0; i < max; i++) {
					float u0 = i / (float) StormRiftShape.SEGMENTS,
							u1 = Math.min(grown, (i + 1) / (float) StormRiftShape.SEGMENTS);
					if (u1 <= u0) continue;
					// The mist covers the inner band at ±.68 half-widths, inside the rims.
					Point a = point(arm, u0, p, -.68f, s), b = point(arm, u0, p, .68f, s),
							c = point(arm, u1, p, .68f, s), d = point(arm, u1, p, -.68f, s);
					float open = Fx.in(p, .39f, .14f);
					int col = Fx.argb(vis * open * .1f, layer == 0 ? 0x6F32B6 : 0xA146D1);
					// Each corner goes through mist separately so its UV comes from its own
					// position. Layer 1 sits .13*s above layer 0.
					mist(vc, pose.last(), a, (-.9f + layer * .13f) * s, col, f.t(), s, layer);
					mist(vc, pose.last(), b, (-.9f + layer * .13f) * s, col, f.t(), s, layer);
					mist(vc, pose.last(), c, (-.9f + layer * .13f) * s, col, f.t(), s, layer);
					mist(vc, pose.last(), d, (-.9f + layer * .13f) * s, col, f.t(), s, layer);
				}
			}
			vc = buffers.getBuffer(FxRenderTypes.GLOW);
			for (int arm = 0; arm < StormRiftShape.ARMS; arm++) {
				float grown = StormRiftShape.front(arm, p);
				int max = (int) Math.ceil(grown * StormRiftShape.SEGMENTS);
				for (int i = 0; i < max; i++) {
					float u0 = i / (float) StormRiftShape.SEGMENTS;
					float u1 = Math.min(grown, (i + 1) / (float) StormRiftShape.SEGMENTS);
					if (u1 <= u0) continue;
					// Center channel fades out from the root towards the tip; rim arcs pulse.
					float chan = 1f - Fx.in(p - u0 * .09f, .35f, .1f);
					if (chan > 0f) {
						Point a = point(arm, u0, p, 0, s), b = point(arm, u1, p, 0, s);
						line(vc, pose.last(), a, b, .22f * s, .025f * s, Fx.argb(vis * chan * .65f, 0xC77CFF));
					}
					for (int side = -1; side <= 1; side += 2) {
						float thin = Fx.in(u0, .07f, .14f);
						Point a = point(arm, u0, p, side * 1.14f, s), b = point(arm, u1, p, side * 1.14f, s);
						// Rim arcs pulse, but a player hiding lightning flashes
						// gets steady lines instead of a strobing rift wall.
						float twitch = Minecraft.getInstance().options.hideLightningFlash().get()
								? .33f : .38f + .08f * Mth.sin(i * .8f - f.t() * .045f + arm);
						line(vc, pose.last(), a, b, .2f * s, .035f * s, Fx.argb(vis * thin * twitch, 0xA447EB));
					}
					// Only segments 13, 21 and 29 qualify, because segment 5 starts at u0 ≈ .156,
					// which is below .22. The seed arm*701+i keeps each bolt's shape fixed from
					// frame to frame.
					if (i % 8 == 5 && u0 > .22f) {
						Point a = point(arm, u0, p, 1.14f, s), b = point(arm, u0, p, .72f, s);
						Lightning.strike(vc, pose.last(), a.x(), a.y(), .2f * s, b.x(), b.y(), -.85f * s, .012f * s, vis * .3f,
								0xA855F7, 0xE8CDFF, arm * 701L + i, 0);
					}
				}
				// Forks snap from each growing tip until the rift settles.
				if (grown > .06f && grown < .98f && p < 0.66f) {
					Point tip = point(arm, grown, p, 0, s);
					// The fork direction differs per arm and turns slowly with the clock.
					float ang = arm * 1.8f + f.t() * .01f;
					Lightning.strike(vc, pose.last(), tip.x(), tip.y(), .22f * s,
							tip.x() + Mth.cos(ang) * 1.2f * s, tip.y() + Mth.sin(ang) * 1.2f * s, .05f * s, .03f * s,
							vis * .7f, 0xA855F7, 0xFBF4FF, arm * 991L + (long) f.t() / 3, 1);
				}
			}
		} finally {
			pose.popPose();
		}
	}

	/**
	 * Converts unit shape coordinates to world size by multiplying them by 1.65*s.
	 */
	private static Point point(int arm, float u, float p, float side, float s) {
		Point v = StormRiftShape.point(arm, u, p, side);
		return new Point(v.x() * s * 1.65f, v.y() * s * 1.65f);
	}

	private static void shards(CoreFx.Frame f, PoseStack pose, VertexConsumer vc, float vis) {
		for (int arm = 0; arm < StormRiftShape.ARMS; arm++) {
			// Each arm starts peeling .01 later than the one before. The peel fades away from p =
			// .82.
			float peel = Fx.in(f.p(), .37f + arm * .01f, .16f) * Fx.out(f.p(), .82f, .17f);
			for (int k = 0; k < 2; k++) {
				// Shard k=0 sits at u = .3 on the left and k=1 at u = .59 on the right. Each waits
				// until the front has grown past it.
				float u = .3f + k * .29f;
				if (StormRiftShape.front(arm, f.p()) < u || peel <= 0f) continue;
				int side = k == 0 ? -1 : 1;
				// A shard drifts out from 1.2 to 2.0 half-widths as peel goes from 0 to 1.
				Point at = point(arm, u, f.p(), side * (1.2f + peel * .8f), f.s());
				float size = (.07f + k * .025f) * f.s() * peel, z = (.22f + .28f * Mth.sin(f.t() * .024f + arm + k)) * f.s();
				// The shard is a diamond 2*size wide and 4.8*size tall, bobbing in z with the
				// clock.
				Point a = new Point(at.x() - size, at.y()), b = new Point(at.x(), at.y() + size * 2.4f),
						c = new Point(at.x() + size, at.y()), d = new Point(at.x(), at.y() - size * 2.4f);
				quad(vc, pose.last(), a, b, c, d, z, z - size, Fx.argb(vis * peel, 0x29143D), Fx.argb(vis * peel, 0x0A0512));
			}
		}
	}

	private static void line(VertexConsumer vc, PoseStack.Pose pose, Point a, Point b, float z, float width, int color) {
		Fx.thread(vc, pose, a.x(), a.y(), z, b.x(), b.y(), z, width, 0, 0, 1, Fx.fade(color, color));
	}

	/**
	 * Vertices a and b take depth az, colour spire and v = 0. Vertices c and d take bz, lip and v
	 * = 1, so callers must pass the corners in winding order.
	 */
	private static void quad(VertexConsumer vc, PoseStack.Pose pose, Point a, Point b, Point c, Point d, float az, float bz, int spire, int lip) {
		Fx.tex(vc, pose, a.x(), a.y(), az, spire, 0, 0); Fx.tex(vc, pose, b.x(), b.y(), az, spire, 1, 0);
		Fx.tex(vc, pose, c.x(), c.y(), bz, lip, 1, 1); Fx.tex(vc, pose, d.x(), d.y(), bz, lip, 0, 1);
	}

	private static void mist(VertexConsumer vc, PoseStack.Pose pose, Point p, float z, int color, float age, float s, int layer) {
		float spin = age * (layer == 0 ? .0018f : -.0014f);
		// Rotates the position by spin and divides by 18*s, so the texture spans 18*s around the
		// centre at .5. The two layers spin in opposite directions.
		float u = (p.x() * Mth.cos(spin) - p.y() * Mth.sin(spin)) / (18f * s) + .5f;
		float v = (p.x() * Mth.sin(spin) + p.y() * Mth.cos(spin)) / (18f * s) + .5f;
		Fx.tex(vc, pose, p.x(), p.y(), z, color, u, v);
	}
}

package fun.zalvelio.cores.client;

/**
 * Pure geometry of the storm rift: crack arms that grow, widen and tear open into a
 * visible gap. Everything follows the progress {@code p}, never the clock.
 */
public final class StormRiftShape {
	public static final int ARMS = 4;
	public static final int SEGMENTS = 32;

	/** One point of a crack curve in the rift plane. */
	public record Point(float x, float y) {}

	private static final float[] ANGLES = {44f, 138f, 226f, 317f};
	private static final float[] LENGTHS = {8.6f, 7.3f, 9.1f, 7.9f};
	private static final float[] DELAYS = {0f, .013f, .026f, .008f};
	private static final float[][] KINKS = {
			{0f, .18f, -.26f, .38f, -.14f, .44f, -.3f, .18f, .02f},
			{0f, -.14f, .32f, -.24f, .47f, -.18f, .22f, -.38f, .1f},
			{0f, .24f, -.18f, .4f, -.34f, .2f, -.42f, .15f, -.05f},
			{0f, -.22f, .16f, -.37f, .28f, -.16f, .39f, -.25f, .08f}
	};

	private StormRiftShape() {}

	/**
	 * Smoothstep with the input clamped to 0..1, so callers may pass ramps that overshoot.
	 */
	private static float smooth(float x) {
		x = Math.max(0f, Math.min(1f, x));
		return x * x * (3f - 2f * x);
	}

	/** Growth front of one arm along its ray, 0..1. */
	public static float front(int arm, float p) {
		// arm must be 0..ARMS-1, and every per-arm table needs ARMS entries.
		float d = DELAYS[arm];
		// Each arm grows in with its own delay and retracts near the end.
		return smooth((p - .3f - d * .5f) / (.14f + arm * .004f)) * (1f - smooth((p - .835f - d * .15f) / .155f));
	}

	/** Whole-rift alpha: tears open from nothing and seals itself shut. */
	public static float alpha(float p) {
		// Ramps in over p .29 to .325 and fades out over .94 to .995.
		return smooth((p - .29f) / .035f) * (1f - smooth((p - .94f) / .055f));
	}

	/** Half-width of the torn crack at {@code u}: wide at the root, a needle at the tip. */
	public static float width(int arm, float u, float p) {
		// The crack splits open from the root outward and closes again near the end.
		float open = smooth((p - .35f - DELAYS[arm] * .5f - u * .065f) / .105f);
		float seal = 1f - smooth((p - (.85f - u * .04f)) / .145f);
		// Zero at u = 1 and at or beyond the growth front, so the edges meet in a point.
		float tip = (1f - smooth((u - .84f) / .16f)) * smooth((front(arm, p) - u) / .045f);
		// At full opening the half-width runs from 1.134 at the root to .334 before the tip taper.
		return (.014f + (1.12f - 0.8f * u) * open) * tip * seal;
	}

	/** Crack curve at {@code u}, offset by {@code side} times its half-width. */
	public static Point point(int arm, float u, float p, float side) {
		u = Math.max(0f, Math.min(1f, u));
		float a = (float) Math.toRadians(ANGLES[arm]);
		float cos = (float) Math.cos(a), sin = (float) Math.sin(a);
		// Linear interpolation through the arm's kink keys.
		float idx = u * (KINKS[arm].length - 1);
		// Nine keys give 8 spans. The clamp keeps u = 1 on span 7 with t = 1 instead of indexing
		// past the end.
		int i = Math.min(KINKS[arm].length - 2, (int) idx);
		float t = idx - i;
		float k = KINKS[arm][i] + (KINKS[arm][i + 1] - KINKS[arm][i]) * t
				+ side * width(arm, u, p) * (.9f + .1f * (float) Math.sin(u * 41f + arm * 3));
		float along = LENGTHS[arm] * u;
		// Rotates the local (along, across) pair by the arm's angle. KINKS start at 0, so every
		// arm's centre line starts at the origin.
		return new Point(cos * along - sin * k, sin * along + cos * k);
	}
}

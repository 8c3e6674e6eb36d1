package fun.zalvelio.cores;

/**
 * The strength of a core's impact: it fades out over RADIUS blocks of distance
 * and over LENGTH of elapsed time.
 */
public final class CoreImpactProfile {
	public static final float LENGTH = 20.0f;
	public static final float RADIUS = 40.0f;

	private CoreImpactProfile() {}

	/** Palettes 3 and 4 have no impact. */
	public static boolean enabled(int palette) {
		return palette != 3 && palette != 4;
	}

	/** The strength of one impact at an elapsed time and a distance; 0 outside both ranges. */
	public static float strength(float elapsed, float distance) {
		if (elapsed < 0.0f || elapsed >= LENGTH || distance < 0.0f || distance >= RADIUS) return 0.0f;
		float envelope = 1.0f - distance / RADIUS;
		// This is a smoothstep of the remaining distance. At 10 blocks, 0.75 becomes 0.84375; at
		// 20 blocks, 0.5 stays 0.5.
		envelope = envelope * envelope * (3.0f - 2.0f * envelope);
		float attack = Math.min(1.0f, elapsed / 0.18f);
		// Fade is full until 5 and falls linearly to zero at 20 (LENGTH), then it is squared. At
		// 12.5 the fade term is 0.25.
		float fade = elapsed < 5.0f ? 1.0f : Math.max(0.0f, 1.0f - (elapsed - 5.0f) / 15.0f);
		return envelope * attack * fade * fade;
	}
}

package fun.zalvelio.cores;

/**
 * How a core awakens: the animation the client plays, its length for each
 * core size and the strength of its quake.
 */
public enum ActivationStyle {
	/**
	 * The arguments are animation, small length, large length and quake. Every length is above
	 * HOLD_TICKS (80), which keeps ActivationClock's active span positive.
	 */
	ECHO("activate_echo", 520, 680, 0.55f),
	FORGE("activate_forge", 560, 720, 1.2f),
	CLASSIC("activate", 400, 520, 1.0f),
	FROST("activate_frost", 480, 600, 1.15f),
	DESERT("activate_desert", 480, 600, 1.25f),
	STORM("activate_storm", 520, 680, 1.3f),
	VERDANT("activate_verdant", 520, 640, 1.05f),
	RESONANCE("activate_resonance", 400, 480, 1.1f),
	SILENCE("activate_silence", 480, 640, 1.15f),
	MATRIX("activate_matrix", 480, 640, 1.1f),
	ENDER("activate_ender", 480, 640, 1.2f),
	PRISM("activate_prism", 480, 640, 1.15f),
	ENCHANT("activate_enchant", 480, 640, 1.15f),
	HEART("activate_heart", 760, 760, 1.4f);

	/** The name of the animation played for this style. */
	public final String animation;
	/** Length in ticks for every size but the large one. */
	private final int smallTicks;
	/** Length in ticks for the large size. */
	private final int largeTicks;
	/** The strength of this style's quake. */
	public final float quake;

	ActivationStyle(String animation, int smallTicks, int largeTicks, float quake) {
		this.animation = animation;
		this.smallTicks = smallTicks;
		this.largeTicks = largeTicks;
		this.quake = quake;
	}

	/** The length of this style at the given core size, in ticks. */
	public int ticks(CoreSize size) {
		// The heart and emerald sizes are not LARGE, so they take smallTicks. HEART lists 760 for
		// both, so its length never changes.
		return size == CoreSize.LARGE ? largeTicks : smallTicks;
	}
}

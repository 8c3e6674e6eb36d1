package fun.zalvelio.cores;

/**
 * The clock of the activation, in floats. The scene holds at a fixed 58% for
 * HOLD_TICKS ticks; before the hold the clock runs with the elapsed time, after
 * it the hold's length is taken off.
 */
public final class ActivationClock {
	/** Where the hold rests in the activation: a fixed 58%. */
	public static final float HOLD_AT = 0.58f;
	/** The length of the hold, in ticks. */
	public static final int HOLD_TICKS = 80;

	private ActivationClock() {}

	/** The share of the activation reached after the elapsed ticks, the hold left out. */
	public static float progress(float elapsed, int ticks) {
		float active = ticks - HOLD_TICKS;
		float hold = HOLD_AT * active;
		// With 400 ticks, active is 320 and the hold runs from 185.6 to 265.6. Elapsed 100 gives
		// 0.3125, 200 gives 0.58 and 400 gives 1.0.
		float at = elapsed < hold ? elapsed
			: elapsed < hold + HOLD_TICKS ? hold : elapsed - HOLD_TICKS;
		return at / active;
	}

	/** The clock value at which the burst fires: 55% of the activation without the hold. */
	public static float burstTick(int ticks) {
		// 0.55 lies below HOLD_AT, so the burst fires before the hold. With 400 ticks it fires at
		// clock value 176.
		return (ticks - HOLD_TICKS) * 0.55f;
	}
}

package fun.zalvelio.cores.activation;

/**
 * The sculk core's anger at what it hears.
 *
 * <p>Every heard sound from a hostile source counts once; after four of them, each no more than
 * 80 ticks after the last, it winds up for 30 ticks and fires, then stays silent for 100 ticks.</p>
 */
public final class SculkThreat {
	private int anger;
	/**
	 * Far in the past so the first sound always resets anger and counts.
	 */
	private long last = -1000;
	private long charge = -1;
	private long recover;

	/**
	 * Hears a sound. Sounds less than 8 ticks apart count only once.
	 * @return whether this sound brought it to fire
	 */
	public boolean hear(long now, boolean hostile) {
		// Ignored while winding up or during the 100-tick silence.
		if (now - last < 8 || charge >= 0 || now < recover) return false;
		if (now - last > 80) anger = 0;
		// Non-hostile sounds also move last, so they keep the 80-tick window open without adding
		// anger.
		last = now;
		if (hostile && ++anger >= 4) {
			charge = now + 30;
			anger = 0;
			return true;
		}
		return false;
	}

	/** @return whether it fires on this tick */
	public boolean fire(long now) {
		if (charge < 0 || now < charge) return false;
		charge = -1;
		recover = now + 100;
		return true;
	}

	public boolean charging() { return charge >= 0; }

	/** Clears anger, charge and cooldown. */
	public void reset() {
		anger = 0;
		charge = -1;
		// Zero clears the cooldown, since game time never falls below it.
		recover = 0;
		last = -1000;
	}
}

package fun.zalvelio.cores;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

/**
 * The size of a core: its blocks, the light it sheds, how far it is seen, its
 * cycle and the scale of its effects.
 */
public enum CoreSize implements StringRepresentable {
	/**
	 * The columns are id, blocks, light level, view distance, cycle ticks and effect scale.
	 */
	SMALL ("small",  3,  12,  64, 320, 1.0f),
	LARGE ("large",  5,  15, 128, 480, 1.8f),
	HEART ("heart", 11,  15, 256, 640, 3.2f),
	EMERALD("emerald", 5, 14, 128, 480, 1.8f);

	public static final Codec<CoreSize> CODEC = StringRepresentable.fromEnum(CoreSize::values);
	/** The share of the activation at which the burst fires. */
	public static final float BURST = 0.55f;

	private final String id;
	public final int blocks;
	public final int lightLevel;
	public final int viewDistance;
	public final int cycleTicks;
	/** Scale of the core's effects. */
	public final float fxScale;

	CoreSize(String id, int blocks, int lightLevel, int viewDistance, int cycleTicks, float fxScale) {
		this.id = id; this.blocks = blocks; this.lightLevel = lightLevel; this.viewDistance = viewDistance;
		this.cycleTicks = cycleTicks; this.fxScale = fxScale;
	}

	/** Whether this size belongs to one color alone rather than to every color. */
	public boolean solo() { return this != SMALL && this != LARGE; }

	public String id() { return id; }
	@Override public String getSerializedName() { return id; }
}

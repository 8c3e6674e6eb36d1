/*
 * Each core color carries its serialized id, three packed 0xRRGGBB colors and a default activation
 * style, and is stored by the id through CODEC. style(size) picks the style a given core plays and
 * solo() ties a color to the size sharing its id; CoresConfig gives an unlock list only to colors
 * whose solo() is null.
 */
package fun.zalvelio.cores;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

public enum CoreColor implements StringRepresentable {
	SCULK ("sculk",  0x0DAFB3, 0x6CE9DF, 0xD5E9CC, ActivationStyle.ECHO),
	FORGE ("forge",  0xF54853, 0xFF998C, 0xFFF0DB, ActivationStyle.FORGE),
	BLUE  ("blue",   0x3BB8FF, 0x8DEBFF, 0xE6FBFF, ActivationStyle.RESONANCE),
	PURPLE("purple", 0xA855F7, 0xD79BFF, 0xF6E6FF, ActivationStyle.CLASSIC),
	FROST ("frost",  0x8EEBFF, 0xDDFBFF, 0xFFFFFF, ActivationStyle.FROST),
	DESERT("desert", 0xFF6A1F, 0xFFC65A, 0xFFF6D8, ActivationStyle.DESERT),
	GREEN ("green",  0x35CF75, 0xA4F5B6, 0xE5FFE9, ActivationStyle.VERDANT),
	GRAY  ("gray",   0xA0A6AF, 0xD7DBE0, 0xF8F9FA, ActivationStyle.SILENCE),
	YELLOW("yellow", 0xFFD83D, 0xFFF18D, 0xFFFCE5, ActivationStyle.MATRIX),
	ENDER ("ender",  0xD23EF2, 0xF39CFF, 0xFFEDFF, ActivationStyle.ENDER),
	PRISM ("prism",  0xC69CFF, 0xF1E4FF, 0xFFFFFF, ActivationStyle.PRISM),
	ENCHANT("enchant",0x7B6EFF,0xBCC6FF, 0xF4F1FF, ActivationStyle.ENCHANT),
	HEART ("heart",  0x3FD9B4, 0x8CFFD1, 0xF0FFF8, ActivationStyle.HEART),
	EMERALD("emerald",0x22E07A,0x8CFFB8, 0xEAFFF2, ActivationStyle.VERDANT);

	/**
	 * Encodes and decodes by getSerializedName, so renaming an id breaks stored values.
	 */
	public static final Codec<CoreColor> CODEC = StringRepresentable.fromEnum(CoreColor::values);

	private final String id;
	public final int mid, light, white;
	/** This color's activation style. */
	public final ActivationStyle style;

	CoreColor(String id, int mid, int light, int white, ActivationStyle style) {
		this.id = id; this.mid = mid; this.light = light; this.white = white; this.style = style;
	}

	/** The style this color uses at a given size: purple turns to the storm style on a large core. */
	public ActivationStyle style(CoreSize size) {
		// A large purple core plays STORM (680 ticks, quake 1.3) instead of CLASSIC (520 ticks,
		// quake 1.0); every other color and size keeps its own style.
		if (this == PURPLE && size == CoreSize.LARGE) return ActivationStyle.STORM;
		return style;
	}

	/** The size belonging to this color alone (same id), or null when the color has none. */
	public CoreSize solo() {
		// Only HEART and EMERALD find a match, since SMALL and LARGE are never solo; every other
		// color returns null.
		for (CoreSize size : CoreSize.values()) if (size.solo() && size.id().equals(id)) return size;
		return null;
	}

	public String id() { return id; }
	@Override public String getSerializedName() { return id; }
}

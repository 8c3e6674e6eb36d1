package fun.zalvelio.cores;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The config: the items blocked in the Nexus dome, the echo core's wardens, the
 * ender core's dragons, the placed cores and their maps, and every core's unlocks.
 */
public final class CoresConfig {
	/**
	 * SPEC is assigned last in the static block, after every value below has been defined on the
	 * builder.
	 */
	public static final ModConfigSpec SPEC;

	/** Items that stop working inside the dome of a running Nexus trial, for players
	 *  not in creative. Ender pearls and wind charges are refused there on top of this. */
	public static final ModConfigSpec.ConfigValue<List<? extends String>> DOME_BLOCKED_ITEMS;
	/** The wardens a first echo-core sonic emission brings up at the shriekers
	 *  near it (the shriekers shriek; these climb out of them). */
	public static final ModConfigSpec.IntValue ECHO_WARDENS;

	/** Every core's unlock list, named by its core's block id. */
	public static final Map<String, ModConfigSpec.ConfigValue<List<? extends String>>> UNLOCKS = new LinkedHashMap<>();
	/** What each tier of dragon drops, spewed out of it when it dies. */
	public static final ModConfigSpec.ConfigValue<List<? extends String>>[] DRAGON_REWARDS = new ModConfigSpec.ConfigValue[4];
	/** Each tier's max health (the vanilla dragon has 200). */
	public static final ModConfigSpec.DoubleValue[] DRAGON_HEALTH = new ModConfigSpec.DoubleValue[4];
	/** Where the cores stand in the world (placed by hand on the server), by block
	 *  id: "x z" or "x y z" in the overworld, another dimension in front (see
	 *  {@link #parsePlace}); empty: not placed, no map. The cartographers sell a
	 *  map to one at random among those placed. */
	public static final Map<String, ModConfigSpec.ConfigValue<String>> MAPS = new LinkedHashMap<>();
	/** What a core's map to one of them costs, in emeralds. */
	public static final ModConfigSpec.IntValue MAP_PRICE;

	/** An entry of a reward line: an item id, optionally with a count. */
	private static final Pattern REWARD = Pattern.compile("^(\\S+?)\\s*(?:\\*|\\s+[xX×]?)\\s*(\\d+)$");

	static {
		ModConfigSpec.Builder b = new ModConfigSpec.Builder();

		// Each push opens a config section and the matching pop closes it. Values defined in
		// between land in that section.
		b.push("nexus");
		DOME_BLOCKED_ITEMS = b
			.comment("Items that stop working inside the dome of a running Nexus trial (Heart of the Realm), for players",
				"not in creative: no use, no eating or drawing, no use on blocks or entities, no hitting, no totem.",
				"Item ids of any mod (\"modid:item\"), whole mods (\"modid\" or \"@modid\") or item tags (\"#modid:tag\");",
				"\"!\" before an entry makes it an exception (\"!modid:item\": that item stays allowed).",
				"Ender pearls and wind charges are always refused there. Example: [\"minecraft:chorus_fruit\", \"#c:tools/bow\"]")
			.defineListAllowEmpty("domeBlockedItems", List.of(),
				() -> "minecraft:chorus_fruit", CoresConfig::validEntry);
		b.pop();

		b.push("echo");
		ECHO_WARDENS = b.comment("The echo core's sonic emissions reach the sculk sensors and shriekers round it; at the first one",
				"every shrieker in range shrieks and this many wardens climb out at the nearest shriekers 90 ticks later",
				"(placed shriekers too; none in peaceful or with doWardenSpawning off; wardens already within 48 blocks count).")
			.defineInRange("wardens", 2, 0, 8);
		b.pop();

		// This comment attaches to the dragon section because it comes right before push.
		b.comment("The dragons the ender core calls (right click on it in the End: the dialog, then the tier).",
				"tierNRewards: what that dragon drops when it dies, sprayed out of it like the vanilla experience.",
				"An entry is an item id and a count: \"minecraft:diamond 16\" (also \"minecraft:diamond*16\"; no count = 1).",
				"tierNHealth: its health (the vanilla dragon has 200).").push("dragon");
		// Only tiers 1 to 3 are filled, so slot 0 of DRAGON_REWARDS and DRAGON_HEALTH stays null.
		// dragonHealth and dragonRewards check DragonTier.valid before indexing.
		for (int tier = DragonTier.AWAKENED; tier <= DragonTier.SOVEREIGN; tier++) {
			DRAGON_REWARDS[tier] = b.defineListAllowEmpty("tier" + tier + "Rewards", List.of(),
				() -> "minecraft:diamond 8", CoresConfig::validReward);
			DRAGON_HEALTH[tier] = b.defineInRange("tier" + tier + "Health",
				DragonTier.HEALTH[tier], 1.0, 1024.0);
		}
		b.pop();

		b.comment("Where the cores stand (placed by hand on the server): cartographers of the third level (journeyman) and up",
				"sell a map to one of them, picked at random among the placed ones (each of N placed cores 1/N); when the",
				"placed cores change they pick again. A core is placed by its coordinates: \"x z\" or \"x y z\" in the",
				"overworld, another dimension in front (\"minecraft:the_nether x z\"); empty: not placed, no map of it.",
				"The file is read again as soon as it is saved, no restart. Also /trcores coords (operators).")
			.push("maps");
		MAP_PRICE = b.comment("Emeralds a map costs (and a compass, like the vanilla explorer maps).")
			.defineInRange("price", 16, 1, 64);
		// The default is an empty string, so a core counts as not placed until its coordinates are
		// filled in.
		for (String id : mapCores()) MAPS.put(id, b.define(id, "", CoresConfig::validPlace));
		b.pop();

		b.comment("What every core unlocks. Until a player awakens a core of that kind (right click; the Nexus: passing",
				"its third, last tier), the listed items are locked for them: their recipes are not learnt and cannot be",
				"crafted, the items cannot be placed, used, eaten, drawn, used on blocks or entities, or hit with, and a",
				"placed block of a locked item cannot be right-clicked. Creative players are not stopped.",
				"Entries: an item (\"modid:item\"), a whole mod (\"modid\" or \"@modid\"), an item tag (\"#modid:tag\").",
				"\"!\" before an entry makes it an exception: that item is left out of the list and stays free from the start",
				"(only this list's lock; another list naming it still locks it).",
				"Example: core_large_blue = [\"create\", \"!create:wrench\", \"minecraft:elytra\"]").push("unlocks");
		// The keys follow CoreColor order. Adding a color without a solo size adds a key
		// core_large_<id>.
		for (String id : unlockableCores())
			UNLOCKS.put(id, b.defineListAllowEmpty(id, List.of(), () -> "modid:item", CoresConfig::validEntry));
		b.pop();

		SPEC = b.build();
	}

	private CoresConfig() {}

	/** Every core that has an unlock list: each large core of a color without a solo size, and the heart. */
	public static List<String> unlockableCores() {
		List<String> out = new ArrayList<>();
		// Colors with a solo size (heart, emerald) get no large entry. The heart's list is
		// core_heart instead, and emerald has no list at all.
		for (CoreColor c : CoreColor.values()) if (c.solo() == null) out.add("core_large_" + c.id());
		out.add("core_heart");
		return out;
	}

	/** The cores that can be placed and get a map: every unlockable one but the large ender core. */
	public static List<String> mapCores() {
		List<String> out = new ArrayList<>(unlockableCores());
		// The argument is a String, so this removes that element rather than an index. A name not
		// in the list leaves it unchanged.
		out.remove("core_large_ender");
		return out;
	}

	/** Where a core stands out there: its dimension and its block. */
	public record Place(ResourceKey<Level> dimension, int x, int y, int z) {
		@Override public String toString() { return dimension.location() + " " + x + " " + y + " " + z; }
	}

	/** Reads a placed-core entry: "x z" or "x y z" in the overworld, or a dimension
	 *  in front ("minecraft:the_nether x z"); null for an empty or bad entry. */
	public static Place parsePlace(String entry) {
		if (entry == null || entry.isBlank()) return null;
		// Commas count as spaces, so "100, 64, -200" reads like "100 64 -200".
		String[] parts = entry.trim().replace(',', ' ').split("\\s+");
		int at = 0;
		var dim = Level.OVERWORLD.location();
		// Only a leading part with a colon is taken as a dimension, and a number never holds one.
		if (parts.length > 0 && parts[0].contains(":")) {
			var parsed = ResourceLocation.tryParse(parts[0]);
			// An unreadable dimension rejects the whole entry instead of falling back to the
			// overworld.
			if (parsed == null) return null;
			dim = parsed;
			at = 1;
		}
		int left = parts.length - at;
		if (left != 2 && left != 3) return null;
		try {
			// Floor is used because a cast alone truncates toward zero. With floor, -0.5 lands in
			// block -1, where a cast would give 0.
			int x = (int) Math.floor(Double.parseDouble(parts[at]));
			// Two numbers mean x and z, with y set to 64.
			int y = left == 3 ? (int) Math.floor(Double.parseDouble(parts[at + 1])) : 64;
			// z is always the last number: index at+1 for two numbers, at+2 for three.
			int z = (int) Math.floor(Double.parseDouble(parts[at + left - 1]));
			// Only x and z are bounded, to 30,000,000 either way; y is taken as given.
			if (Math.abs(x) > 30_000_000 || Math.abs(z) > 30_000_000) return null;
			return new Place(ResourceKey.create(Registries.DIMENSION, dim), x, y, z);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static boolean validPlace(Object entry) {
		// A blank entry is accepted and means not placed; anything else must parse.
		return entry instanceof String s && (s.isBlank() || parsePlace(s) != null);
	}

	/** The cores that stand in the world, by block id, empty and bad entries left out;
	 *  drawn from the loaded config so a saved edit shows without a restart. */
	public static Map<String, Place> placedCores() {
		Map<String, Place> out = new LinkedHashMap<>();
		// Before the file has loaded, no entry is read and no core counts as placed.
		if (!SPEC.isLoaded()) return out;
		for (var e : MAPS.entrySet()) {
			Place p = parsePlace(e.getValue().get());
			if (p != null) out.put(e.getKey(), p);
		}
		return out;
	}

	/** An entry, parsed: an item id and a count (1 when the entry names none). */
	public record Reward(ResourceLocation item, int count) {}

	public static Reward parseReward(String entry) {
		if (entry == null) return null;
		String v = entry.trim();
		if (v.isEmpty()) return null;
		// "minecraft:diamond 16", "minecraft:diamond*16" and "minecraft:diamond x16" all give 16.
		// Without a separator the whole entry is the id, with a count of 1.
		String id = v, count = "1";
		var m = REWARD.matcher(v);
		if (m.matches()) { id = m.group(1); count = m.group(2); }
		// A namespace is required, so "diamond 4" is refused rather than read as
		// minecraft:diamond.
		var key = id.contains(":") ? ResourceLocation.tryParse(id) : null;
		if (key == null) return null;
		try {
			int n = Integer.parseInt(count);
			// Counts outside 1 to 100,000 are refused. A count too long for an int fails parsing
			// and also gives null.
			return n >= 1 && n <= 100_000 ? new Reward(key, n) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static boolean validReward(Object entry) {
		return entry instanceof String s && parseReward(s) != null;
	}

	/** The max health of a tier's dragon. */
	public static double dragonHealth(int tier) {
		if (!DragonTier.valid(tier)) return DragonTier.HEALTH[DragonTier.NONE];
		// Before loading, the defaults in DragonTier.HEALTH are used.
		return SPEC.isLoaded() ? DRAGON_HEALTH[tier].get() : DragonTier.HEALTH[tier];
	}

	/** What a tier's dragon drops: its reward lines, drawn from the loaded config
	 *  so an edit takes effect without a restart. */
	public static List<ItemStack> dragonRewards(int tier) {
		List<ItemStack> out = new ArrayList<>();
		if (!DragonTier.valid(tier) || !SPEC.isLoaded()) return out;
		for (String entry : DRAGON_REWARDS[tier].get()) {
			Reward r = parseReward(entry);
			// Unknown ids and air are skipped, and the remaining entries still drop.
			if (r == null || !BuiltInRegistries.ITEM.containsKey(r.item())) continue;
			var item = BuiltInRegistries.ITEM.get(r.item());
			if (item == Items.AIR) continue;
			out.add(new ItemStack(item, r.count()));
		}
		return out;
	}

	/**
	 * Validates one entry of an item list: an item id, a whole mod (optionally
	 * "@"-prefixed) or an item tag ("#"-prefixed), each of them optionally
	 * "!"-prefixed as an exception.
	 */
	private static boolean validEntry(Object entry) {
		if (!(entry instanceof String s) || s.isBlank()) return false;
		String v = s.trim();
		// Once its "!" is removed, an exception is checked like any other entry. A lone "!" is
		// refused.
		if (v.startsWith("!")) v = v.substring(1).trim();
		if (v.isEmpty()) return false;
		// This is checked before "@", so a leading "#" always means a tag.
		if (v.startsWith("#")) return ResourceLocation.tryParse(v.substring(1)) != null;
		if (v.startsWith("@")) v = v.substring(1);
		// Without a colon the entry must be a valid namespace, which stands for a whole mod.
		return v.contains(":") ? ResourceLocation.tryParse(v) != null
				: ResourceLocation.isValidNamespace(v);
	}

	/**
	 * A compiled entry list: the matches and the exceptions. Holds its parts
	 * and decides which items they match, and knows nothing of any list's
	 * meaning.
	 */
	public static final class Matcher {
		private final Part in = new Part(), out = new Part();

		/** Splits the entries into matches and exceptions; bad ids and tags drop out. */
		public Matcher(List<? extends String> entries) {
			for (String s : entries) {
				String v = s.trim();
				// Entries are not validated here. Part.add drops unreadable ids and tags, but mod
				// names go in as written.
				if (v.startsWith("!")) out.add(v.substring(1).trim());
				else in.add(v);
			}
		}

		/** No matching entries parsed: the list matches nothing. */
		public boolean isEmpty() { return in.isEmpty(); }

		/** The stack is on the list and not excepted from it. */
		public boolean matches(ItemStack stack) { return in.matches(stack) && !out.matches(stack); }

		/** The stack is on the list but carved out of it by an exception. */
		public boolean excepted(ItemStack stack) { return in.matches(stack) && out.matches(stack); }

		/** One side of the list: its item ids, mods and tags. */
		private static final class Part {
			private final List<ResourceLocation> ids = new ArrayList<>();
			private final List<String> mods = new ArrayList<>();
			private final List<TagKey<Item>> tags = new ArrayList<>();

			void add(String v) {
				if (v.startsWith("#")) {
					var id = ResourceLocation.tryParse(v.substring(1));
					if (id != null) tags.add(TagKey.create(Registries.ITEM, id));
				} else if (v.startsWith("@") || !v.contains(":")) {
					mods.add(v.startsWith("@") ? v.substring(1) : v);
				} else {
					var id = ResourceLocation.tryParse(v);
					if (id != null) ids.add(id);
				}
			}

			boolean isEmpty() { return ids.isEmpty() && mods.isEmpty() && tags.isEmpty(); }

			boolean matches(ItemStack stack) {
				// An empty stack or an empty side never matches, so a list made only of exceptions
				// blocks nothing.
				if (stack.isEmpty() || isEmpty()) return false;
				var key = BuiltInRegistries.ITEM.getKey(stack.getItem());
				if (ids.contains(key) || mods.contains(key.getNamespace())) return true;
				for (TagKey<Item> tag : tags) if (stack.is(tag)) return true;
				return false;
			}
		}
	}

	/** The dome's list as last parsed, and the list it was parsed from. */
	private static List<? extends String> domeParsedFrom;
	/**
	 * domeParsedFrom starts null, so the first non-empty list read is always parsed.
	 */
	private static Matcher dome = new Matcher(List.of());

	/** Whether the dome's list blocks the stack. The list is read from the config each
	 *  time, so an edited list takes hold without a restart; it is parsed only on change. */
	public static boolean domeBlocked(ItemStack stack) {
		if (stack.isEmpty() || !SPEC.isLoaded()) return false;
		List<? extends String> current = DOME_BLOCKED_ITEMS.get();
		// An empty list blocks nothing and is not parsed. The previous matcher is kept but not
		// consulted.
		if (current.isEmpty()) return false;
		// The lists are compared by identity. A new Matcher is built whenever the config returns a
		// different list object, even one with equal entries.
		if (current != domeParsedFrom) {
			dome = new Matcher(current);
			domeParsedFrom = current;
		}
		return dome.matches(stack);
	}
}

/*
 * Moves copied block entities and entities by a fixed x/z offset and rewrites what they point at:
 * positions, known position fields, overworld lodestone targets and coordinate-like text are
 * shifted. Command blocks and command minecarts keep only tp, teleport and playsound. blockEntity
 * and entity are the entry points; each shifts its own fields, then walk recurses through the rest
 * of the tag tree. During the walk every string goes through text, and, when removeCompasses is
 * set, items carrying a lodestone tracker are dropped.
 */
package fun.zalvelio.continents.mc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/** Relocates selected NBT references and permits only context-free commands from a shifted copy. */
final class MapRewrite {
    /**
     * command replaces any other verb with an empty string; the verb is lowercased and a leading
     * "minecraft:" is stripped before the lookup.
     */
    static final Set<String> KEPT_COMMANDS = Set.of("tp", "teleport", "playsound");
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");
    /**
     * x and z take up to five digits and y up to three, separated by spaces with optional commas;
     * the lookarounds reject numbers glued to word characters, dots, ~, ^ or a minus, so decimals
     * and relative positions never match.
     */
    private static final Pattern TRIPLE = Pattern.compile(
            "(?<![\\w.~^-])(-?\\d{1,5})(,?\\s+)(-?\\d{1,3})(,?\\s+)(-?\\d{1,5})(?![\\w.])");
    private final int dx;
    private final int dz;
    /**
     * Inclusive bounds checked by text; a triple is moved only when its x and z fall inside them.
     */
    private final int textMinX;
    private final int textMaxX;
    private final int textMinZ;
    private final int textMaxZ;
    private final boolean removeCompasses;

    MapRewrite(int dx, int dz, int textMinX, int textMaxX, int textMinZ, int textMaxZ, boolean removeCompasses) {
        this.removeCompasses = removeCompasses;
        this.dx = dx;
        this.dz = dz;
        this.textMinX = textMinX; this.textMaxX = textMaxX;
        this.textMinZ = textMinZ; this.textMaxZ = textMaxZ;
    }

    /**
     * A command block's Command is rewritten and it is not walked, so that string never also
     * passes through text.
     */
    void blockEntity(CompoundTag tag) {
        tag.putInt("x", tag.getInt("x") + dx);
        tag.putInt("z", tag.getInt("z") + dz);
        if (tag.getString("id").endsWith("command_block")) {
            tag.putString("Command", command(tag.getString("Command")));
            tag.remove("LastOutput");
        } else walk(tag);
    }

    /**
     * Only x and z of Pos move; y keeps its value.
     */
    void entity(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", Tag.TAG_DOUBLE);
        if (pos.size() == 3) {
            pos.set(0, DoubleTag.valueOf(pos.getDouble(0) + dx));
            pos.set(2, DoubleTag.valueOf(pos.getDouble(2) + dz));
        }
        shift(tag, "TileX", "TileZ");
        shift(tag, "HomePosX", "HomePosZ");
        shift(tag, "TreasurePosX", "TreasurePosZ");
        for (String key : new String[] { "hive_pos", "flower_pos", "block_pos", "leash", "BoundPos" })
            if (tag.get(key) instanceof IntArrayTag arr && arr.size() == 3) {
                int[] p = arr.getAsIntArray(); tag.putIntArray(key, new int[] { p[0] + dx, p[1], p[2] + dz });
            }
        tag.remove("Brain");
        if (tag.getString("id").endsWith("command_block_minecart"))
            tag.putString("Command", command(tag.getString("Command")));
        // Riders are shifted by the recursive call, then detached while walk runs so their strings
        // are not processed twice, and put back afterwards.
        ListTag riders = tag.getList("Passengers", Tag.TAG_COMPOUND);
        for (int i = 0; i < riders.size(); i++) entity(riders.getCompound(i));
        if (!riders.isEmpty()) tag.remove("Passengers");
        walk(tag);
        if (!riders.isEmpty()) tag.put("Passengers", riders);
    }

    /** Shifts the first coordinate triple of an allowlisted command, or returns an empty no-op. */
    String command(String command) {
        String body = command.strip();
        String slash = body.startsWith("/") ? "/" : "";
        body = body.substring(slash.length());
        String[] parts = body.split(" ", -1);
        String verb = parts[0].toLowerCase(Locale.ROOT);
        if (verb.startsWith("minecraft:")) verb = verb.substring("minecraft:".length());
        if (!KEPT_COMMANDS.contains(verb)) return "";
        // Only the first run of three plain numbers is moved (for playsound only its position,
        // the fourth argument), and y is untouched. ~ and ^ tokens
        // do not match, so relative positions stay. With dx 100 and dz 0, "tp @s 10 64 -5" becomes
        // "tp @s 110 64 -5".
        for (int i = 1; i + 2 < parts.length; i++) if ((!verb.equals("playsound") || i == 4) && NUMBER.matcher(parts[i]).matches()
                && NUMBER.matcher(parts[i + 1]).matches() && NUMBER.matcher(parts[i + 2]).matches()) {
            parts[i] = plus(parts[i], dx);
            parts[i + 2] = plus(parts[i + 2], dz);
            break;
        }
        return slash + String.join(" ", parts);
    }

    /** Shifts only text whose triple is worldwide coordinates inside the copied bounds. */
    String text(String text) {
        // With bounds covering 0..1000 on both axes and dx 100, dz 0, "home 10, 64, 20" becomes
        // "home 110, 64, 20" with its separators kept; a y outside -64..320 leaves the triple as
        // is.
        Matcher m = TRIPLE.matcher(text);
        StringBuilder out = null;
        int last = 0;
        while (m.find()) {
            int x = Integer.parseInt(m.group(1)), y = Integer.parseInt(m.group(3)), z = Integer.parseInt(m.group(5));
            if (x < textMinX || x > textMaxX || z < textMinZ || z > textMaxZ || y < -64 || y > 320) continue;
            // Built lazily, so text without a matching triple is returned as the same string.
            if (out == null) out = new StringBuilder(text.length() + 8);
            out.append(text, last, m.start()).append(x + dx).append(m.group(2))
               .append(y).append(m.group(4)).append(z + dz);
            last = m.end();
        }
        return out == null ? text : out.append(text, last, text.length()).toString();
    }

    private void walk(Tag tag) {
        if (tag instanceof CompoundTag c) for (String key : new ArrayList<>(c.getAllKeys())) {
            Tag v = c.get(key);
            if (removeCompasses && lodestoneItem(v)) c.remove(key);
            else if (key.equals("minecraft:lodestone_tracker") && v instanceof CompoundTag tracker) lodestone(tracker);
            else if (v instanceof StringTag s) { String moved = text(s.getAsString()); if (!moved.equals(s.getAsString())) c.putString(key, moved); }
            else walk(v);
        } else if (tag instanceof ListTag list) {
            // Removed back to front so the indices still to be checked do not shift.
            if (removeCompasses) for (int i = list.size() - 1; i >= 0; i--) if (lodestoneItem(list.get(i))) list.remove(i);
            for (int i = 0; i < list.size(); i++) {
                Tag v = list.get(i); if (v instanceof StringTag s) { String moved = text(s.getAsString()); if (!moved.equals(s.getAsString())) list.set(i, StringTag.valueOf(moved)); } else walk(v);
            }
        }
    }

    private static boolean lodestoneItem(Tag tag) {
        // getCompound yields an empty tag when components is absent, so items without it never
        // match.
        return tag instanceof CompoundTag item && (item.contains("id", Tag.TAG_STRING)
                && item.getCompound("components").contains("minecraft:lodestone_tracker"));
    }

    private void lodestone(CompoundTag tracker) {
        CompoundTag target = tracker.getCompound("target");
        int[] p = target.getIntArray("pos");
        // Targets in other dimensions, or without a three-element pos, are left unchanged.
        if (p.length == 3 && "minecraft:overworld".equals(target.getString("dimension")))
            target.putIntArray("pos", new int[] { p[0] + dx, p[1], p[2] + dz });
    }

    private void shift(CompoundTag tag, String xKey, String zKey) {
        // Both keys must be numeric; the pair is stored back as ints whatever numeric type it had.
        if (tag.contains(xKey, Tag.TAG_ANY_NUMERIC) && tag.contains(zKey, Tag.TAG_ANY_NUMERIC)) {
            tag.putInt(xKey, tag.getInt(xKey) + dx); tag.putInt(zKey, tag.getInt(zKey) + dz);
        }
    }

    private static String plus(String number, int d) {
        if (number.indexOf('.') < 0) return Long.toString(Long.parseLong(number) + d);
        // Decimal text goes through BigDecimal, so "10.5" plus 100 gives "110.5" without
        // floating-point rounding.
        return new BigDecimal(number).add(BigDecimal.valueOf(d)).toPlainString();
    }
}

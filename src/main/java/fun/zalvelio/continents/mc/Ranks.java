/*
 * Holds the built-in rank groups and turns their &-coded prefixes into chat components. parse
 * walks the text once, buffering plain characters into a run and flushing that run with the
 * current style whenever a valid formatting code appears.
 */
package fun.zalvelio.continents.mc;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/** The default rank groups with their prefixes and weights. */
public final class Ranks {
    public static final String PIONEER = "pioneer";

    public record Rank(String group, String prefix, int weight) {}

    /**
     * Listed in ascending weight. defaultPrefix returns the prefix of the first group whose name
     * matches exactly.
     */
    public static final List<Rank> ALL = List.of(
            new Rank("default", "&f[&aИгрок&f]", 10),
            new Rank("sponsor", "&f[&5Спонсор&f]", 30),
            new Rank(PIONEER, "&f[&b✦ Мироходец&f]", 50),
            new Rank("moderator", "&f[&6Модератор&f]", 80),
            new Rank("admin", "&f[&cАдминистрация&f]", 100));

    private Ranks() {
    }

    /** The default prefix for a group, or null when it is not a known rank. */
    @Nullable
    public static String defaultPrefix(String group) {
        // This is a case-sensitive linear search; an unknown or differently cased group gives
        // null.
        return ALL.stream().filter(r -> r.group().equals(group)).map(Rank::prefix).findFirst().orElse(null);
    }

    /**
     * Parses text with legacy formatting codes (after either the section sign or `&`) into a styled component.
     */
    public static MutableComponent parse(String text) {
        MutableComponent out = Component.empty();
        Style style = Style.EMPTY;
        StringBuilder run = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A code needs a following character, and the letter is lowercased first. A trailing &
            // or an unknown letter such as &z gets no ChatFormatting and stays as literal text.
            ChatFormatting code = (c == '&' || c == '§') && i + 1 < text.length()
                    ? ChatFormatting.getByCode(Character.toLowerCase(text.charAt(i + 1))) : null;
            if (code == null) {
                run.append(c);
                continue;
            }
            if (!run.isEmpty()) {
                out.append(Component.literal(run.toString()).setStyle(style));
                run.setLength(0);
            }
            // A colour starts a fresh style, dropping bold and other formats, while a format code
            // stacks on the current style. For example, "&lA&cB" gives a bold A and a plain red B.
            style = code == ChatFormatting.RESET ? Style.EMPTY
                    : code.isColor() ? Style.EMPTY.withColor(code) : style.applyFormat(code);
            // Skips the code letter so it is not added to the next run.
            i++;
        }
        // Flushes the text after the last code; an empty input yields an empty component.
        if (!run.isEmpty()) out.append(Component.literal(run.toString()).setStyle(style));
        return out;
    }
}

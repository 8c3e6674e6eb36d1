// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.locale;

import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/** The translations in use; the default one here has none and answers keys with the fallback. */
public abstract class Language {
    private static Language instance = new Language() {};

    public static Language getInstance() { return instance; }
    public static void inject(Language language) { instance = language; }

    public String getOrDefault(String key, String fallback) { return fallback; }
    public boolean has(String key) { return false; }
    public boolean isDefaultRightToLeft() { return false; }
    public FormattedCharSequence getVisualOrder(FormattedText text) { return FormattedCharSequence.EMPTY; }
    public Component getComponent(String key) { return null; }
    public Map<String, String> getLanguageData() { return Map.of(); }
}

/*
 * Holds the client's copy of the server's text overrides and shows them through Minecraft's
 * Language by injecting an Overlay that wraps the real language. accept replaces the map and
 * revision from a sync payload and installs the overlay. It then opens the editor or tells an
 * already open editor that the server answered. A client tick reinstalls the overlay if the
 * language was replaced, and logout clears the overrides and restores the base language. base()
 * unwraps any overlays, so a new overlay always wraps the plain language rather than a previous
 * overlay.
 */
package fun.zalvelio.cores.client;

import fun.zalvelio.cores.heart.HeartTextCatalog;
import fun.zalvelio.cores.network.HeartTextSyncPayload;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Клиентская копия набора надписей и оверлей языка поверх текущего. */
@EventBusSubscriber(modid = "trcores", value = Dist.CLIENT)
public final class HeartTextClient {
    /**
     * Empty means no overlay is installed; the map is replaced whole, never edited in place.
     */
    private static Map<String, String> values = Map.of();
    private static int revision;

    private HeartTextClient() {
    }

    private static Language base() {
        Language language = Language.getInstance();
        // Unwraps overlays, possibly nested, down to the underlying language.
        while (language instanceof Overlay overlay) {
            language = overlay.base;
        }
        return language;
    }

    static String original(String key) {
        Language base = base();
        // Lookup order is base language, then catalog default, then the key itself; server
        // overrides are skipped because base() excludes the overlay.
        return base.getOrDefault(key, HeartTextCatalog.DEFAULTS.getOrDefault(key, key));
    }

    /** Значение из копии сервера, иначе из языка. */
    static String text(String key) {
        return values.getOrDefault(key, original(key));
    }

    static int revision() {
        return revision;
    }

    public static void accept(HeartTextSyncPayload payload) {
        // Map.copyOf snapshots the payload as an immutable map and throws on null keys or values.
        values = Map.copyOf(payload.values());
        revision = payload.revision();
        install();
        Minecraft mc = Minecraft.getInstance();
        // An open request replaces the current screen; otherwise a sync that arrives while the
        // editor is showing counts as the server's reply to its pending edit.
        if (payload.open()) {
            mc.setScreen(new HeartTextEditor());
        } else if (mc.screen instanceof HeartTextEditor editor) {
            editor.confirmed();
        }
    }

    private static void install() {
        Language base = base();
        // With no overrides the bare base is injected, which also removes an earlier overlay.
        Language.inject(values.isEmpty() ? base : new Overlay(base, values));
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        // Если язык был заменён (например, перезагрузкой ресурсов), ставим оверлей заново.
        if (!values.isEmpty() && !(Language.getInstance() instanceof Overlay)) {
            install();
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        Language base = base();
        values = Map.of();
        revision = 0;
        Language.inject(base);
    }

    private static final class Overlay extends Language {
        final Language base;
        final Map<String, String> overrides;
        final Map<String, String> all;

        Overlay(Language base, Map<String, String> overrides) {
            this.base = base;
            this.overrides = overrides;
            // The merged table is built once: base data with overrides on top. getLanguageData
            // therefore reflects the base only as it was at construction.
            Map<String, String> merged = new HashMap<>(base.getLanguageData());
            merged.putAll(overrides);
            this.all = Map.copyOf(merged);
        }

        @Override
        public String getOrDefault(String key, String fallback) {
            // Overrides win, then the base language, then the caller's fallback.
            return overrides.getOrDefault(key, base.getOrDefault(key, fallback));
        }

        @Override
        public Component getComponent(String key) {
            // Компонент базового языка отдал бы старый текст мимо оверлея.
            return overrides.containsKey(key) ? null : base.getComponent(key);
        }

        @Override
        public Map<String, String> getLanguageData() {
            return all;
        }

        @Override
        public boolean has(String key) {
            return overrides.containsKey(key) || base.has(key);
        }

        @Override
        public boolean isDefaultRightToLeft() {
            return base.isDefaultRightToLeft();
        }

        @Override
        public FormattedCharSequence getVisualOrder(FormattedText text) {
            return base.getVisualOrder(text);
        }
    }
}

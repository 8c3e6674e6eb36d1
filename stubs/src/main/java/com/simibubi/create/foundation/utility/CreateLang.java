// Stand-in for Create: only what this project calls; no game logic.
package com.simibubi.create.foundation.utility;

import java.util.List;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Builds texts from Create's language keys ("create." + key). */
public final class CreateLang {
    private CreateLang() {}

    public static MutableComponent translateDirect(String key, Object... args) { return Component.translatable("create." + key, args); }

    public static Builder translate(String key, Object... args) { return new Builder().translate(key, args); }

    public static Builder number(double d) { return new Builder().text(java.text.NumberFormat.getInstance(java.util.Locale.ROOT).format(d)); }

    public static class Builder {
        private MutableComponent component;

        private Builder add(MutableComponent c) {
            if (component == null) component = c;
            else component.append(c);
            return this;
        }

        public Builder text(String s) { return add(Component.literal(s)); }
        public Builder translate(String key, Object... args) { return add(translateDirect(key, args)); }
        public Builder space() { return text(" "); }
        public Builder add(Component c) { return add(Component.empty().append(c)); }
        /**
         * On a builder with no component yet, this throws NullPointerException, whereas Create's
         * builder first asserts a component and throws IllegalStateException.
         */
        public Builder style(ChatFormatting f) { component.withStyle(f); return this; }
        public MutableComponent component() { return component; }
        public void addTo(List<? super MutableComponent> tooltip) { tooltip.add(component); }
    }
}

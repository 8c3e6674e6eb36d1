// Stand-in for NeoForge: only what this project calls; no game logic.
package net.neoforged.neoforge.attachment;

import com.mojang.serialization.Codec;
import java.util.function.Supplier;

/** Data attached to a holder (player, level...), made by its factory on first access. */
public final class AttachmentType<T> {
    private final Supplier<T> factory;
    private final Codec<T> codec;
    private final boolean copyOnDeath;

    private AttachmentType(Builder<T> b) {
        this.factory = b.factory;
        this.codec = b.codec;
        this.copyOnDeath = b.copyOnDeath;
    }

    public T create() { return factory.get(); }

    public static <T> Builder<T> builder(Supplier<T> factory) { return new Builder<>(factory); }

    public static final class Builder<T> {
        private final Supplier<T> factory;
        private Codec<T> codec;
        private boolean copyOnDeath;

        private Builder(Supplier<T> factory) { this.factory = factory; }

        public Builder<T> serialize(Codec<T> codec) { this.codec = codec; return this; }
        public Builder<T> copyOnDeath() { copyOnDeath = true; return this; }
        public AttachmentType<T> build() { return new AttachmentType<>(this); }
    }
}

// Stand-in for Minecraft (DataFixerUpper): only what this project calls; no game logic.
package com.mojang.serialization;

import java.util.function.Supplier;
import java.util.Optional;

public final class DataResult<R> {
    private final R value;
    private final Supplier<String> error;
    private DataResult(R value, Supplier<String> error) { this.value = value; this.error = error; }
    public static <R> DataResult<R> success(R value) { return new DataResult<>(value, null); }
    public static <R> DataResult<R> error(Supplier<String> message) { return new DataResult<>(null, message); }
    public Optional<R> result() { return Optional.ofNullable(value); }
    /**
     * Errors here hold no partial value, so this yields empty after reporting.
     */
    public Optional<R> resultOrPartial(java.util.function.Consumer<String> onError) { if (error != null) onError.accept(error.get()); return result(); }
}

// Stand-in for Minecraft (DataFixerUpper): only what this project calls; no game logic.
package com.mojang.serialization;

import java.util.List;
import java.util.function.Function;
import java.util.Map;
import java.util.Optional;

/** A named serializer of values; here it only carries its type through the registrations. */
public interface Codec<A> {
    /**
     * No codec here encodes or decodes anything.
     */
    Codec<Integer> INT = new Codec<>() {};
    Codec<Float> FLOAT = new Codec<>() {};
    Codec<Double> DOUBLE = new Codec<>() {};
    Codec<Boolean> BOOL = new Codec<>() {};
    Codec<String> STRING = new Codec<>() {};

    default Codec<List<A>> listOf() {
        return new Codec<>() {};
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return new Codec<>() {};
    }

    default MapCodec<A> fieldOf(String name) {
        return new MapCodec<>();
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return new MapCodec<>();
    }
    static <A> Codec<A> unit(A value) { return new Codec<>() {}; }
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keys, Codec<V> values) { return new Codec<>() {}; }
    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) { return new Codec<>() {}; }
    /**
     * Always an error here, where DataFixerUpper's codecs decode the input through the ops.
     */
    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) { return DataResult.error(() -> "no data codecs without the game"); }
    default MapCodec<Optional<A>> optionalFieldOf(String name) { return new MapCodec<>(); }
}

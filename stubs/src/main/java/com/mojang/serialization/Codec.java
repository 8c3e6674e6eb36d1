// Stand-in for Minecraft (DataFixerUpper): only what this project calls; no game logic.
package com.mojang.serialization;

import java.util.List;
import java.util.function.Function;

/** A named serializer of values; here it only carries its type through the registrations. */
public interface Codec<A> {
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
}

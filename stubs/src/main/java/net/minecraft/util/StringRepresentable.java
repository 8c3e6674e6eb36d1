// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();

    /** A codec of the enum by its serialized names. */
    static <E extends Enum<E> & StringRepresentable> com.mojang.serialization.Codec<E> fromEnum(java.util.function.Supplier<E[]> values) {
        // The values supplier is never called, and this codec maps nothing by name.
        return new com.mojang.serialization.Codec<>() {};
    }
}

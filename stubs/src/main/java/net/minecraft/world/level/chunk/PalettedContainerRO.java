// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.chunk;

public interface PalettedContainerRO<T> {
    /**
     * Never calls the consumer here, unlike Minecraft, which passes it each stored value.
     */
    default void getAll(java.util.function.Consumer<T> consumer) {}
}

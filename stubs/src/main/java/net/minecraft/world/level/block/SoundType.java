// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.block;

/** The sounds of a block. */
public record SoundType(String name) {
    public static final SoundType METAL = new SoundType("metal");
    public static final SoundType GLASS = new SoundType("glass");
}

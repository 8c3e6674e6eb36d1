// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.entity.ai.attributes;

/** A numeric property of a living entity. */
public class Attribute {
    private final double defaultValue;

    public Attribute(double defaultValue) { this.defaultValue = defaultValue; }

    public double getDefaultValue() { return defaultValue; }
}

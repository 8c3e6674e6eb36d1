// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

/** An attribute's base value on one entity. */
public class AttributeInstance {
    private double baseValue;

    public AttributeInstance(Holder<Attribute> attribute) { this.baseValue = attribute.value().getDefaultValue(); }

    public double getBaseValue() { return baseValue; }
    public void setBaseValue(double value) { baseValue = value; }
    public double getValue() { return baseValue; }
}

// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

/** An attribute's base value on one entity. */
public class AttributeInstance {
    private double baseValue;

    public AttributeInstance(Holder<Attribute> attribute) { this.baseValue = attribute.value().getDefaultValue(); }

    public void setBaseValue(double value) { baseValue = value; }
    /**
     * Modifiers are stored but never applied, so the value is always the base.
     */
    public double getValue() { return baseValue; }
    private final java.util.Map<ResourceLocation, AttributeModifier> modifiers = new java.util.HashMap<>();
    public boolean hasModifier(ResourceLocation id) { return modifiers.containsKey(id); }
    public void addPermanentModifier(AttributeModifier modifier) { modifiers.put(modifier.id(), modifier); }
}

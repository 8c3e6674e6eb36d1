// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.item;

import net.minecraft.core.Holder;

public class ArmorItem extends Item {
    private final Holder<ArmorMaterial> material;
    public ArmorItem(Holder<ArmorMaterial> material, Properties properties) { super(properties); this.material = material; }
    public Holder<ArmorMaterial> getMaterial() { return material; }
}

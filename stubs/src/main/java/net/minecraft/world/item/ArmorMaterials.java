// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.item;

import net.minecraft.core.Holder;

public final class ArmorMaterials {
    /**
     * These are unregistered direct holders here, unlike Minecraft's registered ones.
     */
    public static final Holder<ArmorMaterial> IRON = Holder.direct(new ArmorMaterial());
    public static final Holder<ArmorMaterial> DIAMOND = Holder.direct(new ArmorMaterial());
    public static final Holder<ArmorMaterial> NETHERITE = Holder.direct(new ArmorMaterial());
}

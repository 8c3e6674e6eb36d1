// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Holder;

public final class Potions {
    public static final Holder<Potion> WATER = Holder.direct(new Potion());
    public static final Holder<Potion> AWKWARD = Holder.direct(new Potion());
}

// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public final class Attributes {
    public static final Holder<Attribute> MAX_HEALTH = Holder.direct(new Attribute(20));

    private Attributes() {}
    public static final Holder<Attribute> ATTACK_DAMAGE = Holder.direct(new Attribute(2));
}

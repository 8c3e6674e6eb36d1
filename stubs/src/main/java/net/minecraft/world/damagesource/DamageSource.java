// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;

/** Who or what dealt damage, and of which type. */
public class DamageSource {
    private final Entity causing;

    public DamageSource(Holder<DamageType> type) { this(type, null); }

    /**
     * The type is not kept, so is() below cannot match it.
     */
    public DamageSource(Holder<DamageType> type, Entity entity) { this.causing = entity; }

    public Entity getEntity() { return causing; }

    /**
     * Always false here, even for the key this source was made from.
     */
    public boolean is(ResourceKey<DamageType> key) { return false; }
}

// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;

/** Damage sources of a level. */
public class DamageSources {
    public DamageSource source(ResourceKey<DamageType> type) { return new DamageSource(Holder.direct(new DamageType(type.location().getPath(), 0))); }

    public DamageSource freeze() { return source(DamageTypes.FREEZE); }
    public DamageSource dryOut() { return source(DamageTypes.DRY_OUT); }
    public DamageSource generic() { return source(DamageTypes.GENERIC); }
    public DamageSource lava() { return source(DamageTypes.LAVA); }
    public DamageSource lightningBolt() { return source(DamageTypes.LIGHTNING_BOLT); }
    /**
     * Both entities are ignored, so getEntity() on the result is null here, unlike Minecraft.
     */
    public DamageSource explosion(net.minecraft.world.entity.Entity source, net.minecraft.world.entity.Entity attacker) { return source(DamageTypes.EXPLOSION); }
}

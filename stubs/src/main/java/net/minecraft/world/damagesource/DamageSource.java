// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.resources.ResourceKey;

/** Who or what dealt damage, and of which type. */
public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity causing, direct;

    public DamageSource(Holder<DamageType> type) { this(type, null, null); }
    public DamageSource(Holder<DamageType> type, Entity entity) { this(type, entity, entity); }

    public DamageSource(Holder<DamageType> type, Entity direct, Entity causing) {
        this.type = type;
        this.direct = direct;
        this.causing = causing;
    }

    public Holder<DamageType> typeHolder() { return type; }
    public Entity getEntity() { return causing; }
    public Entity getDirectEntity() { return direct; }

    public boolean is(ResourceKey<DamageType> key) { return false; }
}

// Stand-in for NeoForge: only what this project calls; no game logic.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;

public class FinalizeSpawnEvent extends LivingEvent {
    public FinalizeSpawnEvent(Mob mob) { super(mob); }
    /**
     * Always NATURAL here, while NeoForge passes the actual spawn type.
     */
    private MobSpawnType spawnType = MobSpawnType.NATURAL;
    @Override public Mob getEntity() { return (Mob) super.getEntity(); }
    public MobSpawnType getSpawnType() { return spawnType; }
    public double getX() { return getEntity().getX(); }
    public double getZ() { return getEntity().getZ(); }
}

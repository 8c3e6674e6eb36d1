// Stand-in for NeoForge: only what this project calls; no game logic.
package net.neoforged.neoforge.event.entity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ThrownEnderpearl;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.ICancellableEvent;

public class EntityTeleportEvent extends EntityEvent implements ICancellableEvent {
    private final double targetX, targetY, targetZ;
    public EntityTeleportEvent(Entity entity, double targetX, double targetY, double targetZ) { super(entity); this.targetX = targetX; this.targetY = targetY; this.targetZ = targetZ; }
    public double getTargetX() { return targetX; }
    public double getTargetZ() { return targetZ; }
    public static class EnderPearl extends EntityTeleportEvent {
        private final ThrownEnderpearl pearl;
        /**
         * Ignores attackDamage and hitResult, which NeoForge keeps for getAttackDamage and
         * getHitResult.
         */
        public EnderPearl(ServerPlayer entity, double targetX, double targetY, double targetZ, ThrownEnderpearl pearl, float attackDamage, HitResult hitResult) { super(entity, targetX, targetY, targetZ); this.pearl = pearl; }
    }
}

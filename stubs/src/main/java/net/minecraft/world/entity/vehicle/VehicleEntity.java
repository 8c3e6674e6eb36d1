// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public abstract class VehicleEntity extends Entity {
    private float damage;
    protected VehicleEntity(Level level) { super(level); }
    public float getDamage() { return damage; }
    public void setDamage(float damage) { this.damage = damage; }
}

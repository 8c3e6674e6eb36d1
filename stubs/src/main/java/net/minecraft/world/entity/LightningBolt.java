// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    private float damage = 5;
    private boolean visualOnly;
    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) { super(level); }
    public void setDamage(float damage) { this.damage = damage; }
    public float getDamage() { return damage; }
    public void setVisualOnly(boolean visualOnly) { this.visualOnly = visualOnly; }
}

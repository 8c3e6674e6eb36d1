// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.level.Level;
import net.minecraft.world.entity.EntityType;

public class ThrownEnderpearl extends Projectile {
    public ThrownEnderpearl(Level level) { super(level); }
    public ThrownEnderpearl(EntityType<? extends ThrownEnderpearl> type, Level level) { super(level); }
}

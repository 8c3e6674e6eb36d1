// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.level.Level;

public class ThrownEnderpearl extends Projectile {
    public ThrownEnderpearl(Level level) { super(level); }
}

// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.entity.projectile.windcharge;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public abstract class AbstractWindCharge extends Projectile {
    protected AbstractWindCharge(Level level) { super(level); }
}

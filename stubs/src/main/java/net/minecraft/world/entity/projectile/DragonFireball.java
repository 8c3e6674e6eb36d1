// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class DragonFireball extends Projectile {
    /**
     * The movement is ignored here; Minecraft uses it.
     */
    public DragonFireball(Level level, LivingEntity owner, Vec3 movement) {
        super(level);
        setOwner(owner);
        moveTo(owner.getX(), owner.getY(), owner.getZ(), 0, 0);
    }
}

// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** Lit TNT. */
public class PrimedTnt extends Entity {
    private int fuse = 80;

    /**
     * The owner is ignored here, unlike Minecraft, which keeps it.
     */
    public PrimedTnt(Level level, double x, double y, double z, LivingEntity owner) {
        super(level);
        setPos(x, y, z);
    }

    public void setFuse(int ticks) { fuse = ticks; }
}

// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

/** An entity with AI. */
public abstract class Mob extends LivingEntity {
    /**
     * The type is ignored and no goals are registered.
     */
    protected Mob(EntityType<? extends Mob> type, Level level) { super(level); }

    private final PathNavigation navigation = new PathNavigation();
    private LivingEntity target;

    public PathNavigation getNavigation() { return navigation; }
    public LivingEntity getTarget() { return target; }
    public void setTarget(LivingEntity target) { this.target = target; }
}

// Stand-in for NeoForge: only what this project calls; no game logic.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;

public class EntityMobGriefingEvent extends EntityEvent {
    private boolean canGrief = true;

    public EntityMobGriefingEvent(Entity entity) { super(entity); }

    public void setCanGrief(boolean canGrief) { this.canGrief = canGrief; }
}

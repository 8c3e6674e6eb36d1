// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.entity.boss.enderdragon.phases;

import net.minecraft.world.phys.Vec3;

public class DragonChargePlayerPhase implements DragonPhaseInstance {
    private Vec3 target;

    public void setTarget(Vec3 target) { this.target = target; }

    @Override public EnderDragonPhase<DragonChargePlayerPhase> getPhase() { return EnderDragonPhase.CHARGING_PLAYER; }
}

// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.entity.boss.enderdragon.phases;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

/** Holds the dragon's current phase. */
public class EnderDragonPhaseManager {
    private DragonPhaseInstance current;

    public EnderDragonPhaseManager(EnderDragon dragon) {}

    public DragonPhaseInstance getCurrentPhase() { return current; }

    public void setPhase(EnderDragonPhase<?> phase) {
        current = phase == EnderDragonPhase.CHARGING_PLAYER ? new DragonChargePlayerPhase() : () -> phase;
    }

    @SuppressWarnings("unchecked")
    public <T extends DragonPhaseInstance> T getPhase(EnderDragonPhase<T> phase) {
        // Unlike Minecraft, asking for a phase other than the current one here also makes it the
        // current phase.
        if (current == null || current.getPhase() != phase) setPhase(phase);
        return (T) current;
    }
}

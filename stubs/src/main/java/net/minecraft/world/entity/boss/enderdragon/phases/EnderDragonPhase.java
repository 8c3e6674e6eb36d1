// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.entity.boss.enderdragon.phases;

/** The dragon's phases. */
public final class EnderDragonPhase<T extends DragonPhaseInstance> {
    public static final EnderDragonPhase<DragonPhaseInstance> HOLDING_PATTERN = new EnderDragonPhase<>(0);
    public static final EnderDragonPhase<DragonPhaseInstance> STRAFE_PLAYER = new EnderDragonPhase<>(1);
    /**
     * In this stub each constant keeps only its id and no phase name or class, unlike Minecraft.
     */
    public static final EnderDragonPhase<DragonChargePlayerPhase> CHARGING_PLAYER = new EnderDragonPhase<>(8);
    public static final EnderDragonPhase<DragonPhaseInstance> DYING = new EnderDragonPhase<>(9);
    public static final EnderDragonPhase<DragonPhaseInstance> HOVERING = new EnderDragonPhase<>(10);

    private final int id;

    private EnderDragonPhase(int id) { this.id = id; }

    public int getId() { return id; }
}

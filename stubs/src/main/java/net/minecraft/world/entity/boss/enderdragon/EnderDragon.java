// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhaseManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.entity.boss.EnderDragonPart;

public class EnderDragon extends Mob {
    private final EnderDragonPhaseManager phaseManager = new EnderDragonPhaseManager(this);

    public EnderDragon(EntityType<? extends EnderDragon> type, Level level) { super(type, level); }

    public EnderDragonPhaseManager getPhaseManager() { return phaseManager; }

    public final Entity head = new Part(this);
    public int dragonDeathTime;
    private BlockPos fightOrigin = BlockPos.ZERO;

    public BlockPos getFightOrigin() { return fightOrigin; }
    public Vec3 getHeadLookVector(float partialTicks) { return getLookAngle(); }

    /** One part of the dragon's body. */
    private static final class Part extends Entity {
        Part(EnderDragon dragon) { super(dragon.level()); }
    }
    public float flapTime;
    public float oFlapTime;
    public int posPointer;
    /**
     * Always empty here, and head is not an EnderDragonPart, unlike Minecraft's dragon, whose body
     * parts are listed here.
     */
    public EnderDragonPart[] getSubEntities() { return new EnderDragonPart[0]; }
    /** The position sample {@code back} steps ago, as {y rotation, y, unused}. */
    public double[] getLatencyPos(int back, float partialTick) { return new double[] {getYRot(), getY(), 0}; }
}

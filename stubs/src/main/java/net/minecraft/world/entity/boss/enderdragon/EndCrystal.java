// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class EndCrystal extends Entity {
    public EndCrystal(Level level, double x, double y, double z) {
        super(level);
        moveTo(x, y, z, 0, 0);
    }

    private BlockPos beamTarget;
    private boolean showBottom = true;

    public BlockPos getBeamTarget() { return beamTarget; }
    /**
     * Plain field here; Minecraft keeps it in synced entity data.
     */
    public void setBeamTarget(BlockPos target) { beamTarget = target; }
    public void setShowBottom(boolean show) { showBottom = show; }
}

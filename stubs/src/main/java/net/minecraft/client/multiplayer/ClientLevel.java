// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.LightLayer;

public class ClientLevel extends Level {
    @Override public boolean isClientSide() { return true; }
    /**
     * Lookups here give fixed values: empty fluid, no entity or player, light 15 and no sky
     * darkening.
     */
    public FluidState getFluidState(BlockPos pos) { return FluidState.EMPTY; }
    public float getSkyDarken(float partialTick) { return 0; }
    public Entity getEntity(int id) { return null; }
    public Player getPlayerByUUID(UUID id) { return null; }
    public int getBrightness(LightLayer layer, BlockPos pos) { return 15; }
    public void setRainLevel(float level) { rainLevel = level; }
    public void setThunderLevel(float level) { thunderLevel = level; }
    /**
     * partialTick is ignored; Minecraft blends the previous and current level.
     */
    public float getRainLevel(float partialTick) { return rainLevel; }
    public float getThunderLevel(float partialTick) { return thunderLevel; }
    public float getTimeOfDay(float partialTick) { return 0; }
    private float rainLevel;
    private float thunderLevel;
    public net.minecraft.world.phys.Vec3 getCloudColor(float partialTick) { return net.minecraft.world.phys.Vec3.ZERO; }
    public net.minecraft.world.phys.Vec3 getSkyColor(net.minecraft.world.phys.Vec3 pos, float partialTick) { return net.minecraft.world.phys.Vec3.ZERO; }
}

// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.entity.monster;

import java.util.UUID;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class EnderMan extends Mob {
    public EnderMan(EntityType<? extends EnderMan> type, Level level) { super(type, level); }

    public void setPersistentAngerTarget(UUID target) {}
    public void startPersistentAngerTimer() {}

    /**
     * Always succeeds here; Minecraft may find no spot and return false.
     */
    public boolean randomTeleport(double x, double y, double z, boolean particles) {
        teleportTo(x, y, z);
        return true;
    }
}

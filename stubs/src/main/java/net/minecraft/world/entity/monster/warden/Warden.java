// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.entity.monster.warden;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Warden extends Mob {
    public Warden(EntityType<? extends Warden> type, Level level) { super(type, level); }

    /**
     * Does nothing here; Minecraft gives nearby players the darkness effect.
     */
    public static void applyDarknessAround(ServerLevel level, Vec3 pos, Entity source, int radius) {}
}

// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.level.Level;

public class Boat extends VehicleEntity {
    public Boat(Level level, double x, double y, double z) { super(level); setPos(x, y, z); }
}

// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean flying;
    public boolean mayfly;
    public boolean instabuild;
    public boolean invulnerable;
}

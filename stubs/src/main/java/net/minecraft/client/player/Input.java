// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client.player;

/** The movement keys held this tick. */
public class Input {
    public float leftImpulse;
    public float forwardImpulse;
    public boolean up, down, left, right, jumping, shiftKeyDown;
}

// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

/** The view point; here it stays at the origin. */
public class Camera {
    /**
     * Always false; Minecraft's turns true after setup.
     */
    public boolean isInitialized() { return false; }
    public Vec3 getPosition() { return Vec3.ZERO; }
    public float getXRot() { return 0; }
    public float getYRot() { return 0; }
    public Quaternionf rotation() { return new Quaternionf(); }
}

// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;

/** A particle's position, motion, colour and age. */
public abstract class Particle {
    protected final ClientLevel level;
    protected final RandomSource random = RandomSource.create();
    protected double xo, yo, zo;
    protected double x, y, z;
    protected double xd, yd, zd;
    protected int age;
    protected int lifetime;
    protected float gravity;
    protected float friction = 0.98F;
    protected boolean hasPhysics = true;
    protected float rCol = 1, gCol = 1, bCol = 1, alpha = 1;
    protected float roll, oRoll;
    private boolean removed;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        setPos(x, y, z);
        xo = x;
        yo = y;
        zo = z;
    }

    /**
     * Does nothing here; Minecraft ages the particle, applies gravity and friction, moves it and
     * removes it once its lifetime is reached.
     */
    public void tick() {}

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void remove() { removed = true; }
    protected int getLightColor(float partialTick) { return 0; }
    public abstract ParticleRenderType getRenderType();
    public void setColor(float r, float g, float b) { rCol = r; gCol = g; bCol = b; }
}

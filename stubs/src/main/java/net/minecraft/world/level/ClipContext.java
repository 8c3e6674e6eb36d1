// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/** A ray between two points and what it stops at. */
public class ClipContext {
    private final Vec3 from, to;

    /**
     * The entity, block, fluid and context are all ignored here, unlike Minecraft.
     */
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) { this(from, to, block, fluid, CollisionContext.empty()); }

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, CollisionContext context) {
        this.from = from;
        this.to = to;
    }

    public Vec3 getTo() { return to; }

    public enum Block { COLLIDER, OUTLINE, VISUAL }
    public enum Fluid { NONE, SOURCE_ONLY, ANY }
}

// Stand-in for Sable: only what this project calls; no game logic.
package dev.ryanhcode.sable.sublevel.system;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.server.level.ServerLevel;

public class SubLevelPhysicsSystem {
    public ServerLevel getLevel() { return null; }

    /**
     * Null here, unlike Sable's handle for the ship.
     */
    public RigidBodyHandle getPhysicsHandle(ServerSubLevel subLevel) { return null; }
}

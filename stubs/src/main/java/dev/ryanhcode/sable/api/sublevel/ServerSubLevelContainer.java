// Stand-in for Sable: only what this project calls; no game logic.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import java.util.List;

public class ServerSubLevelContainer extends SubLevelContainer {
    /**
     * Always empty here, unlike Sable's list of ships.
     */
    public List<ServerSubLevel> getAllSubLevels() { return List.of(); }

    public SubLevelPhysicsSystem physicsSystem() { return new SubLevelPhysicsSystem(); }
}

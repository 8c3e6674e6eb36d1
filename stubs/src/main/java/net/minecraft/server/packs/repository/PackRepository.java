// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.server.packs.repository;

import java.util.Collection;
import java.util.List;

public class PackRepository {
    /**
     * Always empty here.
     */
    public Collection<String> getSelectedIds() { return List.of(); }
}

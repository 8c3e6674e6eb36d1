// Stand-in for NeoForge: only what this project calls; no game logic.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR;

    public Path get() { return Path.of("."); }
}

// Stand-in for NeoForge: only what this project calls; no game logic.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR, CONFIGDIR;
    public Path get() { return Path.of(this == GAMEDIR ? "." : "config"); }
}

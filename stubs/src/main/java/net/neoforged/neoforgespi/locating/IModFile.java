// Stand-in for NeoForge: only what this project calls; no game logic.
package net.neoforged.neoforgespi.locating;

import java.nio.file.Path;

/** A mod's file. */
public interface IModFile {
    Path findResource(String... path);
}

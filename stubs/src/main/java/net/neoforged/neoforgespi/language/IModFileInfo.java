// Stand-in for NeoForge: only what this project calls; no game logic.
package net.neoforged.neoforgespi.language;

import net.neoforged.neoforgespi.locating.IModFile;

/** What the loader knows of a mod's file. */
public interface IModFileInfo {
    IModFile getFile();
}

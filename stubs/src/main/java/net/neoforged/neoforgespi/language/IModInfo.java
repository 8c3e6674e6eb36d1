// Stand-in for NeoForge: only what this project calls; no game logic.
package net.neoforged.neoforgespi.language;

/** A mod's metadata. */
public interface IModInfo {
    String getDisplayName();
}

// Stand-in for NeoForge: only what this project calls; no game logic.
package net.neoforged.neoforge.common.util;

public enum TriState {
    TRUE, DEFAULT, FALSE;
}

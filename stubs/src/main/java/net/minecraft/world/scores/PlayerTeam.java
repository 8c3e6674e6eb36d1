// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class PlayerTeam {
    /**
     * Ignores the team's prefix, suffix and colour.
     */
    public static MutableComponent formatNameForTeam(PlayerTeam team, Component name) { return name.copy(); }
}

// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client.gui.screens.worldselection;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

/** What the new-world screen has chosen. */
public class WorldCreationUiState {
    public enum SelectedGameMode { CREATIVE }

    /** A world type offered in the list. */
    public record WorldTypeEntry(Holder<WorldPreset> preset) {
        public Component describePreset() { return Component.literal(""); }
    }

    private WorldTypeEntry worldType = new WorldTypeEntry(null);

    /**
     * These setters keep nothing here, unlike Minecraft's state.
     */
    public void setName(String name) {}
    public void setSeed(String seed) {}
    public void setGameMode(SelectedGameMode mode) {}
    public void setAllowCommands(boolean allow) {}
    /**
     * Both lists are always empty in this stub.
     */
    public List<WorldTypeEntry> getNormalPresetList() { return List.of(); }
    public List<WorldTypeEntry> getAltPresetList() { return List.of(); }
    public WorldTypeEntry getWorldType() { return worldType; }
    public void setWorldType(WorldTypeEntry type) { worldType = type; }
}

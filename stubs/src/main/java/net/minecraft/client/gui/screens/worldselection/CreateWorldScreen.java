// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The new-world screen. */
public class CreateWorldScreen extends Screen {
    private final WorldCreationUiState uiState = new WorldCreationUiState();

    private CreateWorldScreen() { super(Component.literal("")); }

    /**
     * The last screen is dropped here; Minecraft keeps it to return to on cancel.
     */
    public static void openFresh(Minecraft minecraft, Screen last) { minecraft.setScreen(new CreateWorldScreen()); }

    public WorldCreationUiState getUiState() { return uiState; }
}

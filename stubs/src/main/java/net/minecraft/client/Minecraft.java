// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client;

import java.io.File;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.pipeline.RenderTarget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;

/** The game client. No world is open here: level, player and the server stay null. */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;
    public final Options options = new Options();
    public final File gameDirectory = new File(".");
    private final Window window = new Window();
    private final RenderTarget mainRenderTarget = new RenderTarget();

    public static Minecraft getInstance() { return INSTANCE; }

    public IntegratedServer getSingleplayerServer() { return null; }
    public Window getWindow() { return window; }
    public RenderTarget getMainRenderTarget() { return mainRenderTarget; }
    public void setScreen(Screen screen) { this.screen = screen; }
    public void stop() {}
}

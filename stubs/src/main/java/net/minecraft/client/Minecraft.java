// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client;

import java.io.File;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.pipeline.RenderTarget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import java.util.function.Function;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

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
    /**
     * Does nothing here; Minecraft shuts the client down.
     */
    public void stop() {}

    public static final boolean ON_OSX = false;
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final Gui gui = new Gui();
    public ClientPacketListener getConnection() { return null; }
    /**
     * Null here; in game it is the viewed entity, usually the player.
     */
    public Entity getCameraEntity() { return null; }
    public boolean isPaused() { return false; }
    /**
     * Runs the task at once on the calling thread; Minecraft queues it for the client thread when
     * called from another thread.
     */
    public void execute(Runnable task) { task.run(); }
    /**
     * This and the getters below build a new object on every call, so nothing set on one survives;
     * Minecraft returns its single instances.
     */
    public SoundManager getSoundManager() { return new SoundManager(); }
    public MusicManager getMusicManager() { return new MusicManager(); }
    public ToastComponent getToasts() { return new ToastComponent(); }
    public DeltaTracker getTimer() { return new DeltaTracker(); }
    public RenderBuffers renderBuffers() { return new RenderBuffers(); }
    public TextureManager getTextureManager() { return new TextureManager(); }
    public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation atlas) { return id -> new TextureAtlasSprite(); }
    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() { return new BlockEntityRenderDispatcher(); }
    public BlockRenderDispatcher getBlockRenderer() { return new BlockRenderDispatcher(); }
    public BlockColors getBlockColors() { return new BlockColors(); }
    public EntityModelSet getEntityModels() { return new EntityModelSet(); }
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final net.minecraft.client.particle.ParticleEngine particleEngine = new net.minecraft.client.particle.ParticleEngine();
    private final net.minecraft.client.gui.components.DebugScreenOverlay debugOverlay = new net.minecraft.client.gui.components.DebugScreenOverlay();
    private final User user = new User(java.util.UUID.nameUUIDFromBytes(new byte[0]));
    public net.minecraft.server.packs.resources.ResourceManager getResourceManager() { return new net.minecraft.server.packs.resources.ResourceManager(); }
    public net.minecraft.client.multiplayer.ServerData getCurrentServer() { return null; }
    public User getUser() { return user; }
    public net.minecraft.client.gui.components.DebugScreenOverlay getDebugOverlay() { return debugOverlay; }
}

// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.Collection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.ServerRecipeBook;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.GameType;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    private GameType gameType = GameType.SURVIVAL;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    public ServerLevel serverLevel() { return (ServerLevel) level; }

    /**
     * Always reports true, even when the mode is unchanged, where Minecraft reports false.
     */
    public boolean setGameMode(GameType mode) { gameType = mode; return true; }

    public GameType gameMode() { return gameType; }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        this.level = level;
        moveTo(x, y, z, yRot, xRot);
    }

    public ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);
    public AbstractContainerMenu containerMenu = new InventoryMenu();
    private final PlayerAdvancements advancements = new PlayerAdvancements();
    private final ServerRecipeBook recipeBook = new ServerRecipeBook();

    @Override public boolean isCreative() { return gameType == GameType.CREATIVE; }
    @Override public boolean isSpectator() { return gameType == GameType.SPECTATOR; }
    /**
     * Any op passes every level up to 4, and a non-op fails even level 0, unlike Minecraft, which
     * compares against the op's stored permission level.
     */
    public boolean hasPermissions(int level) { return server.getPlayerList().isOp(getGameProfile()) && level <= 4; }
    public PlayerAdvancements getAdvancements() { return advancements; }
    public ServerRecipeBook getRecipeBook() { return recipeBook; }
    /**
     * Both recipe methods count every recipe given, without touching the recipe book, where
     * Minecraft counts only recipes actually learned or forgotten.
     */
    public int awardRecipes(Collection<RecipeHolder<?>> recipes) { return recipes.size(); }
    public int resetRecipes(Collection<RecipeHolder<?>> recipes) { return recipes.size(); }
    /**
     * Plays nothing, unlike Minecraft, which sends the sound to the client.
     */
    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {}
    @Override public void displayClientMessage(Component message, boolean actionBar) {}

    public void igniteForSeconds(float seconds) {}
    public void setTicksFrozen(int ticks) {}
    /**
     * The client information is ignored.
     */
    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation information) { this(server, level, profile); }
    public Component getTabListDisplayName() { return null; }
    public void refreshTabListName() {}
    public long getLastActionTime() { return 0; }
    public void resetLastActionTime() {}
    public void doTick() {}
    public PlayerTeam getTeam() { return null; }
    public boolean hasDisconnected() { return false; }
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    /**
     * The relative flags are ignored, so the coordinates are always taken as absolute.
     */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, java.util.Set<net.minecraft.world.entity.RelativeMovement> relative, float yRot, float xRot) {
        teleportTo(level, x, y, z, yRot, xRot);
        return true;
    }
    /**
     * Only swaps back to the inventory menu, without the close packet Minecraft sends.
     */
    public void closeContainer() { containerMenu = inventoryMenu; }
}

// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import java.nio.file.Path;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.players.GameProfileCache;

/** The game server: here its player list and a task queue that runs at once. */
public abstract class MinecraftServer {
    private final PlayerList playerList = new PlayerList();

    public PlayerList getPlayerList() { return playerList; }

    /**
     * Runs the task at once on the calling thread; Minecraft queues it unless called on the server
     * thread.
     */
    public void execute(Runnable task) { task.run(); }

    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final RecipeManager recipes = new RecipeManager();

    /**
     * The levels map is never filled here, so this and overworld give null and getAllLevels is
     * empty.
     */
    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public ServerAdvancementManager getAdvancements() { return advancements; }
    public RecipeManager getRecipeManager() { return recipes; }
    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }
    public boolean isSameThread() { return true; }
    private final Commands commands = new Commands();
    public int getTickCount() { return 0; }
    public GameProfileCache getProfileCache() { return null; }
    public void halt(boolean wait) {}
    public Commands getCommands() { return commands; }
    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(this, overworld(), null, net.minecraft.world.phys.Vec3.ZERO, 4); }
    public Path getServerDirectory() { return Path.of("."); }
    public Path getWorldPath(net.minecraft.world.level.storage.LevelResource resource) { return Path.of(".").resolve(resource.id()); }
    public net.minecraft.server.packs.repository.PackRepository getPackRepository() { return new net.minecraft.server.packs.repository.PackRepository(); }
}

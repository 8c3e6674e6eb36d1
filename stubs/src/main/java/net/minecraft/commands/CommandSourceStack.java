// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Who runs a command: an entity or the server, where, and with which permission level. */
public class CommandSourceStack implements SharedSuggestionProvider {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Entity entity;
    private final Vec3 position;
    private final int permission;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Entity entity, Vec3 position, int permission) {
        this.server = server;
        this.level = level;
        this.entity = entity;
        this.position = position;
        this.permission = permission;
    }

    public MinecraftServer getServer() { return server; }
    public ServerLevel getLevel() { return level; }
    public Entity getEntity() { return entity; }
    public Vec3 getPosition() { return position; }
    public boolean hasPermission(int level) { return permission >= level; }

    public ServerPlayer getPlayer() { return entity instanceof ServerPlayer p ? p : null; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    /**
     * Sends nothing; Minecraft shows the message to the source and, when broadcast is set, to
     * operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcast) {}

    /**
     * Sends nothing; Minecraft shows the message in red to the source.
     */
    public void sendFailure(Component message) {}
}

// Stand-in for NeoForge: only what this project calls; no game logic.
package net.neoforged.neoforge.event.level;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.Event;

public abstract class ChunkWatchEvent extends Event {
    private final ServerPlayer player;
    private final ChunkPos pos;
    private final ServerLevel level;
    protected ChunkWatchEvent(ServerPlayer player, ChunkPos pos, ServerLevel level) { this.player = player; this.pos = pos; this.level = level; }
    public ServerPlayer getPlayer() { return player; }
    public ChunkPos getPos() { return pos; }
    public ServerLevel getLevel() { return level; }
    /**
     * NeoForge's Watch also hands over the loaded chunk through getChunk; this stub keeps none.
     */
    public static class Watch extends ChunkWatchEvent {
        public Watch(ServerPlayer player, ChunkPos pos, ServerLevel level) { super(player, pos, level); }
    }
}

/*
 * An event that carries the activating player, the core's block position and its CoreBlock. All
 * three are fixed at construction and read through the getters; the BlockPos itself carries no
 * dimension.
 */
package fun.zalvelio.cores.api;

import fun.zalvelio.cores.block.CoreBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;

/** Posted on the game bus when a player activates a core (regular, ender or heart). */
public class CoreActivatedEvent extends Event {
    private final ServerPlayer player;
    private final BlockPos pos;
    private final CoreBlock block;

    public CoreActivatedEvent(ServerPlayer player, BlockPos pos, CoreBlock block) {
        this.player = player;
        this.pos = pos;
        this.block = block;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public BlockPos getPos() {
        return pos;
    }

    public CoreBlock getBlock() {
        return block;
    }
}

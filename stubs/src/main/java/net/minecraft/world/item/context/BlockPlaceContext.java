// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.item.context;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;

public class BlockPlaceContext {
    private final Player player;
    private final Direction nearestLooking;

    public BlockPlaceContext(Player player, Direction nearestLooking) {
        this.player = player;
        this.nearestLooking = nearestLooking;
    }

    public Player getPlayer() { return player; }

    public Direction getNearestLookingDirection() { return nearestLooking; }
}

// Stand-in for NeoForge: only what this project calls; no game logic.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.player.Input;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;

/** The local player's movement input, after it is read. */
public class MovementInputUpdateEvent extends Event {
    private final Player player;
    private final Input input;

    public MovementInputUpdateEvent(Player player, Input input) {
        this.player = player;
        this.input = input;
    }

    /**
     * NeoForge's event extends PlayerEvent; here getEntity is declared on a plain Event.
     */
    public Player getEntity() { return player; }
    public Input getInput() { return input; }
}

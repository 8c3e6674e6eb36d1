// Stand-in for NeoForge: only what this project calls; no game logic.
package net.neoforged.neoforge.client.event;

import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** A chat message arriving at the client. */
public abstract class ClientChatReceivedEvent extends Event implements ICancellableEvent {
    private final Component message;

    protected ClientChatReceivedEvent(Component message) { this.message = message; }

    public Component getMessage() { return message; }

    /** A system message. */
    public static class System extends ClientChatReceivedEvent {
        public System(Component message) { super(message); }
    }
}

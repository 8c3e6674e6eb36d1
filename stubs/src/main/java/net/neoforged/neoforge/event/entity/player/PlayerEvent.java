// Stand-in for NeoForge: only what this project calls; no game logic.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.minecraft.network.chat.Component;

public abstract class PlayerEvent extends LivingEvent {
    protected PlayerEvent(Player player) { super(player); }

    @Override
    public Player getEntity() { return (Player) super.getEntity(); }

    public static class PlayerLoggedInEvent extends PlayerEvent {
        public PlayerLoggedInEvent(Player player) { super(player); }
    }

    public static class PlayerLoggedOutEvent extends PlayerEvent {
        public PlayerLoggedOutEvent(Player player) { super(player); }
    }
    public static class TabListNameFormat extends PlayerEvent {
        private Component displayName;
        public TabListNameFormat(Player player) { super(player); }
        public Component getDisplayName() { return displayName; }
        public void setDisplayName(Component name) { displayName = name; }
    }
    public static class NameFormat extends PlayerEvent {
        /**
         * Starts null here, while NeoForge starts it as the player's username.
         */
        private Component displayName;
        public NameFormat(Player player) { super(player); }
        public void setDisplayName(Component name) { displayName = name; }
    }
}

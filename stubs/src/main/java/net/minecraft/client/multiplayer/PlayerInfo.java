// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.network.chat.Component;

/** A player in the tab list. */
public class PlayerInfo {
    private final GameProfile profile;

    public PlayerInfo(GameProfile profile) { this.profile = profile; }

    public GameProfile getProfile() { return profile; }
    /**
     * Null here; Minecraft always returns a skin, a default one if needed.
     */
    public PlayerSkin getSkin() { return null; }
    public Component getTabListDisplayName() { return null; }
}

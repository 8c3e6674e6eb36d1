// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public LocalPlayer(ClientLevel level, GameProfile profile) { super(level, profile); }
    /**
     * A fresh, unconnected listener, not the game's live connection.
     */
    public net.minecraft.client.multiplayer.ClientPacketListener connection = new net.minecraft.client.multiplayer.ClientPacketListener();
    public float getViewYRot(float partialTick) { return getYRot(); }
}

// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client.resources;

import java.util.UUID;

/** The default skins, chosen by a player's id. */
public final class DefaultPlayerSkin {
    private DefaultPlayerSkin() {}

    /**
     * Always null; Minecraft picks a skin by id.
     */
    public static PlayerSkin get(UUID id) { return null; }
}

// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.Optional;
import java.util.UUID;

public class GameProfileCache {
    /**
     * Always empty: caches nothing.
     */
    public Optional<GameProfile> get(UUID id) { return Optional.empty(); }
}

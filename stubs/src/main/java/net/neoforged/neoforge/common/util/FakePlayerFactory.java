// Stand-in for NeoForge: only what this project calls; no game logic.
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;

public final class FakePlayerFactory {
    /**
     * Builds a new player on each call; NeoForge caches one per level and profile.
     */
    public static FakePlayer getMinecraft(ServerLevel level) { return new FakePlayer(level, new GameProfile(UUID.fromString("41C82C87-7AfB-4024-BA57-13D2C99CAE77"), "[Minecraft]")); }
    public static FakePlayer get(ServerLevel level, GameProfile profile) { return new FakePlayer(level, profile); }
}

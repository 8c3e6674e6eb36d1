/*
 * Checks CoreUnlocks.lockedBy against the configured unlock lists: once core_large_blue's list is
 * set to emerald, an emerald is locked by that core's name until unlock is called for the player,
 * while an item on no list gives null.
 */
package fun.zalvelio.cores.unlock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mojang.authlib.GameProfile;
import fun.zalvelio.cores.CoresConfig;
import fun.zalvelio.example.ModHost;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CoreUnlocksTest {
    @BeforeAll
    static void start() throws Exception {
        // Starts the mod host once for this class, before any test touches CoresConfig.
        ModHost.start("server");
    }

    @Test
    void lockedByNamesTheCoreUntilThePlayerUnlocksIt() {
        CoresConfig.UNLOCKS.get("core_large_blue").set(List.of("minecraft:emerald"));
        MinecraftServer server = new MinecraftServer() {};
        // A player on a fresh server and level with a random id.
        ServerPlayer player = new ServerPlayer(server, new ServerLevel(server), new GameProfile(UUID.randomUUID(), "p"));
        ItemStack emerald = new ItemStack(Items.EMERALD);
        assertEquals("core_large_blue", CoreUnlocks.lockedBy(player, emerald));
        assertNull(CoreUnlocks.lockedBy(player, new ItemStack(Items.COMPASS)));
        CoreUnlocks.unlock(player, "core_large_blue");
        assertNull(CoreUnlocks.lockedBy(player, emerald));
    }
}

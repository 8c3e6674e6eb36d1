/*
 * Registers the atlas key mapping and puts a hand-built client level and player on the Minecraft
 * singleton. It then simulates a key click and a client tick, which opens CoreAtlasScreen.
 * Pressing the same key inside the screen and ticking again closes it. The finally block clears
 * screen, player and level, because they live on the shared client instance.
 */
package fun.zalvelio.cores.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import org.junit.jupiter.api.Test;

class CoreAtlasKeysTest {
    @Test
    void theKeyIsRegisteredAndAPressOpensTheAtlasAndClosesIt() {
        RegisterKeyMappingsEvent event = new RegisterKeyMappingsEvent();
        CoreAtlasKeys.register(event);
        Minecraft mc = Minecraft.getInstance();
        assertTrue(event.getMappings().contains(CoreAtlasKeys.OPEN));
        ClientLevel level = new ClientLevel();
        // The level and player are set by hand for this test and reset in the finally block.
        mc.level = level;
        mc.player = new LocalPlayer(level, new GameProfile(UUID.randomUUID(), "tester"));
        try {
            // click records one press of the bound key, which the following tick consumes to open
            // the screen.
            KeyMapping.click(CoreAtlasKeys.OPEN.getKey());
            CoreAtlasKeys.onClientTick(new ClientTickEvent.Post());
            assertInstanceOf(CoreAtlasScreen.class, mc.screen);
            // The press was consumed, and the key pressed inside the atlas closes it.
            mc.screen.keyPressed(CoreAtlasKeys.OPEN.getKey().value(), 0, 0);
            CoreAtlasKeys.onClientTick(new ClientTickEvent.Post());
            assertNull(mc.screen);
        } finally {
            mc.setScreen(null);
            mc.player = null;
            mc.level = null;
        }
    }
}

/*
 * Declares the atlas key mapping and two client listeners that the subscriber annotation
 * registers. One adds the mapping when key mappings are registered, and the other polls it after
 * every client tick. Registration and polling use the same static OPEN object.
 */
package fun.zalvelio.cores.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

import org.lwjgl.glfw.GLFW;

/** The atlas key: registered with the controls, and each press opens the core atlas. */
@EventBusSubscriber(modid = "trcores", value = Dist.CLIENT)
public final class CoreAtlasKeys {

    /** Opens the core atlas; pressed again inside the atlas, it closes it. K by default. */
    public static final KeyMapping OPEN = new KeyMapping("key.trcores.atlas", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_K, "key.categories.trcores");

    private CoreAtlasKeys() {}

    @SubscribeEvent
    public static void register(RegisterKeyMappingsEvent event) {
        event.register(OPEN);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Every queued press is drained; the atlas opens only in a world with no screen open.
        while (OPEN.consumeClick()) {
            if (mc.player != null && mc.screen == null) {
                CoreAtlasScreen.open("");
            }
        }
    }
}

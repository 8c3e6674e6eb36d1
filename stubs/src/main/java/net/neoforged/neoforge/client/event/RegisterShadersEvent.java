// Stand-in for NeoForge: only what this project calls; no game logic.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Collects the shaders mods register; each one's callback gets it once loaded. */
public class RegisterShadersEvent extends Event implements IModBusEvent {
    private final ResourceProvider provider = new ResourceProvider() {};
    private final Map<ShaderInstance, Consumer<ShaderInstance>> shaders = new LinkedHashMap<>();

    public ResourceProvider getResourceProvider() { return provider; }
    /**
     * Unlike NeoForge, the callback is only stored here and is never run.
     */
    public void registerShader(ShaderInstance shader, Consumer<ShaderInstance> onLoaded) { shaders.put(shader, onLoaded); }
    public Map<ShaderInstance, Consumer<ShaderInstance>> getShaders() { return shaders; }
}

// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

/** The loaded resource packs; none here, so every lookup finds nothing. */
public class ResourceManager {
    public Optional<Resource> getResource(ResourceLocation id) { return Optional.empty(); }
    /**
     * Never throws: hands back an empty Resource, unlike Minecraft.
     */
    public Resource getResourceOrThrow(ResourceLocation id) throws FileNotFoundException { return new Resource(); }
}

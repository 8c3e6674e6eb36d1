// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.server.packs;

import java.nio.file.Path;
import net.minecraft.server.packs.repository.Pack;

/** A pack read from a folder. */
public class PathPackResources {
    /** Opens the pack in a folder. */
    public record PathResourcesSupplier(Path content) implements Pack.ResourcesSupplier {}
}

// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.server.packs.repository;

import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;

/** A pack the repository can select: where it is, what it holds and how it is placed. */
public class Pack {
    public enum Position { TOP, BOTTOM }

    /** Opens the pack's files. */
    public interface ResourcesSupplier {}

    private final PackLocationInfo location;
    private final ResourcesSupplier resources;
    private final PackType type;
    private final PackSelectionConfig selection;

    private Pack(PackLocationInfo location, ResourcesSupplier resources, PackType type, PackSelectionConfig selection) {
        this.location = location;
        this.resources = resources;
        this.type = type;
        this.selection = selection;
    }

    /** The pack, or null when its pack.mcmeta cannot be found. */
    public static Pack readMetaAndCreate(PackLocationInfo location, ResourcesSupplier resources, PackType type,
            PackSelectionConfig selection) {
        // Only checks that pack.mcmeta exists for folder packs and never parses it, and any other
        // supplier always gives a pack, whereas Minecraft reads the metadata.
        if (resources instanceof PathPackResources.PathResourcesSupplier p
                && (p.content() == null || !Files.isRegularFile(p.content().resolve("pack.mcmeta")))) {
            return null;
        }
        return new Pack(location, resources, type, selection);
    }

    public String getId() { return location.id(); }

    public PackLocationInfo location() { return location; }

    public ResourcesSupplier resources() { return resources; }

    public PackType type() { return type; }

    public PackSelectionConfig selectionConfig() { return selection; }
}

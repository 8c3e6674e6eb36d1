// Stand-in for NeoForge: only what this project calls; no game logic.
package net.neoforged.fml;

import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.neoforged.neoforgespi.language.IModFileInfo;

/** The loaded mods, by id. */
public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modId) { return mods.containsKey(modId); }

    public Optional<? extends ModContainer> getModContainerById(String modId) { return Optional.ofNullable(mods.get(modId)); }

    /** A loaded mod's file, whose resources are looked up on the class path; null for another id. */
    public IModFileInfo getModFileById(String modId) {
        if (!isLoaded(modId)) return null;
        return () -> path -> {
            URL url = ModList.class.getClassLoader().getResource(String.join("/", path));
            try {
                return url == null ? null : Path.of(url.toURI());
            } catch (URISyntaxException | RuntimeException e) {
                return null;
            }
        };
    }

    /** Called by the loader as it constructs each mod. */
    public void add(ModContainer container) { mods.put(container.getModId(), container); }
}

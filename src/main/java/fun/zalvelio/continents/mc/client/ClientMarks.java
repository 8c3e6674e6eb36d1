package fun.zalvelio.continents.mc.client;

import com.mojang.logging.LogUtils;

import fun.zalvelio.continents.mc.MapMarkerStylesPayload;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;

/**
 * The client's view of the atlas marks: the marks of the current map, their looks, and the
 * local (never synced) set of marks shown in the world, kept in a file per map.
 */
public final class ClientMarks {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** What the current marks array belongs to; {@code setMarks} alone cannot tell two maps whose marks coincide. */
    private static long mapId;

    /** The current marks. */
    private static long[] marks = new long[0];

    /** Icon, tint and name of our marks. */
    private static final Map<Long, AtlasScreen.Appearance> LOOKS = new HashMap<>();

    /** Our marks showing their icon in the world. Local and never synced. */
    private static final Set<Long> IN_WORLD = new HashSet<>();

    /** Where {@link #IN_WORLD} is kept for the current map. */
    @Nullable
    private static Path file;

    /** The world pins — {@code null} until first asked for. */
    @Nullable
    private static AtlasMarkers pins;

    private ClientMarks() {}

    /** Points at a map, loading its shown-in-world set when the map changes. */
    static void useMap(long id, long[] values) {
        // file is null after clear(), so the first map after logout loads its file even when its
        // id equals the reset id 0.
        if (id != mapId || file == null) {
            mapId = id;
            file = file(id);
            load();
        }
        // The marks are set after loading, so entries in the file for deleted marks are pruned and
        // the file rewritten.
        setMarks(values);
    }

    static void setMarks(long[] values) {
        // Copied, so later changes to the caller's array do not reach the stored marks.
        marks = values.clone();
        Set<Long> present = new HashSet<>();
        for (long m : values) {
            present.add(m);
        }
        // Looks of marks that no longer exist are dropped.
        LOOKS.keySet().retainAll(present);
        // A deleted mark stops being shown in the world too.
        if (IN_WORLD.retainAll(present)) {
            save();
        }
    }

    static void setStyles(MapMarkerStylesPayload styles) {
        // Styles are replaced wholesale. marks, icons, colors and names are parallel by index, and
        // names must be at least as long as marks.
        LOOKS.clear();
        for (int i = 0; i < styles.marks().length; i++) {
            LOOKS.put(styles.marks()[i], new AtlasScreen.Appearance(
                    Math.floorMod(styles.icons()[i], AtlasMarkers.COUNT), styles.colors()[i] | 0xFF000000, styles.names().get(i)));
        }
    }

    /**
     * The stored array itself, not a copy.
     */
    static long[] marks() {
        return marks;
    }

    static AtlasScreen.Appearance look(long mark) {
        // Marks without a style get PLAIN.
        return LOOKS.getOrDefault(mark, AtlasScreen.Appearance.PLAIN);
    }

    static boolean inWorld(long mark) {
        return IN_WORLD.contains(mark);
    }

    /** The marks shown in the world, in the order of the current marks. */
    static List<Long> shownInWorld() {
        List<Long> out = new ArrayList<>();
        for (long m : marks) {
            if (IN_WORLD.contains(m)) {
                out.add(m);
            }
        }
        return out;
    }

    /** Sets the shown-in-world bit and saves the file when it changed. */
    static void setInWorld(long mark, boolean value) {
        // add and remove report whether the set changed, so the file is saved only on a real
        // change.
        if (value ? IN_WORLD.add(mark) : IN_WORLD.remove(mark)) {
            save();
        }
    }

    /** The world pins — lazily, the first time they are asked for. */
    static AtlasMarkers pins() {
        if (pins == null) {
            pins = new AtlasMarkers();
        }
        return pins;
    }

    static void clear() {
        // Together with file = null, this makes the next useMap reload whatever its id.
        mapId = 0;
        marks = new long[0];
        LOOKS.clear();
        IN_WORLD.clear();
        file = null;
        if (pins != null) {
            // Closed and dropped, so the next pins() call builds fresh ones.
            pins.close();
            pins = null;
        }
    }

    /**
     * Where one map's world-shown marks live: one file per server, profile and map, named by a
     * hash of the three.
     */
    static Path file(long id) {
        Minecraft mc = Minecraft.getInstance();
        // The hash keeps the file name a fixed 64 hex characters, whatever the address holds.
        String server = mc.getCurrentServer() == null ? "singleplayer" : mc.getCurrentServer().ip;
        String player = mc.getUser().getProfileId().toString();
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((server + ":" + player + ":" + id).getBytes(StandardCharsets.UTF_8));
            return mc.gameDirectory.toPath()
                    .resolve("zalvelio-map-notes")
                    .resolve(HexFormat.of().formatHex(digest) + ".world");
        } catch (Exception e) {
            // SHA-256 is required on every Java platform, so this is not expected to throw.
            throw new IllegalStateException(e);
        }
    }

    private static void load() {
        // Cleared first, so a missing file leaves an empty set.
        IN_WORLD.clear();
        if (file == null || !Files.isRegularFile(file)) {
            return;
        }
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                line = line.strip();
                if (!line.isEmpty()) {
                    // A bad line stops reading; lines read before it stay in the set.
                    IN_WORLD.add(Long.parseLong(line));
                }
            }
        } catch (IOException | NumberFormatException e) {
            LOGGER.warn("Could not read the marks shown in the world from {}", file, e);
        }
    }

    /** Writes to a temporary file and moves it over, so a failed write does not lose the set. */
    private static void save() {
        if (file == null) {
            return;
        }
        try {
            Files.createDirectories(file.getParent());
            List<String> lines = new ArrayList<>();
            // A HashSet gives no order, so the line order in the file is arbitrary.
            for (long m : IN_WORLD) {
                lines.add(Long.toString(m));
            }
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.write(tmp, lines, StandardCharsets.UTF_8);
            // The old file is replaced only after the new one is fully written.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            LOGGER.warn("Could not save the marks shown in the world to {}", file, e);
        }
    }

}

/*
 * Keeps server-wide settings for the heart activation in the overworld's saved data: the cooldown
 * switch and per-key text overrides, plus a revision count. Stored texts are validated through
 * HeartTextCatalog both when they are loaded and when they are edited. Every change marks the data
 * dirty so it is saved.
 */
package fun.zalvelio.cores.heart;

import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Operator-made modifications to the heart activation. Text overrides are
 *  stored only where they differ from the built-in defaults: absence of a key
 *  means the default text is used. */
public final class HeartSettings extends SavedData {
    private final Map<String, String> texts = new TreeMap<>();
    /**
     * Cooldowns are on by default; load() also treats a missing key as on.
     */
    private boolean cooldown = true;
    /**
     * Goes up by one on each successful text edit and is saved with the data; changing the
     * cooldown leaves it unchanged.
     */
    private int revision;

    public static HeartSettings of(MinecraftServer server) {
        // Kept only in the overworld's storage, so every dimension shares one set of settings.
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(HeartSettings::new, HeartSettings::load), "trcores_heart_settings");
    }

    public static HeartSettings load(CompoundTag tag, HolderLookup.Provider provider) {
        HeartSettings result = new HeartSettings();
        result.cooldown = !tag.contains("cooldown") || tag.getBoolean("cooldown");
        result.revision = tag.getInt("revision");
        CompoundTag values = tag.getCompound("texts");
        for (String key : values.getAllKeys())
            if (HeartTextCatalog.valid(key, values.getString(key))) result.texts.put(key, values.getString(key));
        return result;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        tag.putBoolean("cooldown", cooldown);
        tag.putInt("revision", revision);
        CompoundTag values = new CompoundTag();
        texts.forEach(values::putString);
        tag.put("texts", values);
        return tag;
    }

    /**
     * Returns an unmodifiable copy, so callers cannot change the stored overrides.
     */
    public Map<String, String> texts() { return Map.copyOf(texts); }
    public int revision() { return revision; }
    public boolean cooldown() { return cooldown; }

    public boolean edit(String key, String value, boolean reset) {
        // The key must be one with a default; the value is checked only when setting, so a reset
        // ignores value.
        if (!HeartTextCatalog.DEFAULTS.containsKey(key)
                || !reset && !HeartTextCatalog.valid(key, value)) return false;
        if (reset) texts.remove(key); else texts.put(key, value);
        revision++;
        setDirty();
        return true;
    }

    public void cooldown(boolean enabled) {
        cooldown = enabled;
        setDirty();
    }
}

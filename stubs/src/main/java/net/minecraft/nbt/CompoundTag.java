// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Named values; saved data reads and writes through it. */
public class CompoundTag implements Tag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public boolean contains(String key) { return values.containsKey(key); }
    public Set<String> getAllKeys() { return values.keySet(); }
    public void remove(String key) { values.remove(key); }
    public Tag put(String key, Tag tag) { values.put(key, tag); return tag; }
    public void putBoolean(String key, boolean v) { values.put(key, v); }
    public void putInt(String key, int v) { values.put(key, v); }
    public void putLong(String key, long v) { values.put(key, v); }
    public void putFloat(String key, float v) { values.put(key, v); }
    public void putString(String key, String v) { values.put(key, v); }
    public void putLongArray(String key, long[] v) { values.put(key, v); }
    public boolean getBoolean(String key) { return values.get(key) instanceof Boolean b && b; }
    /**
     * Only an Integer stored by putInt is read; Minecraft's getInt converts any numeric tag.
     */
    public int getInt(String key) { return values.get(key) instanceof Integer i ? i : 0; }
    public long getLong(String key) { return values.get(key) instanceof Long l ? l : 0; }
    public float getFloat(String key) { return values.get(key) instanceof Float f ? f : 0; }
    public String getString(String key) { return values.get(key) instanceof String s ? s : ""; }
    public long[] getLongArray(String key) { return values.get(key) instanceof long[] a ? a : new long[0]; }
    public CompoundTag getCompound(String key) { return values.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }
    public ListTag getList(String key, int type) { return values.get(key) instanceof ListTag l ? l : new ListTag(); }

    /**
     * Shallow: nested tags and arrays stay shared with the original; Minecraft's copy is deep.
     */
    public CompoundTag copy() {
        CompoundTag c = new CompoundTag();
        c.values.putAll(values);
        return c;
    }
    public void putDouble(String key, double v) { values.put(key, v); }
    public double getDouble(String key) { return values.get(key) instanceof Double d ? d : 0; }
    public void putIntArray(String key, int[] v) { values.put(key, v); }
    public int[] getIntArray(String key) { return values.get(key) instanceof int[] a ? a : new int[0]; }
    public Tag get(String key) { return values.get(key) instanceof Tag t ? t : null; }
    public void putUUID(String key, UUID v) { values.put(key, v); }
    public boolean hasUUID(String key) { return values.get(key) instanceof UUID; }
    public UUID getUUID(String key) { return (UUID) values.get(key); }
    public byte getByte(String key) { return values.get(key) instanceof Byte b ? b : 0; }
    /**
     * The type argument is ignored here, as in getList; Minecraft checks the tag's type id.
     */
    public boolean contains(String key, int type) { return values.containsKey(key); }
}

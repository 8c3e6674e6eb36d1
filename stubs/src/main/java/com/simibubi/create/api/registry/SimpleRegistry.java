// Stand-in for Create: only what this project calls; no game logic.
package com.simibubi.create.api.registry;

import java.util.LinkedHashMap;
import java.util.Map;

/** Values registered per key. */
public class SimpleRegistry<K, V> {
    private final Map<K, V> entries = new LinkedHashMap<>();

    public void register(K key, V value) { entries.put(key, value); }

    public V get(K key) { return entries.get(key); }
}

// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.MinecraftServer;

public class GameRules {
    public static final Key<BooleanValue> RULE_DAYLIGHT = new Key<>("doDaylightCycle", true);
    public static final Key<BooleanValue> RULE_WEATHER_CYCLE = new Key<>("doWeatherCycle", true);

    private final Map<Key<?>, Value<?>> rules = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) {
        return (T) rules.computeIfAbsent(key, k -> ((Key<?>) k).integer ? new IntegerValue(((Key<?>) k).intDef) : new BooleanValue(((Key<?>) k).def));
    }

    public static final class Key<T extends Value<T>> {
        private final String id;
        private final boolean def;

        private int intDef;
        private boolean integer;
        Key(String id, boolean def) { this.id = id; this.def = def; }
        Key(String id, int def) { this(id, false); this.intDef = def; this.integer = true; }

        public String getId() { return id; }
    }

    public abstract static class Value<T extends Value<T>> {}

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        BooleanValue(boolean value) { this.value = value; }

        public boolean get() { return value; }

        /**
         * Only stores the value and ignores the server argument, whereas Minecraft also passes the
         * server to the rule's change callback.
         */
        public void set(boolean v, MinecraftServer server) { value = v; }
    }

    public static final Key<BooleanValue> RULE_DOMOBLOOT = new Key<>("doMobLoot", true);
    public static final Key<BooleanValue> RULE_DO_WARDEN_SPAWNING = new Key<>("doWardenSpawning", true);
    public static final Key<BooleanValue> RULE_LIMITED_CRAFTING = new Key<>("doLimitedCrafting", false);

    public boolean getBoolean(Key<BooleanValue> key) { return getRule(key).get(); }
    public static final Key<IntegerValue> RULE_SPAWN_RADIUS = new Key<>("spawnRadius", 10);
    public static class IntegerValue extends Value<IntegerValue> {
        private int value;
        IntegerValue(int value) { this.value = value; }
        public int get() { return value; }
        public void set(int v, MinecraftServer server) { value = v; }
    }
}

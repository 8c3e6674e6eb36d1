// Stand-in for NeoForge: only what this project calls; no game logic.
package net.neoforged.neoforge.common;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** A config spec: the values a builder defined, each with its default and range. */
public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private boolean loaded;

    ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    public List<ConfigValue<?>> values() { return values; }

    public boolean isLoaded() { return loaded; }

    public void setLoaded(boolean loaded) { this.loaded = loaded; }

    /** Writes the file in the game; here the values already hold what was set. */
    public void save() {}

    public static class Builder {
        private final Deque<String> path = new ArrayDeque<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String[] comment = new String[0];

        public Builder comment(String... lines) { this.comment = lines; return this; }
        /**
         * The key is dropped; NeoForge attaches it to the next entry.
         */
        public Builder translation(String key) { return this; }

        /**
         * A pending comment is discarded here rather than attached to the section as NeoForge
         * does.
         */
        public Builder push(String name) { path.addLast(name); comment = new String[0]; return this; }
        public Builder pop() { path.removeLast(); return this; }
        public Builder pop(int count) { for (int i = 0; i < count; i++) pop(); return this; }

        private <V extends ConfigValue<?>> V add(V v) { values.add(v); comment = new String[0]; return v; }
        private List<String> pathOf(String name) { List<String> p = new ArrayList<>(path); p.add(name); return p; }

        public <T> ConfigValue<T> define(String name, T def) {
            // Any value passes here; NeoForge's two-argument define accepts only values of the
            // default's class.
            return add(new ConfigValue<>(pathOf(name), comment, def, v -> true));
        }
        public <T> ConfigValue<T> define(String name, T def, Predicate<Object> validator) {
            return add(new ConfigValue<>(pathOf(name), comment, def, validator));
        }
        public BooleanValue define(String name, boolean def) {
            return add(new BooleanValue(pathOf(name), comment, def));
        }
        public IntValue defineInRange(String name, int def, int min, int max) {
            return add(new IntValue(pathOf(name), comment, def, min, max));
        }
        public LongValue defineInRange(String name, long def, long min, long max) {
            return add(new LongValue(pathOf(name), comment, def, min, max));
        }
        public DoubleValue defineInRange(String name, double def, double min, double max) {
            return add(new DoubleValue(pathOf(name), comment, def, min, max));
        }
        public <E extends Enum<E>> EnumValue<E> defineEnum(String name, E def) {
            return add(new EnumValue<>(pathOf(name), comment, def));
        }
        /**
         * The stub ignores newElement.
         */
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, List<? extends T> def,
                Supplier<T> newElement, Predicate<Object> elementValidator) {
            return add(new ConfigValue<List<? extends T>>(pathOf(name), comment, def,
                v -> v instanceof List<?> l && l.stream().allMatch(elementValidator)));
        }

        public ModConfigSpec build() { return new ModConfigSpec(values); }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T def;
        /** The entry's range or element check, kept as the game keeps it. */
        final Predicate<Object> validator;
        private T value;

        /**
         * The comment is neither checked nor kept.
         */
        ConfigValue(List<String> path, String[] comment, T def, Predicate<Object> validator) {
            this.path = Collections.unmodifiableList(path);
            this.def = def;
            this.validator = validator;
            this.value = def;
        }

        public List<String> getPath() { return path; }
        /**
         * Gives the default until set, even before loading; NeoForge throws when the spec is not
         * loaded.
         */
        @Override public T get() { return value; }
        public T getDefault() { return def; }
        public void set(T v) { value = v; }
        /**
         * Does nothing here, where NeoForge saves the spec.
         */
        public void save() {}
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, String[] comment, boolean def) { super(path, comment, def, v -> v instanceof Boolean); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, String[] comment, int def, int min, int max) {
            super(path, comment, def, v -> v instanceof Integer i && i >= min && i <= max);
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(List<String> path, String[] comment, long def, long min, long max) {
            super(path, comment, def, v -> v instanceof Long i && i >= min && i <= max);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, String[] comment, double def, double min, double max) {
            super(path, comment, def, v -> v instanceof Double d && d >= min && d <= max);
        }
    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        EnumValue(List<String> path, String[] comment, E def) { super(path, comment, def, v -> v != null && v.getClass() == def.getDeclaringClass()); }
    }
}

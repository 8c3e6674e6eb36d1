// Stand-in for Flywheel: only what this project calls; no game logic.
package dev.engine_room.flywheel.lib.visualization;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** Visualizers set for block entity types. */
public final class SimpleBlockEntityVisualizer<T extends BlockEntity> {
    private static final Map<BlockEntityType<?>, SimpleBlockEntityVisualizer<?>> APPLIED = new LinkedHashMap<>();
    private final Factory<T> factory;
    private final Predicate<T> skipVanillaRender;

    private SimpleBlockEntityVisualizer(Factory<T> factory, Predicate<T> skipVanillaRender) {
        this.factory = factory;
        this.skipVanillaRender = skipVanillaRender;
    }

    public static <T extends BlockEntity> Builder<T> builder(BlockEntityType<T> type) { return new Builder<>(type); }

    /**
     * Flywheel has no such map; this reads back what apply() recorded.
     */
    public static Map<BlockEntityType<?>, SimpleBlockEntityVisualizer<?>> applied() { return APPLIED; }

    /** Makes the visual of a block entity. */
    @FunctionalInterface
    public interface Factory<T extends BlockEntity> {
        Object create(T be);
    }

    public static final class Builder<T extends BlockEntity> {
        private final BlockEntityType<T> type;
        private Factory<T> factory;
        private Predicate<T> skip = be -> false;

        private Builder(BlockEntityType<T> type) { this.type = type; }

        public Builder<T> factory(Factory<T> factory) { this.factory = factory; return this; }

        public Builder<T> skipVanillaRender(Predicate<T> skip) { this.skip = skip; return this; }

        public SimpleBlockEntityVisualizer<T> apply() {
            SimpleBlockEntityVisualizer<T> v = new SimpleBlockEntityVisualizer<>(factory, skip);
            // Recorded only in this stub's static map; Flywheel instead registers the visualizer
            // for the type with its visualizer registry.
            APPLIED.put(type, v);
            return v;
        }
    }
}

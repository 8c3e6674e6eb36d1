// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.Holder;
import net.minecraft.util.KeyDispatchDataCodec;

public final class DensityFunctions {
    private DensityFunctions() {}

    public interface MarkerOrMarked extends DensityFunction {
        DensityFunction wrapped();
    }

    public record HolderHolder(Holder<DensityFunction> function) implements DensityFunction {
        @Override public double compute(FunctionContext context) { return function.value().compute(context); }
        @Override public void fillArray(double[] array, ContextProvider provider) { provider.fillAllDirectly(array, this); }
        /**
         * Does not visit the held function, unlike Minecraft, which maps it first and wraps the
         * result.
         */
        @Override public DensityFunction mapAll(Visitor visitor) { return visitor.apply(this); }
        @Override public double minValue() { return function.value().minValue(); }
        @Override public double maxValue() { return function.value().maxValue(); }
        @Override public KeyDispatchDataCodec<? extends DensityFunction> codec() { return null; }
    }
}

// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.levelgen;

public record NoiseRouter() {
    public DensityFunction continents() { return null; }
    public DensityFunction temperature() { return null; }
    public DensityFunction vegetation() { return null; }
    public DensityFunction finalDensity() { return null; }
    /**
     * Ignores the visitor, unlike Minecraft, which maps every function.
     */
    public NoiseRouter mapAll(DensityFunction.Visitor visitor) { return this; }
}

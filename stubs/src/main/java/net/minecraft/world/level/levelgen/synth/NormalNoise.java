// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.levelgen.synth;

public class NormalNoise {
    public record NoiseParameters(int firstOctave, double... amplitudes) {}
    /**
     * Appends nothing here.
     */
    public void parityConfigString(StringBuilder out) {}
}

// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client;

public class Options {
    public boolean pauseOnLostFocus = true;
    public boolean hideGui;
    public KeyMapping[] keyMappings = new KeyMapping[0];
    private final OptionInstance<Double> screenEffectScale = new OptionInstance<>(1.0);
    private final OptionInstance<Boolean> hideLightningFlash = new OptionInstance<>(false);

    public OptionInstance<Double> screenEffectScale() { return screenEffectScale; }
    public OptionInstance<Boolean> hideLightningFlash() { return hideLightningFlash; }
}

// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client;

public class Options {
    public boolean pauseOnLostFocus = true;
    public boolean hideGui;
    /**
     * Empty here; Minecraft lists every mapping.
     */
    public KeyMapping[] keyMappings = new KeyMapping[0];
    private final OptionInstance<Double> screenEffectScale = new OptionInstance<>(1.0);
    private final OptionInstance<Boolean> hideLightningFlash = new OptionInstance<>(false);

    public OptionInstance<Double> screenEffectScale() { return screenEffectScale; }
    public OptionInstance<Boolean> hideLightningFlash() { return hideLightningFlash; }
    /**
     * Fixed 12 here; Minecraft follows the render distance setting.
     */
    public int getEffectiveRenderDistance() { return 12; }
    public final KeyMapping keyJump = new KeyMapping("key.jump", com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM, 32, "key.categories.movement");
    public final KeyMapping keyPlayerList = new KeyMapping("key.playerlist", com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM, 258, "key.categories.multiplayer");
    private CameraType cameraType = CameraType.FIRST_PERSON;
    public void setCameraType(CameraType type) { cameraType = type; }
    public OptionInstance<Integer> renderDistance() { return renderDistance; }
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);
}

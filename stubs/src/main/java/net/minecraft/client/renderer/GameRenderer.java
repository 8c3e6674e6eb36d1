// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();

    public Camera getMainCamera() { return mainCamera; }
    public LightTexture lightTexture() { return lightTexture; }
    /**
     * Null here, as no shaders are loaded.
     */
    public static ShaderInstance getPositionTexColorShader() { return null; }
    public static ShaderInstance getParticleShader() { return null; }
    public void processBlurEffect(float partialTicks) {}
}

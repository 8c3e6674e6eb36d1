/*
 * Draws a full-screen post effect each frame once the level is rendered, driven by four strengths:
 * the storm impact frame, storm monochrome, the larger of storm and aura heat, and echo darkness.
 * When all four are near zero, nothing is drawn. Otherwise the main target's colour is blitted
 * into an offscreen copy, and a quad sampling that copy is drawn back over the main target with
 * the shader given to setShader. All GL state the pass touches is read first and restored in a
 * finally block.
 */
package fun.zalvelio.cores.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/** Full-screen post pass for impact frames, monochrome, heat and echo vision. */
@EventBusSubscriber(modid = "trcores", value = Dist.CLIENT)
public final class AnimeImpact {
    /**
     * Null until setShader supplies one; render does nothing while it is null.
     */
    private static ShaderInstance shader;
    /**
     * Offscreen colour copy of the main target, so the shader samples a snapshot rather than the
     * target it draws into.
     */
    private static RenderTarget copy;

    private AnimeImpact() {}

    public static void setShader(ShaderInstance value) {
        shader = value;
        // Dropping the copy on a shader change makes the next render build a fresh one at the
        // current size.
        if (copy != null) { copy.destroyBuffers(); copy = null; }
    }

    /** The pass runs once per frame, after the whole level is drawn. */
    @SubscribeEvent
    public static void onRenderStage(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            render(event.getPartialTick().getGameTimeDeltaPartialTick(false));
        }
    }

    public static void render(float partial) {
        var mc = Minecraft.getInstance();
        // No pass while any screen is open, or outside a world.
        if (shader == null || mc.level == null || mc.player == null || mc.screen != null) return;
        var impact = StormWeather.impactFrame(mc.player.position(), partial);
        // Impact strength scales with the player's screen-effect option, so at 0 impact frames
        // vanish while monochrome, heat and echo can still draw.
        float strength = impact.amount()
                * mc.options.screenEffectScale().get().floatValue();
        float mono = StormWeather.monochrome(mc.player.position(), partial);
        // The awakening auras heat the air too; the stronger heat wins.
        float heat = Math.max(StormWeather.pulsarHeat(mc.player.position(), partial),
                AuraEffects.heat(mc.level, mc.player.position(), mc.level.getGameTime(), partial));
        float echo = EchoVision.darkness(partial);
        // Leaving when every channel is at or below 0.001 skips the copy and all state changes.
        if (strength <= 0.001F && mono <= 0.001F && heat <= 0.001F && echo <= 0.001F) return;

        var main = mc.getMainRenderTarget();
        // Echo terrain texture for slot 1; 0 when echo vision is off.
        int terrain = echo > 0.001F ? EchoTerrain.render(partial, main.width, main.height) : 0;
        // Every value the pass overwrites is captured here, before the first change, so the
        // finally block can put it back.
        int previousGlow = com.mojang.blaze3d.systems.RenderSystem.getShaderTexture(1);
        int previousTexture = com.mojang.blaze3d.systems.RenderSystem.getShaderTexture(0);
        boolean depthTest = org.lwjgl.opengl.GL11.glIsEnabled(org.lwjgl.opengl.GL11.GL_DEPTH_TEST);
        boolean blend = org.lwjgl.opengl.GL11.glIsEnabled(org.lwjgl.opengl.GL11.GL_BLEND);
        boolean cull = org.lwjgl.opengl.GL11.glIsEnabled(org.lwjgl.opengl.GL11.GL_CULL_FACE);
        boolean depthWrite = org.lwjgl.opengl.GL11.glGetBoolean(org.lwjgl.opengl.GL11.GL_DEPTH_WRITEMASK);
        int previousReadFramebuffer = org.lwjgl.opengl.GL11.glGetInteger(
                org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER_BINDING);
        var previousShader = com.mojang.blaze3d.systems.RenderSystem.getShader();
        // The copy is created lazily at the main size; after a window resize the resize branch
        // matches it again on the next frame.
        if (copy == null) {
            copy = new TextureTarget(main.width, main.height, false, Minecraft.ON_OSX);
        } else if (copy.width != main.width || copy.height != main.height) {
            copy.resize(main.width, main.height, Minecraft.ON_OSX);
        }
        try {
            org.lwjgl.opengl.GL30.glBindFramebuffer(
                    org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER, main.frameBufferId);
            org.lwjgl.opengl.GL30.glBindFramebuffer(
                    org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER, copy.frameBufferId);
            // Only colour is copied, with nearest filtering; the sizes match, so no pixel is
            // scaled.
            org.lwjgl.opengl.GL30.glBlitFramebuffer(0, 0, main.width, main.height,
                    0, 0, copy.width, copy.height,
                    org.lwjgl.opengl.GL11.GL_COLOR_BUFFER_BIT,
                    org.lwjgl.opengl.GL11.GL_NEAREST);
            main.bindWrite(true);
            // Depth test, depth writes, blending and culling are off, so the quad overwrites each
            // pixel regardless of the level's depth or face winding.
            com.mojang.blaze3d.systems.RenderSystem.disableDepthTest();
            com.mojang.blaze3d.systems.RenderSystem.depthMask(false);
            com.mojang.blaze3d.systems.RenderSystem.disableBlend();
            com.mojang.blaze3d.systems.RenderSystem.disableCull();
            com.mojang.blaze3d.systems.RenderSystem.setShader(() -> shader);
            com.mojang.blaze3d.systems.RenderSystem.setShaderTexture(0, copy.getColorTextureId());
            com.mojang.blaze3d.systems.RenderSystem.setShaderTexture(1, terrain);
            // Tells the shader whether slot 1 holds a real terrain texture.
            shader.safeGetUniform("EchoTerrainOn").set(terrain == 0 ? 0F : 1F);
            shader.safeGetUniform("Strength").set(strength);
            shader.safeGetUniform("Monochrome").set(mono);
            shader.safeGetUniform("Heat").set(heat);
            EchoVision.uniforms(shader, partial);
            shader.safeGetUniform("Phase").set(impact.phase());
            shader.safeGetUniform("Kind").set(impact.style());
            shader.safeGetUniform("Aspect").set((float) main.width / (float) main.height);
            // Reduced is 1 when the player has chosen to hide lightning flashes.
            shader.safeGetUniform("Reduced")
                    .set(mc.options.hideLightningFlash().get() ? 1F : 0F);
            var tesselator = Tesselator.getInstance();
            var buffer = tesselator.begin(
                    VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
            // Corners at -1 and 1 with UVs from 0 to 1 spread the full copy across the quad.
            buffer.addVertex(-1F, -1F, 0F).setUv(0F, 0F);
            buffer.addVertex(1F, -1F, 0F).setUv(1F, 0F);
            buffer.addVertex(1F, 1F, 0F).setUv(1F, 1F);
            buffer.addVertex(-1F, 1F, 0F).setUv(0F, 1F);
            BufferUploader.drawWithShader(buffer.buildOrThrow());
        } finally {
            // Runs even if drawing throws; main is rebound for writing, then the read binding
            // changed for the blit is set back.
            main.bindWrite(true);
            org.lwjgl.opengl.GL30.glBindFramebuffer(
                    org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER, previousReadFramebuffer);
            com.mojang.blaze3d.systems.RenderSystem.depthMask(depthWrite);
            if (depthTest) com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
            else com.mojang.blaze3d.systems.RenderSystem.disableDepthTest();
            if (blend) com.mojang.blaze3d.systems.RenderSystem.enableBlend();
            else com.mojang.blaze3d.systems.RenderSystem.disableBlend();
            if (cull) com.mojang.blaze3d.systems.RenderSystem.enableCull();
            else com.mojang.blaze3d.systems.RenderSystem.disableCull();
            // Texture slots and the shader are restored last, into the same slots they were read
            // from.
            com.mojang.blaze3d.systems.RenderSystem.setShaderTexture(0, previousTexture);
            com.mojang.blaze3d.systems.RenderSystem.setShaderTexture(1, previousGlow);
            com.mojang.blaze3d.systems.RenderSystem.setShader(() -> previousShader);
        }
    }
}

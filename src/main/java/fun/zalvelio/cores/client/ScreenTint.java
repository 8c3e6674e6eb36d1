/*
 * Draws the frost outline over the whole GUI while the screen activation has the FROST style.
 * Opacity follows progress, which is computed with the partial tick so it changes smoothly between
 * ticks. The method returns before touching render state unless the opacity is positive. When it
 * does draw, it disables depth, enables blending, blits the stretched texture, then restores the
 * colour, blending and depth.
 */
package fun.zalvelio.cores.client;

import com.mojang.blaze3d.systems.RenderSystem;

import fun.zalvelio.cores.ActivationClock;
import fun.zalvelio.cores.ActivationStyle;
import fun.zalvelio.cores.ZalveLioCores;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;

/**
 * Экранный слой активации: при активации в стиле FROST поверх экрана рисуется контур
 * обморожения, нарастающий до разрядки и затухающий после неё.
 */
final class ScreenTint {

    private ScreenTint() {
    }

    static final ResourceLocation ID = ZalveLioCores.id("activation_tint");
    private static final ResourceLocation FROST =
            ResourceLocation.withDefaultNamespace("textures/misc/powder_snow_outline.png");

    static void render(GuiGraphics graphics, DeltaTracker delta) {
        ActivationEffects.Running run = ActivationEffects.screenActivation();
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || mc.options.hideGui) return;

        float overlay = 0.0F;
        boolean frost = false;
        if (run != null) {
            // Adding the partial tick lets the tint change every frame instead of in whole-tick
            // steps.
            float p = ActivationClock.progress(level.getGameTime() - run.start
                    + delta.getGameTimeDeltaPartialTick(false), run.ticks);
            if (p >= 0.0F && p <= 1.0F) {
                // Обморожение нарастает до разрядки и спадает после неё.
                float b = 0.55F;
                frost = run.style == ActivationStyle.FROST;
                if (frost) {
                    // Before b, the ramp argument goes from 0 to 1 as p moves from 0.30 to 0.52;
                    // after b, it goes from 0 to 1 as p moves from 0.55 to 0.80. For example,
                    // p=0.41 and p=0.675 both give an argument of 0.5.
                    overlay = p < b ? 0.85F * Fx.ease((p - 0.3F) / 0.22F) : 0.85F * (1F - Fx.ease((p - b) / 0.25F));
                }
            }
        }
        if (overlay <= 0F) {
            return;
        }

        int w = graphics.guiWidth();
        int h = graphics.guiHeight();
        // With depth testing and depth writes off, the overlay is not hidden by earlier GUI depth
        // and does not occlude later GUI elements.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        if (overlay > 0F) {
            graphics.setColor(1F, 1F, 1F, overlay);
            graphics.blit(FROST, 0, 0, -90, 0F, 0F, w, h, w, h);
            // The colour is reset to opaque white so the alpha does not carry over into later GUI
            // draws.
            graphics.setColor(1F, 1F, 1F, 1F);
        }

        RenderSystem.disableBlend();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
    }
}

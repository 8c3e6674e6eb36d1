/*
 * Keeps the client's view of the cold and turns it into a screen overlay and a camera shake.
 * handle clamps the server's frost and stage into targets, and the client tick eases frost and
 * shiver toward them by fixed steps. The GUI layer registered above the camera overlays draws the
 * frost, and the camera-angle listener adds the shiver. All state is static and shared by these
 * listeners, and logging out zeroes it. init must run once with the mod bus for any of this to
 * happen.
 */
package fun.zalvelio.continents.mc.client;

import com.mojang.blaze3d.systems.RenderSystem;

import fun.zalvelio.continents.mc.ColdPayload;
import fun.zalvelio.continents.mc.ModRegistries;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The client's half of the cold, the mirror of {@link HeatClient}: the frost sent by the server
 * is eased in, drawn as a rim of hoarfrost round the screen, and from stage 3 on the camera
 * shivers.
 */
public final class ColdClient {

    /** Colour bits of the hoarfrost; the alpha goes in the top byte. */
    private static final int FROST = 0x00DDEEFF;
    /**
     * The rim is made of STRIPS bands; REACH_MIN and REACH_MAX are its depth as a fraction of the
     * shorter screen side at frost 0 and 1.
     */
    private static final int STRIPS = 24;
    private static final float REACH_MIN = 0.10F;
    private static final float REACH_MAX = 0.40F;
    /** Shiver amplitude (degrees) per stage: 0 none … 4 deadly. */
    private static final float[] SHIVER = {0.0F, 0.0F, 0.0F, 0.6F, 1.2F};

    /** targetFrost and stage come from the server; frost and shiver ease toward them each tick. */
    static float targetFrost;
    static float frost;
    private static int stage;
    private static float shiver;

    private ColdClient() {
    }

    public static void init(IEventBus modBus) {
        modBus.addListener((RegisterGuiLayersEvent event) ->
                event.registerAbove(VanillaGuiLayers.CAMERA_OVERLAYS,
                        ModRegistries.id("cold"), ColdClient::render));
        NeoForge.EVENT_BUS.addListener(ColdClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(ColdClient::onCamera);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> reset());
    }

    public static void handle(ColdPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            targetFrost = Mth.clamp(payload.frost(), 0.0F, 1.0F);
            // Clamping keeps SHIVER[stage] in range whatever the server sends: a negative stage
            // becomes 0, anything above 4 becomes 4.
            stage = Mth.clamp(payload.stage(), 0, SHIVER.length - 1);
        });
    }

    private static void reset() {
        targetFrost = 0.0F;
        frost = 0.0F;
        stage = 0;
        shiver = 0.0F;
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        // Without a level nothing eases; the values hold until logout resets them.
        if (Minecraft.getInstance().level != null) {
            tick();
        }
    }

    /** One tick of easing: frost moves at most 0.02, so 0 to 1 takes 50 ticks, as heat does. */
    static void tick() {
        frost += Mth.clamp(targetFrost - frost, -0.02F, 0.02F);
        // Shiver moves at most 0.04 degrees a tick, so reaching stage 4's 1.2 from rest takes 30
        // ticks.
        shiver += Mth.clamp(SHIVER[stage] - shiver, -0.04F, 0.04F);
    }

    private static void render(GuiGraphics g, DeltaTracker delta) {
        // Below this the overlay would be near invisible, so nothing is drawn.
        if (frost <= 0.003F) {
            return;
        }
        int w = g.guiWidth();
        int h = g.guiHeight();
        // Depth test and depth writes are off and blending is on so the translucent fills lie over
        // the frame; all three are put back at the end.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Ramps in over frost 0..0.05 so the rim does not pop in at the threshold.
        float fade = Mth.clamp(frost / 0.05F, 0.0F, 1.0F);
        // At frost 0.5, 0.5^0.8 ≈ 0.574, so alpha ≈ 0.25 + 0.488 = 0.738; at frost 1 the sum 1.1
        // is capped to 1.
        float alpha = (float) Math.min(1.0, 0.25 + 0.85 * Math.pow(frost, 0.8)) * fade;
        // Rim depth in GUI pixels, never under 1: on a 480 by 270 GUI at frost 0.5 it is 270 ×
        // 0.25 = 67.5.
        float reach = Math.max(1.0F, Math.min(w, h) * (REACH_MIN + (REACH_MAX - REACH_MIN) * frost));
        // A faint white wash, at most 0.08.
        g.fill(0, 0, w, h, ice(0.08F * frost * alpha));
        // Strips from the rim inward, each fainter than the one outside it.
        for (int i = 0; i < STRIPS; i++) {
            // Strip i spans a to b pixels in from each edge; neighbours share their rounded
            // boundary, so no gap opens between them.
            int a = Math.round(reach * i / STRIPS);
            int b = Math.round(reach * (i + 1) / STRIPS);
            // Opacity falls off with the 2.2 power of the distance from the rim: the outermost
            // strip gets 0.8 × 0.979^2.2 ≈ 0.76 of alpha, the innermost almost none.
            int c = ice(0.8F * (float) Math.pow(1.0F - (i + 0.5F) / STRIPS, 2.2) * alpha);
            g.fill(0, a, w, b, c);
            g.fill(0, h - b, w, h - a, c);
            // The side bands run only from b to h - b, so they never cover the same pixels as this
            // strip's top and bottom bands.
            g.fill(a, b, b, h - b, c);
            g.fill(w - b, b, w - a, h - b, c);
        }
        RenderSystem.disableBlend();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
    }

    private static int ice(float alpha) {
        // Alpha is clamped to a byte and shifted into the top eight bits over the fixed colour:
        // alpha 0.5 gives 128 << 24 | FROST.
        return Mth.clamp(Math.round(alpha * 255.0F), 0, 255) << 24 | FROST;
    }

    /** A quick, small shiver of roll and pitch. */
    private static void onCamera(ViewportEvent.ComputeCameraAngles event) {
        // Below 0.01 degrees the shake would not be seen.
        if (shiver <= 0.01F) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Seconds from the player's tick count plus the partial tick keep the shake smooth between
        // ticks; roll and pitch use frequencies 31 and 23, so they do not move in step.
        double t = mc.player == null ? 0.0 : (mc.player.tickCount + event.getPartialTick()) / 20.0;
        event.setRoll(event.getRoll() + shiver * (float) Math.sin(t * 31.0));
        event.setPitch(event.getPitch() + shiver * 0.5F * (float) Math.sin(t * 23.0 + 1.0));
    }
}

/*
 * Draws a client-side heat effect from server-sent levels: handle stores a target heat and a
 * stage, each client tick eases the shown heat, camera sway and a blink weight toward them, and a
 * GUI layer above the camera overlays paints a red wash, red edge gradients and closing eyelids.
 * Camera-angle and FOV events add a sinusoidal wobble scaled by sway. All state lives in static
 * fields that are written on the main thread, because handle enqueues its work, and cleared on
 * logout. Pulses, blinks and sway are timed from the player's tick count plus the partial tick.
 */
package fun.zalvelio.continents.mc.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fun.zalvelio.continents.mc.HeatPayload;
import fun.zalvelio.continents.mc.ModRegistries;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.joml.Matrix4f;

public final class HeatClient {

    /**
     * Only RGB; red() ORs an alpha byte into the top eight bits.
     */
    private static final int RED = 0x00B41608;
    /**
     * Bands per screen edge; more bands follow the falloff curve more closely.
     */
    private static final int EDGE_STRIPS = 32;
    private static final int EDGE_ALPHA = 215;
    private static final double EDGE_POWER = 2.4;
    /**
     * REACH_MIN and REACH_MAX are fractions of the shorter screen side; TINT scales the
     * full-screen wash.
     */
    private static final float REACH_MIN = 0.12F;
    private static final float REACH_MAX = 0.46F;
    private static final float TINT = 0.10F;
    /** Camera sway amplitude (degrees) per stage: 0 calm … 4 severe. */
    private static final float[] SWAY = {0.0F, 0.0F, 1.6F, 2.6F, 4.5F};

    /**
     * targetHeat comes from the server; heat chases it by at most 0.02 per tick, so 0 to 1 takes
     * 50 ticks.
     */
    private static float targetHeat;
    private static float heat;
    private static int stage;
    private static float sway;
    /**
     * Weight from 0 to 1 that multiplies the eyelid schedule; it eases toward 1 at stage 3 or
     * higher, 0.025 per tick.
     */
    private static float blink;

    private HeatClient() {
    }

    /**
     * The GUI layer is registered on the mod bus; ticks and viewport events go on the game bus.
     */
    public static void init(IEventBus modBus) {
        modBus.addListener((RegisterGuiLayersEvent event) ->
                event.registerAbove(VanillaGuiLayers.CAMERA_OVERLAYS,
                        ModRegistries.id("heat"), HeatClient::render));
        NeoForge.EVENT_BUS.addListener(HeatClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(HeatClient::onCamera);
        NeoForge.EVENT_BUS.addListener(HeatClient::onFov);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> reset());
    }

    public static void handle(HeatPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Clamped so a payload out of range cannot index past SWAY or push alpha above full.
            targetHeat = Mth.clamp(payload.heat(), 0.0F, 1.0F);
            stage = Mth.clamp(payload.stage(), 0, SWAY.length - 1);
        });
    }

    private static void reset() {
        targetHeat = 0.0F;
        heat = 0.0F;
        stage = 0;
        sway = 0.0F;
        blink = 0.0F;
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        if (Minecraft.getInstance().level == null) {
            return;
        }
        // Example: targetHeat 0.5, heat 0.45 gives a step of 0.02, so heat becomes 0.47.
        heat += Mth.clamp(targetHeat - heat, -0.02F, 0.02F);
        // Sway moves 0.04 degrees per tick, so reaching stage 4's 4.5 from zero takes about 113
        // ticks.
        sway += Mth.clamp(SWAY[stage] - sway, -0.04F, 0.04F);
        blink += Mth.clamp((stage >= 3 ? 1 : 0) - blink, -0.025F, 0.025F);
    }

    /** Seconds of the player's life, counted from its tick count. */
    private static double time(float partial) {
        Minecraft mc = Minecraft.getInstance();
        // Twenty ticks per second; the partial tick smooths frames between ticks.
        return mc.player == null ? 0.0 : (mc.player.tickCount + partial) / 20.0;
    }

    @SuppressWarnings("deprecation")
    private static void render(GuiGraphics g, DeltaTracker delta) {
        // Nothing would be visible, so the render state is left alone.
        if (heat <= 0.003F && blink <= 0.001F) {
            return;
        }
        double t = time(delta.getGameTimeDeltaPartialTick(false));
        int w = g.guiWidth();
        int h = g.guiHeight();

        // Depth test and writes are off so the overlay covers the world; the end of the method
        // restores them.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        if (heat > 0.003F) {
            // Fades in over the first 0.05 of heat; heat 0.025 gives 0.5, and smoothstep keeps it
            // 0.5.
            float fade = Mth.clamp(heat / 0.05F, 0.0F, 1.0F);
            fade = fade * fade * (3.0F - 2.0F * fade); // smoothstep
            // Example: heat 0.1 gives 0.1^0.8 ≈ 0.158, times 0.9 plus 0.2 ≈ 0.34; heat 1 caps at
            // 1.
            float alpha = (float) Math.min(1.0, 0.20 + 0.90 * Math.pow(heat, 0.8)) * fade;
            if (stage >= 3) {
                // Pulses between 0.7 and 1.0 of alpha, faster at stage 4.
                alpha *= (float) (0.85 + 0.15 * Math.sin(t * (stage >= 4 ? 7.5 : 5.5)));
            }
            // Reach grows with heat, from a faint rim to most of the screen.
            float reach = Math.max(1.0F, Math.min(w, h) * (REACH_MIN + (REACH_MAX - REACH_MIN) * heat));
            // Heat 1 and alpha 1 give a wash alpha of 0.1, about 26 of 255.
            g.fill(0, 0, w, h, red(TINT * heat * alpha));
            drawEdges(g, w, h, reach, alpha);
        }

        // Eyelids close from the top and bottom, following the blink schedule.
        float closed = blink * closure(t, stage);
        if (closed > 0.002F) {
            // soft is the gradient band, at least 8 px; at closed 1, lid is h/2 plus soft, so top
            // and bottom both land on h/2 and the solid parts meet.
            int soft = Math.max(8, h / 10);
            int lid = (int) Math.round(closed * (h / 2.0 + soft));
            int top = lid - soft;
            // While the lids are barely shut, top is negative and only the gradient shows, its
            // start clamped to 0.
            if (top > 0) {
                g.fill(0, 0, w, top, 0xFF000000);
            }
            g.fillGradient(0, Math.max(0, top), w, Math.max(0, top) + soft, 0xFF000000, 0x00000000);
            int bottom = h - lid + soft;
            if (bottom < h) {
                g.fill(0, bottom, w, h, 0xFF000000);
            }
            g.fillGradient(0, Math.min(h, bottom) - soft, w, Math.min(h, bottom), 0x00000000, 0xFF000000);
        }

        // Restores the state changed above.
        RenderSystem.disableBlend();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
    }

    /** Eyelid schedule: 0 open … 1 fully shut; shorter period and longer hold at stage 4. */
    static float closure(double t, int stage) {
        if (stage < 3) {
            return 0.0F;
        }
        // Stage 3: shuts over 0.8 s, holds to 1.15 s, opens by 2.05 s, then stays open until 7 s;
        // at p 0.4 it returns smooth(0.5) = 0.5.
        double period = stage >= 4 ? 4.5 : 7.0;
        double close = 0.8;
        double hold = stage >= 4 ? 0.7 : 0.35;
        double open = 0.9;
        double p = t % period;
        if (p < close) {
            return smooth(p / close);
        }
        if (p < close + hold) {
            return 1.0F;
        }
        if (p < close + hold + open) {
            return 1.0F - smooth((p - close - hold) / open);
        }
        return 0.0F;
    }

    /** Closure right now. */
    static float closedNow() {
        // Uses partial tick 0, so this value moves in whole ticks.
        return blink * closure(time(0.0F), stage);
    }

    private static float smooth(double x) {
        // Smoothstep, meant for x between 0 and 1.
        return (float) (x * x * (3.0 - 2.0 * x));
    }

    /** Red gradient strips along all four edges, strongest at the rim. */
    private static void drawEdges(GuiGraphics g, int w, int h, float reach, float alpha) {
        // The quads are batched in the GUI render type and flushed at the end, before the eyelid
        // fills that follow.
        VertexConsumer vc = g.bufferSource().getBuffer(RenderType.gui());
        Matrix4f m = g.pose().last().pose();
        for (int i = 0; i < EDGE_STRIPS; i++) {
            // Strip i spans depths d0 to d1 as fractions of reach; neighbours share a colour at
            // their border, so the bands join without steps.
            float d0 = i / (float) EDGE_STRIPS;
            float d1 = (i + 1) / (float) EDGE_STRIPS;
            int c0 = red(edge(d0) * alpha);
            int c1 = red(edge(d1) * alpha);
            float a = reach * d0;
            float b = reach * d1;
            // Top, bottom, left and right; the full-length strips overlap in the corners, where
            // their alpha stacks.
            quad(vc, m, 0, a, w, b, c0, c0, c1, c1);
            quad(vc, m, 0, h - b, w, h - a, c1, c1, c0, c0);
            quad(vc, m, a, 0, b, h, c0, c1, c1, c0);
            quad(vc, m, w - b, 0, w - a, h, c1, c0, c0, c1);
        }
        g.flush();
    }

    /** Edge alpha at a depth: 215/255 at the rim, falling off inward. */
    static float edge(float depth) {
        // Depth 0 gives about 0.84, depth 0.5 gives 0.84 × 0.19 ≈ 0.16, depth 1 gives 0.
        return (EDGE_ALPHA / 255.0F) * (float) Math.pow(1.0F - depth, EDGE_POWER);
    }

    private static int red(float alpha) {
        // Example: alpha 0.5 rounds to 128, giving 0x80B41608.
        return Mth.clamp(Math.round(alpha * 255.0F), 0, 255) << 24 | RED;
    }

    /** One gradient quad: {@code (x0,y0)} takes {@code topLeft}, {@code (x1,y0)} {@code topRight}, and so on. */
    private static void quad(VertexConsumer vc, Matrix4f m, float x0, float y0, float x1, float y1,
                             int topLeft, int topRight, int bottomRight, int bottomLeft) {
        // Vertices go top-left, bottom-left, bottom-right, top-right.
        vc.addVertex(m, x0, y0, 0).setColor(topLeft);
        vc.addVertex(m, x0, y1, 0).setColor(bottomLeft);
        vc.addVertex(m, x1, y1, 0).setColor(bottomRight);
        vc.addVertex(m, x1, y0, 0).setColor(topRight);
    }

    private static void onCamera(ViewportEvent.ComputeCameraAngles event) {
        // Sway 4.5 gives roll up to ±4.5°, yaw ±3.15° and pitch ±1.8°; their different rates and
        // phases keep the axes out of step.
        if (sway <= 0.01F) {
            return;
        }
        double t = time((float) event.getPartialTick());
        event.setRoll(event.getRoll() + sway * (float) Math.sin(t * 1.2));
        event.setYaw(event.getYaw() + sway * 0.7F * (float) Math.sin(t * 0.8 + 1.0));
        event.setPitch(event.getPitch() + sway * 0.4F * (float) Math.sin(t * 0.95 + 2.0));
    }

    private static void onFov(ViewportEvent.ComputeFov event) {
        if (sway <= 0.01F) {
            return;
        }
        double t = time((float) event.getPartialTick());
        // Sway 4.5 scales the FOV by at most ±2.7%.
        event.setFOV(event.getFOV() * (1.0 + 0.006 * sway * Math.sin(t * 1.7)));
    }
}

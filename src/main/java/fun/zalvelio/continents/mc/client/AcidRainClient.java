package fun.zalvelio.continents.mc.client;

import fun.zalvelio.continents.mc.AcidRainPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Acid-rain state on the client, eased towards the server's target so the tint fades in and out
 * instead of snapping. The base (vanilla) colours are NOT stored: each frame the hooks are given the
 * vanilla colour and we lerp towards the acid tint by the current strength - so a change of time of
 * day can never leave the sky permanently tinted.
 */
public final class AcidRainClient {
    /** Tint strength per client tick; a full 0->1 fade takes 40 ticks. */
    private static final float FADE = 1f / 40f;

    /**
     * Blend fraction at full strength, so the fog moves at most 30% and the sky at most 22% of the
     * way to the tint.
     */
    private static final float FOG = 0.30f;
    private static final float SKY = 0.22f;

    private static volatile float target;
    /** Default tint, a sickly yellow-green. */
    private static volatile int targetColour = 0x9CFF57;
    private static float strength;
    private static float red = 0.6f;
    private static float green = 1.0f;
    private static float blue = 0.34f;

    private AcidRainClient() {}

    public static void init() {
        NeoForge.EVENT_BUS.addListener(AcidRainClient::onClientTick);
        // LOW priority runs after normal-priority fog listeners, so the blend starts from their
        // colour.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOW, AcidRainClient::onFogColor);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> {
            // Cleared on logout so the next world starts untinted instead of fading out an old
            // shower.
            target = 0f;
            strength = 0f;
        });
    }

    public static void handle(AcidRainPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Clamped so an out-of-range payload cannot push the eased strength past full tint.
            target = Mth.clamp(payload.strength(), 0f, 1f);
            targetColour = payload.colour();
        });
    }

    /** Eases the strength and the tint colour a step towards the server's target. */
    private static void onClientTick(ClientTickEvent.Post event) {
        // With no level the strength drops at once, so the next world fades in from nothing.
        if (Minecraft.getInstance().level == null) {
            strength = 0f;
            return;
        }
        // Read once so all three channels come from the same colour. For example, 0x9CFF57 unpacks
        // to about 0.61, 1.0, 0.34.
        int c = targetColour;
        float r = ((c >> 16) & 0xFF) / 255f;
        float g = ((c >> 8) & 0xFF) / 255f;
        float b = (c & 0xFF) / 255f;
        // With no rain yet, take the target tint directly instead of easing from the previous one.
        if (strength <= 0f) {
            red = r;
            green = g;
            blue = b;
        } else {
            // Each channel moves at most FADE per tick, so a full colour swing also takes 40
            // ticks.
            red += Mth.clamp(r - red, -FADE, FADE);
            green += Mth.clamp(g - green, -FADE, FADE);
            blue += Mth.clamp(b - blue, -FADE, FADE);
        }
        // The outer clamp keeps the strength in 0..1 even if a step overshoots.
        strength = Mth.clamp(strength + Mth.clamp(target - strength, -FADE, FADE), 0f, 1f);
    }

    /** Eased strength, following the fade. */
    public static float strength() {
        return strength;
    }

    public static float red() {
        return red;
    }

    public static float green() {
        return green;
    }

    public static float blue() {
        return blue;
    }

    /** The sky colour lerped towards the acid tint by the rain strength (pure function of the vanilla colour). */
    public static Vec3 sky(Vec3 c) {
        float k = strength * SKY;
        // At zero strength the vanilla vector is returned as is.
        return k <= 0f
                ? c
                : new Vec3(
                        Mth.lerp(k, c.x, red * 0.6),
                        Mth.lerp(k, c.y, green * 0.6),
                        Mth.lerp(k, c.z, blue * 0.6));
    }

    /** The clouds lerped towards the acid tint (white keeps reading white), like {@link #sky}. */
    public static Vec3 clouds(Vec3 c) {
        // At full strength k = 0.22 * 1.5 = 0.33. Multiplying keeps darker clouds proportionally
        // darker.
        float k = strength * SKY * 1.5f;
        return k <= 0f
                ? c
                : new Vec3(
                        Mth.lerp(k, c.x, c.x * red),
                        Mth.lerp(k, c.y, c.y * green),
                        Mth.lerp(k, c.z, c.z * blue));
    }

    private static void onFogColor(ViewportEvent.ComputeFogColor event) {
        float k = strength * FOG;
        if (k <= 0f) {
            return;
        }
        // Blends towards a darkened mix of the vanilla fog and the acid tint.
        event.setRed(Mth.lerp(k, event.getRed(), event.getRed() * 0.5f + red * 0.35f));
        event.setGreen(Mth.lerp(k, event.getGreen(), event.getGreen() * 0.5f + green * 0.35f));
        event.setBlue(Mth.lerp(k, event.getBlue(), event.getBlue() * 0.5f + blue * 0.35f));
    }
}

/*
 * Eases a strength the server sends into a felt intensity, and uses it to shake the camera and, at
 * 0.3 and above, to sway the strafe input. handle stores the server's values on the main thread
 * and onClientTick moves intensity toward target. The camera and input listeners read intensity
 * together with the shake and stagger factors. All of them share these static fields, and nothing
 * runs until init has been called once.
 */
package fun.zalvelio.continents.mc.client;

import fun.zalvelio.continents.mc.QuakePayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The client's half of a quake: the strength the server sends at the player is eased in and
 * out, shakes the camera (a rumble below 0.3, a real shaking above) and makes the walk stagger,
 * each by the server's factor.
 */
public final class QuakeClient {

    /** Camera jolt in degrees at full strength. */
    private static final float SHAKE = 2.5F;

    /**
     * The server's latest strength, already clamped to 0..1; only handle and the logout listener
     * write it.
     */
    private static float target;
    /**
     * The eased value the effects actually use; only the tick listener moves it toward target,
     * apart from the logout reset.
     */
    private static float intensity;
    /** The server's camera shake and stagger factors. */
    private static float shake = 1.0F;
    private static float stagger = 1.0F;

    private QuakeClient() {
    }

    public static void init() {
        NeoForge.EVENT_BUS.addListener(QuakeClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(QuakeClient::onCamera);
        NeoForge.EVENT_BUS.addListener(QuakeClient::onInput);
        // Leaving a world zeroes both strengths at once, so the next world starts still instead of
        // fading out; shake and stagger keep the last values received.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> {
            target = 0.0F;
            intensity = 0.0F;
        });
    }

    public static void handle(QuakePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            target = Mth.clamp(payload.intensity(), 0.0F, 1.0F);
            shake = Math.max(0.0F, payload.shake());
            stagger = Math.max(0.0F, payload.stagger());
        });
    }

    /** The shaking felt now, 0 when still. */
    public static float intensity() {
        return intensity;
    }

    /**
     * The step toward target is clamped both ways, so intensity lands exactly on target: rising
     * from 0 toward 0.5 it reads 0.1, 0.2 and so on, stopping at 0.5 after five ticks.
     */
    private static void onClientTick(ClientTickEvent.Post event) {
        // A quake sets in within half a second and dies away over about two.
        intensity += Mth.clamp(target - intensity, -0.025F, 0.1F);
    }

    private static void onCamera(ViewportEvent.ComputeCameraAngles event) {
        if (intensity <= 0.005F) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // t is in seconds. With shake 1 the amplitude k below is 2.5·0.09 ≈ 0.23 degrees at
        // intensity 0.3 and 2.5 degrees at full strength; yaw takes 0.6 of it and roll 0.4.
        double t = mc.player == null ? 0.0 : (mc.player.tickCount + event.getPartialTick()) / 20.0;
        // Grows with the square, so a rumble stays a tremor.
        float k = SHAKE * shake * intensity * intensity;
        // Sums of unrelated frequencies read as random jolts rather than a swing.
        event.setPitch(event.getPitch() + k * (float) (Math.sin(t * 37.0) + 0.5 * Math.sin(t * 71.0 + 2.0)));
        event.setYaw(event.getYaw() + k * 0.6F * (float) (Math.sin(t * 29.0 + 1.0) + 0.5 * Math.sin(t * 53.0)));
        event.setRoll(event.getRoll() + k * 0.4F * (float) Math.sin(t * 43.0 + 3.0));
    }

    /** While it shakes, the ground swings the walk from side to side. */
    private static void onInput(MovementInputUpdateEvent event) {
        if (intensity < 0.3F || stagger <= 0.0F || !(event.getEntity() instanceof LocalPlayer player)) {
            return;
        }
        Input in = event.getInput();
        if (in.forwardImpulse == 0.0F && in.leftImpulse == 0.0F) {
            return;
        }
        double t = player.tickCount / 20.0;
        float sway = (float) (Math.sin(t * 5.0) + 0.6 * Math.sin(t * 11.0 + 1.0)) * 0.35F;
        // The sway peaks at (1 + 0.6)·0.35 = 0.56 before it is scaled by intensity and stagger;
        // the clamp keeps the strafe impulse within -1..1.
        in.leftImpulse = Mth.clamp(in.leftImpulse + sway * intensity * stagger, -1.0F, 1.0F);
    }
}

package fun.zalvelio.continents.mc.client;

import fun.zalvelio.continents.mc.QuakePayload;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The client's half of a quake: the strength the server sends at the player is eased in and
 * out, and shakes the camera, a rumble below 0.3 and a real shaking above.
 */
public final class QuakeClient {

    /** Camera jolt in degrees at full strength. */
    private static final float SHAKE = 2.5F;

    private static float target;
    private static float intensity;

    private QuakeClient() {
    }

    public static void init() {
        NeoForge.EVENT_BUS.addListener(QuakeClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(QuakeClient::onCamera);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> {
            target = 0.0F;
            intensity = 0.0F;
        });
    }

    public static void handle(QuakePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> target = Mth.clamp(payload.intensity(), 0.0F, 1.0F));
    }

    /** The shaking felt now, 0 when still. */
    public static float intensity() {
        return intensity;
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        // A quake sets in within half a second and dies away over about two.
        intensity += Mth.clamp(target - intensity, -0.025F, 0.1F);
    }

    private static void onCamera(ViewportEvent.ComputeCameraAngles event) {
        if (intensity <= 0.005F) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        double t = mc.player == null ? 0.0 : (mc.player.tickCount + event.getPartialTick()) / 20.0;
        // Grows with the square, so a rumble stays a tremor.
        float k = SHAKE * intensity * intensity;
        // Sums of unrelated frequencies read as random jolts rather than a swing.
        event.setPitch(event.getPitch() + k * (float) (Math.sin(t * 37.0) + 0.5 * Math.sin(t * 71.0 + 2.0)));
        event.setYaw(event.getYaw() + k * 0.6F * (float) (Math.sin(t * 29.0 + 1.0) + 0.5 * Math.sin(t * 53.0)));
        event.setRoll(event.getRoll() + k * 0.4F * (float) Math.sin(t * 43.0 + 3.0));
    }
}

package fun.zalvelio.cores.client;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ViewportEvent;

/** Storm impact shake: narrows the field of view and kicks the camera roll and pitch. */
@EventBusSubscriber(modid = "trcores", value = Dist.CLIENT)
public final class StormImpact {
    private StormImpact() {
    }

    /** The shock's visible strength: a sharp spike settling to a lingering share, scaled by the screen-effects option. */
    static float amount(float partial) {
        var mc = Minecraft.getInstance();
        // No world or player means no shake.
        if (mc.level == null || mc.player == null) {
            return 0.0F;
        }
        StormWeather.Impact frame = StormWeather.impactFrame(mc.player.position(), partial);
        // At phase 0 the factor is 1; it settles toward 0.15, with phase 0.1 giving about 0.32.
        return frame.amount() * (0.15F + 0.85F * (float) Math.exp(-frame.phase() * 16.0F))
                * mc.options.screenEffectScale().get().floatValue();
    }

    @SubscribeEvent
    public static void fov(ViewportEvent.ComputeFov event) {
        if (!event.usedConfiguredFov()) {
            return;
        }
        float a = amount((float) event.getPartialTick());
        // At full strength the view narrows by 7.5%.
        event.setFOV(event.getFOV() * (1.0 - 0.075 * a));
    }

    @SubscribeEvent
    public static void kick(ViewportEvent.ComputeCameraAngles event) {
        float a = amount((float) event.getPartialTick());
        // No shock leaves the camera angles untouched.
        if (a <= 0.0F) {
            return;
        }
        event.setRoll(event.getRoll() + a * 1.8F);
        event.setPitch(event.getPitch() - a * 1.1F);
    }
}

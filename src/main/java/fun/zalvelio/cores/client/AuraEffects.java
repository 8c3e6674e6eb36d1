/*
 * Tracks one heat aura per started non-frost awakening and folds them into a single heat strength
 * at the player's position for the screen pass. start records an aura's start tick and length;
 * heat evaluates each aura on the activation clock, prunes expired ones and keeps the strongest;
 * stop and logout drop them.
 */
package fun.zalvelio.cores.client;

import fun.zalvelio.cores.ActivationClock;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/** Heat envelope of running non-frost awakenings, weighted by the player's distance. */
@EventBusSubscriber(modid = "trcores", value = Dist.CLIENT)
public final class AuraEffects {
    private record Aura(BlockPos pos, long start, int ticks) {}

    private static final List<Aura> HEAT = new ArrayList<>();
    private static ClientLevel level;

    private AuraEffects() {}

    public static void start(BlockPos pos, boolean frost, int ticks) {
        ClientLevel live = Minecraft.getInstance().level;
        if (live == null || frost) return;
        // A new client level clears the list, so auras never carry across worlds.
        if (live != level) { HEAT.clear(); level = live; }
        // There is no dedupe here, so repeated starts at one position stack, and stop removes all
        // of them.
        HEAT.add(new Aura(pos.immutable(), live.getGameTime(), ticks));
    }

    public static void stop(BlockPos pos) {
        HEAT.removeIf(aura -> aura.pos().equals(pos));
    }

    public static float heat(ClientLevel live, Vec3 player, long gameTime, float partial) {
        if (HEAT.isEmpty() || live != level) return 0F;
        float value = 0F;
        for (Iterator<Aura> it = HEAT.iterator(); it.hasNext();) {
            Aura aura = it.next();
            float p = ActivationClock.progress(gameTime - aura.start() + partial, aura.ticks());
            // Expired auras are pruned here, during the query, not on a tick.
            if (p > 1F) { it.remove(); continue; }
            if (p < 0F) continue;
            // Closeness is 1 within 4 blocks, 0.5 at 7 and 0 from 10 on; for example, distance 8
            // gives (10-8)/6 = 0.33.
            float close = Mth.clamp((10F - (float) player.distanceTo(Vec3.atCenterOf(aura.pos()))) / 6F, 0F, 1F);
            if (close <= 0F) continue;
            // The ease argument goes from 0 at p=0.35 to 1 at p=0.53, then the fall starts at 0.55
            // over 0.30 of progress; overlapping auras keep the maximum of 0.55 × closeness ×
            // envelope, not a sum.
            float envelope = p < 0.55F ? Fx.ease((p - 0.35F) / 0.18F)
                    : 1F - Fx.ease((p - 0.55F) / 0.30F);
            value = Math.max(value, 0.55F * close * envelope);
        }
        return value;
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        HEAT.clear();
        level = null;
    }
}

package fun.zalvelio.continents.mc.client;

import fun.zalvelio.continents.mc.GasPayload;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client side of the gas: holds the synced sections, shows the fog near the
 * player, and throws free-floating gas particles into the air.
 */
public final class GasClient {

    /** Attempts per client tick to find a spot for a gas particle. */
    private static final int TRIES = 70;
    /** Most gas particles thrown per client tick. */
    private static final int CLOUDS = 8;
    /** How far, in blocks, a particle search may reach from the player. */
    private static final int REACH = 18;

    /** Fog distance once submerged — the cloud hides what is behind it. */
    private static final float FOG_END = 5.0F;
    /**
     * Near edge below zero, so at full immersion the fog already has density at the camera itself.
     */
    private static final float FOG_START = -2.0F;
    /** The gas's own murky green. */
    private static final float FOG_RED = 0.34F;
    private static final float FOG_GREEN = 0.72F;
    private static final float FOG_BLUE = 0.16F;
    /** Immersion change per client tick. */
    private static final float FADE = 0.1F;

    private static final RandomSource RANDOM = RandomSource.create();

    /**
     * Replaced whole and never changed in place, so the tick reads one consistent map. Keys come
     * from SectionPos.asLong, and each value holds one bit per block of a 16×16×16 section.
     */
    private static volatile Map<Long, long[]> sections = Map.of();
    /** Eased immersion — 0 clear air … 1 deep in the cloud. */
    private static float share;

    private GasClient() {
    }

    public static void init() {
        NeoForge.EVENT_BUS.addListener(GasClient::onClientTick);
        // Low priority, so these run after normal listeners and blend from the values those left.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOW, GasClient::onFog);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOW, GasClient::onFogColor);
        // Logging out drops the cloud and the fog, so the next world starts clear.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> {
            sections = Map.of();
            share = 0.0F;
        });
    }

    public static void handle(GasPayload payload, IPayloadContext context) {
        // The map is swapped whole, so a section missing from the payload counts as gas-free once
        // this runs.
        context.enqueueWork(() -> {
            Map<Long, long[]> next = new HashMap<>();
            for (GasPayload.Section s : payload.sections()) {
                next.put(s.key(), s.bits());
            }
            sections = next;
        });
    }

    /** Whether the block at {@code x, y, z} lies inside a synced gas cloud. */
    static boolean gasAt(int x, int y, int z) {
        // x >> 4 floors, so x = -1 falls in section -1 at local 15, matching the & 15 below.
        long[] bits = sections.get(SectionPos.asLong(x >> 4, y >> 4, z >> 4));
        if (bits == null) {
            return false;
        }
        // Bit index is y·256 + z·16 + x, in 0..4095. Local (3, 1, 2) gives 291, which is word 4,
        // bit 35.
        int i = ((y & 15) << 8) | ((z & 15) << 4) | (x & 15);
        return ((bits[i >> 6] >>> (i & 63)) & 1L) != 0;
    }

    /** How immersed the camera is, 0..1. */
    public static float share() {
        return share;
    }

    /**
     * Ease the immersion to the truth — every tick, paused or not, so the
     * fog can never freeze with the game — and throw particles while the
     * player is free to watch them.
     */
    @SuppressWarnings("resource")
    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || sections.isEmpty()) {
            // With no world or no gas, fade out over up to ten ticks instead of snapping clear.
            share = Math.max(0.0F, share - FADE);
            return;
        }
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        BlockPos eye = BlockPos.containing(cam);
        // Steps of 0.1 per tick, so going from clear to fully submerged takes ten ticks.
        share = Mth.clamp(share + (gasAt(eye.getX(), eye.getY(), eye.getZ()) ? FADE : -FADE), 0.0F, 1.0F);

        if (mc.isPaused()) {
            return;
        }
        int made = 0;
        for (int i = 0; i < TRIES && made < CLOUDS; i++) {
            // The first third of the tries stay close; the rest reach further out.
            int reach = i < TRIES / 3 ? REACH / 3 : REACH;
            int x = eye.getX() + RANDOM.nextInt(reach * 2 + 1) - reach;
            // Height spans half the horizontal reach: ±9 at reach 18, ±3 at reach 6.
            int y = eye.getY() + RANDOM.nextInt(reach + 1) - reach / 2;
            int z = eye.getZ() + RANDOM.nextInt(reach * 2 + 1) - reach;
            if (!gasAt(x, y, z)) {
                continue;
            }
            // Emit only into empty space, so gas never pops out inside walls.
            if (!mc.level.getBlockState(new BlockPos(x, y, z)).isAir()) {
                continue;
            }
            mc.particleEngine.add(new GasParticle(mc.level,
                    x + RANDOM.nextDouble(), y + RANDOM.nextDouble() * 0.7, z + RANDOM.nextDouble(),
                    (RANDOM.nextDouble() - 0.5) * 0.012,
                    (RANDOM.nextDouble() - 0.4) * 0.006,
                    (RANDOM.nextDouble() - 0.5) * 0.012));
            made++;
        }
    }

    /** Once submerged, the terrain fog ends a few blocks out. */
    private static void onFog(ViewportEvent.RenderFog event) {
        if (share <= 0.0F || event.getMode() != FogRenderer.FogMode.FOG_TERRAIN) {
            return;
        }
        float far = event.getFarPlaneDistance();
        // The far edge only ever moves in. At share 1 it is min(far, 5); at 0.5 it is halfway
        // there.
        event.setFarPlaneDistance(Mth.lerp(share, far, Math.min(far, FOG_END)));
        event.setNearPlaneDistance(Mth.lerp(share, event.getNearPlaneDistance(), FOG_START));
        // The event must be cancelled or the new distances are not applied.
        event.setCanceled(true);
    }

    /** Tints the fog colour toward the gas's green as the camera sinks in. */
    private static void onFogColor(ViewportEvent.ComputeFogColor event) {
        if (share <= 0.0F) {
            return;
        }
        event.setRed(Mth.lerp(share, event.getRed(), FOG_RED));
        event.setGreen(Mth.lerp(share, event.getGreen(), FOG_GREEN));
        event.setBlue(Mth.lerp(share, event.getBlue(), FOG_BLUE));
    }
}

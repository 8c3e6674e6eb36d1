package fun.zalvelio.continents.mc.client;

import fun.zalvelio.continents.mc.CursedIsland;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The client's half of the cursed island: a share that ramps in while the player stands in its
 * biome and out again outside, and the darker clouds, sky and closer fog that follow it.
 */
public final class CursedClient {
    /** The terrain fog is pulled in to at most this many blocks inside the island. */
    private static final float FOG_END = 96.0F;

    /** Where the fog starts, as a share of its end. */
    private static final float FOG_START_SHARE = 0.15F;

    /** One sixtieth a tick: the full change takes three seconds. */
    private static final float FADE = 1.0F / 60.0F;

    /** How far the island has taken over, from 0 to 1. */
    private static float share;

    /** The clouds are scaled toward this share of their value. */
    private static final double CLOUDS = 0.32;

    /** The sky darkens to this much of its brightness, and no more. */
    private static final double SKY = 0.6;

    private CursedClient() {}

    public static void init() {
        NeoForge.EVENT_BUS.addListener(CursedClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(CursedClient::onFog);
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();

        // False without a level or player, so the share fades out between worlds.
        boolean inside = mc.level != null && mc.player != null
                && mc.level.getBiome(mc.player.blockPosition()).is(CursedIsland.BIOME);
        // With the clamp, a full change either way takes 60 ticks.
        share = Mth.clamp(share + (inside ? FADE : -FADE), 0.0F, 1.0F);
    }

    /** {@code 0} outside; reaches {@code 1} after three seconds on the island. */
    public static float share() {
        return share;
    }

    /** The clouds, scaled toward {@link #CLOUDS} of themselves by the current share. */
    public static Vec3 clouds(Vec3 c) {
        if (share <= 0.0F) return c;
        double k = share;
        // At full share the channels scale by 0.32, 0.3328 and 0.352, keeping a little more blue.
        return new Vec3(
                Mth.lerp(k, c.x, c.x * CLOUDS),
                Mth.lerp(k, c.y, c.y * CLOUDS * 1.04),
                Mth.lerp(k, c.z, c.z * CLOUDS * 1.1));
    }

    /** The darkened sky — down to {@link #SKY} of its brightness while the island has hold. */
    public static Vec3 sky(Vec3 c) {
        // A share of 0.5 scales the sky by 0.8.
        return share <= 0.0F ? c : c.scale(Mth.lerp(share, 1.0, SKY));
    }

    /** Pulls the terrain fog in close, whatever distance the player configured. */
    private static void onFog(ViewportEvent.RenderFog event) {
        if (share <= 0.0F) return;
        // Terrain fog only.
        if (event.getMode() != FogRenderer.FogMode.FOG_TERRAIN) return;

        float far = event.getFarPlaneDistance();
        // min keeps the fog from ever reaching farther than the player's own distance.
        float end = Math.min(far, FOG_END);

        event.setFarPlaneDistance(Mth.lerp(share, far, end));
        // At full share the fog starts at 0.15 of its end: 14.4 blocks when the end is 96.
        event.setNearPlaneDistance(Mth.lerp(share, event.getNearPlaneDistance(), end * FOG_START_SHARE));
        // The event must be cancelled for the new distances to apply.
        event.setCanceled(true);
    }
}

/*
 * Plays dragon fight music on the client in the End. Each tick it looks at every tracked dragon
 * with a tier above 0 and gives each a volume from its horizontal distance to the fight origin,
 * faded further during death. It picks the highest tier, then the loudest dragon within that tier.
 * One looping Loop instance per chosen tier is started, or replaced when the tier changes or the
 * sound stopped, and its goal volume is updated every tick. Loop ramps toward that goal and fades
 * itself out once marked done. While a live loop plays, vanilla music selection is cleared.
 */
package fun.zalvelio.cores.client;

import fun.zalvelio.cores.CoreRegistry;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.SelectMusicEvent;

/**
 * Hudba souboje s drakem v Endu: skladba podle nejvyššího stupně draka v dosahu,
 * hlasitost slábne se vzdáleností od středu souboje a při smrti draka.
 */
@EventBusSubscriber(modid = "trcores", value = Dist.CLIENT)
public final class DragonMusic {

    private DragonMusic() {}

    /**
     * Distances in blocks: full volume up to 150, fading linearly to silent at 200.
     */
    private static final double IN = 150, OUT = 200;
    private static final float VOLUME = 0.62f;
    /**
     * The current loop, or null when none is wanted; a loop marked done is dropped here but keeps
     * ticking until it stops itself.
     */
    private static Loop loop;
    /**
     * The tier of the current loop, with 0 for none; a change restarts the track.
     */
    private static int playing;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        LocalPlayer player = mc.player;
        int tier = 0;
        float volume = 0;
        if (level != null && player != null && level.dimension() == Level.END && DragonClient.active()) {
            for (Map.Entry<Integer, DragonClient.Look> e : DragonClient.looks().entrySet()) {
                Entity entity = level.getEntity(e.getKey());
                if (!(entity instanceof EnderDragon dragon) || e.getValue().tier <= 0) continue;
                BlockPos o = dragon.getFightOrigin();
                // Horizontal distance only, measured to the centre of the origin block.
                double d = Math.hypot(player.getX() - o.getX() - 0.5, player.getZ() - o.getZ() - 0.5);
                // For example d = 175 gives (175 - 150) / 50 = 0.5, so v = 0.5. Distances at or
                // below 150 clamp to 1 and those at or above 200 clamp to 0.
                float v = (float) Mth.clampedLerp(1, 0, (d - IN) / (OUT - IN));
                if (dragon.dragonDeathTime > 0)
                    v *= Mth.clamp((200 - dragon.dragonDeathTime) / 120f, 0, 1);
                // Near-silent dragons are ignored. A higher tier always wins, and within the same
                // tier the louder dragon wins.
                if (v > 0.01f && (e.getValue().tier > tier
                        || e.getValue().tier == tier && v > volume)) {
                    tier = e.getValue().tier;
                    volume = v;
                }
            }
        }
        if (tier > 0) {
            // A new loop starts when none exists, the old one has stopped, or the tier changed.
            if (loop == null || loop.isStopped() || playing != tier) {
                // The outgoing loop fades out by itself rather than being cut off.
                if (loop != null) loop.done = true;
                // The music list is zero-based, so tier 1 uses entry 0.
                loop = new Loop(CoreRegistry.DRAGON_MUSIC.get(tier - 1).get());
                playing = tier;
                mc.getSoundManager().play(loop);
            }
            // Only the target changes here; Loop.tick moves the real volume toward it.
            loop.goal = VOLUME * volume;
        } else if (loop != null) {
            // Fades the loop out and forgets it, so a later tick with a tier starts a fresh
            // instance.
            loop.done = true;
            loop = null;
            playing = 0;
        }
    }

    /**
     * A loop that is fading out or stopped no longer suppresses music, so normal music may return
     * during the fade.
     */
    @SubscribeEvent
    public static void onSelectMusic(SelectMusicEvent event) {
        // Během dračí hudby potlačí běžnou hudbu hry.
        if (loop != null && !loop.done && !loop.isStopped()) event.setMusic(null);
    }

    /**
     * Uses the records channel, so its volume slider applies on top of the volume computed here.
     */
    private static final class Loop extends AbstractTickableSoundInstance {
        float goal;
        boolean done;

        Loop(SoundEvent sound) {
            super(sound, SoundSource.RECORDS, RandomSource.create());
            looping = true;
            delay = 0;
            // Starts near silence and ramps up; at 0.02 per tick, reaching 0.62 from 0.01 takes
            // about 31 ticks.
            volume = 0.01f;
            // No attenuation and relative positioning make it play the same at the listener
            // wherever the player stands.
            attenuation = SoundInstance.Attenuation.NONE;
            relative = true;
        }

        @Override
        public void tick() {
            if (done) {
                // Falls by 0.015 per tick, so from 0.62 it stops after about 41 ticks.
                volume -= 0.015f;
                if (volume <= 0.01f) stop();
            } else {
                // Moves toward goal by at most 0.02 per tick in either direction, which smooths
                // the per-tick volume changes.
                volume += Mth.clamp(goal - volume, -0.02f, 0.02f);
            }
        }
    }
}

package fun.zalvelio.cores.activation;

import fun.zalvelio.cores.CoreRegistry;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * Plays the mod's sculk sounds, swapping some of them for their vanilla
 * sculk and warden counterparts.
 */
final class SculkAcoustics {

    private SculkAcoustics() {}

    /**
     * Only the four mod sculk sounds are swapped, each with its own fixed volume and pitch, so the
     * caller's volume and pitch are used only for other events.
     */
    static void play(ServerLevel level, Vec3 pos, SoundEvent event, float volume, float pitch) {
        if (event == CoreRegistry.SOUND_SCULK_LISTEN.get()) {
            vanilla(level, pos, "block.sculk_sensor.clicking", 1.0F, 1.0F);
        } else if (event == CoreRegistry.SOUND_SCULK_CHARGE.get()) {
            vanilla(level, pos, "entity.warden.sonic_charge", 1.0F, 1.0F);
        } else if (event == CoreRegistry.SOUND_SCULK_BOOM.get()) {
            vanilla(level, pos, "entity.warden.sonic_boom", 1.5F, 1.0F);
        } else if (event == CoreRegistry.SOUND_SCULK_HEARTBEAT.get()) {
            vanilla(level, pos, "entity.warden.heartbeat", 1.0F, 1.0F);
        } else {
            raw(level, pos, event, volume, pitch);
        }
    }

    /** An impulse sound, pitched lower with each index, followed by a sonic boom. */
    static void impulse(ServerLevel level, Vec3 pos, int index) {
        // Pitch drops 0.025 per index: index 0 plays at 1.0 and index 4 at 0.9.
        raw(level, pos, CoreRegistry.SOUND_SCULK_IMPULSE.get(), 4.0F, 1.0F - index * 0.025F);
        vanilla(level, pos, "entity.warden.sonic_boom", 3.0F, 1.0F);
    }

    /** A sound looked up in the vanilla namespace; skipped if it is not registered. */
    static void vanilla(ServerLevel level, Vec3 pos, String path, float volume, float pitch) {
        SoundEvent event = BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.withDefaultNamespace(path));
        if (event != null) raw(level, pos, event, volume, pitch);
    }

    private static void raw(ServerLevel level, Vec3 pos, SoundEvent event, float volume, float pitch) {
        // A null player sends the sound to every nearby player.
        level.playSound(null, pos.x, pos.y, pos.z, event, SoundSource.BLOCKS, volume, pitch);
    }
}

// Stand-in for NeoForge: only what this project calls; no game logic.
package net.neoforged.neoforge.event;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class PlayLevelSoundEvent extends Event implements ICancellableEvent {
    private final Level level;
    /**
     * Unlike NeoForge, there are no setters and no pitch, so listeners cannot change the sound,
     * source or volume.
     */
    private Holder<SoundEvent> sound;
    private SoundSource source;
    private float newVolume;

    protected PlayLevelSoundEvent(Level level, Holder<SoundEvent> sound, SoundSource source, float volume) {
        this.level = level;
        this.sound = sound;
        this.source = source;
        this.newVolume = volume;
    }

    public Level getLevel() { return level; }
    public Holder<SoundEvent> getSound() { return sound; }
    public SoundSource getSource() { return source; }
    public float getNewVolume() { return newVolume; }

    public static class AtEntity extends PlayLevelSoundEvent {
        private final Entity entity;

        public AtEntity(Entity entity, Holder<SoundEvent> sound, SoundSource source, float volume) {
            super(entity.level(), sound, source, volume);
            this.entity = entity;
        }

        public Entity getEntity() { return entity; }
    }

    public static class AtPosition extends PlayLevelSoundEvent {
        private final Vec3 position;

        public AtPosition(Level level, Vec3 position, Holder<SoundEvent> sound, SoundSource source, float volume) {
            super(level, sound, source, volume);
            this.position = position;
        }

        public Vec3 getPosition() { return position; }
    }
}

// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/** A sound the client can play. */
public record SoundEvent(ResourceLocation location) {
    public static SoundEvent createVariableRangeEvent(ResourceLocation location) { return new SoundEvent(location); }

    public ResourceLocation getLocation() { return location; }
}

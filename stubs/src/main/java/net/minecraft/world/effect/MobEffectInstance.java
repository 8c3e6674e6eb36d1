// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

/** An effect to apply for some ticks at some amplifier (nothing applies it here). */
public class MobEffectInstance {
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) { this(effect, duration, amplifier, false, true, true); }

    /**
     * Every argument is dropped, so the instance holds no effect, duration or amplifier.
     */
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {}
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) { this(effect, duration, amplifier, ambient, visible, visible); }
}

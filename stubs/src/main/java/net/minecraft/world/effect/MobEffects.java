// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public final class MobEffects {
    /**
     * Each is a direct holder of a bare effect, not a registered one.
     */
    public static final Holder<MobEffect> BLINDNESS = Holder.direct(new MobEffect());
    public static final Holder<MobEffect> DARKNESS = Holder.direct(new MobEffect());
    public static final Holder<MobEffect> LEVITATION = Holder.direct(new MobEffect());
    public static final Holder<MobEffect> MOVEMENT_SLOWDOWN = Holder.direct(new MobEffect());

    private MobEffects() {}
    public static final Holder<MobEffect> MOVEMENT_SPEED = Holder.direct(new MobEffect());
    public static final Holder<MobEffect> NIGHT_VISION = Holder.direct(new MobEffect());
}

/*
 * Picks a background sound for a core activation run from its style and size, then hands a
 * tickable instance to the client sound manager, which calls its tick each client tick. The
 * instance shares the run object with ActivationEffects and reads its progress, skip flag and fade
 * start every tick. It stops itself once the world changes, the run is no longer the one
 * registered at its position, or progress leaves the range [0, 1).
 */
package fun.zalvelio.cores.client;

import fun.zalvelio.cores.ActivationClock;
import fun.zalvelio.cores.ActivationStyle;
import fun.zalvelio.cores.CoreRegistry;
import fun.zalvelio.cores.CoreSize;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * 核心啟動演出的背景長音：依演出風格與核心大小選出音效，並在演出期間調整音量。
 */
final class CoreSoundscape {
    private CoreSoundscape() {}

    /**
     * Each style pairs a full sound for LARGE with a small variant for any other size. The
     * exceptions are ENDER, which uses the vanilla portal ambient at every size, and HEART, which
     * checks hardHeart before absoluteHeart. The enum switch has no default, so a new style must
     * be added here before the code compiles.
     */
    static void start(ActivationEffects.Running run) {
        SoundEvent sound = switch (run.style) {
            case RESONANCE -> (run.size == CoreSize.LARGE ? CoreRegistry.SOUND_BLUE_CHARGE_SCENE
                    : CoreRegistry.SOUND_BLUE_CHARGE_SCENE_SMALL).get();
            case VERDANT -> (run.size == CoreSize.LARGE ? CoreRegistry.SOUND_GREEN_BED_SCENE
                    : CoreRegistry.SOUND_GREEN_BED_SCENE_SMALL).get();
            case STORM -> (run.size == CoreSize.LARGE ? CoreRegistry.SOUND_STORM_CHOIR_SCENE
                    : CoreRegistry.SOUND_STORM_CHOIR_SCENE_SMALL).get();
            case FROST -> (run.size == CoreSize.LARGE ? CoreRegistry.SOUND_FROST_CHARGE_SCENE
                    : CoreRegistry.SOUND_FROST_CHARGE_SCENE_SMALL).get();
            case DESERT -> (run.size == CoreSize.LARGE ? CoreRegistry.SOUND_SUN_CHARGE_SCENE
                    : CoreRegistry.SOUND_SUN_CHARGE_SCENE_SMALL).get();
            case CLASSIC -> (run.size == CoreSize.LARGE ? CoreRegistry.SOUND_CLASSIC_CHARGE_SCENE
                    : CoreRegistry.SOUND_CLASSIC_CHARGE_SCENE_SMALL).get();
            case SILENCE -> (run.size == CoreSize.LARGE ? CoreRegistry.SOUND_CLOCK_TICK_SCENE
                    : CoreRegistry.SOUND_CLOCK_TICK_SCENE_SMALL).get();
            case MATRIX -> (run.size == CoreSize.LARGE ? CoreRegistry.SOUND_MATRIX_CHARGE_SCENE
                    : CoreRegistry.SOUND_MATRIX_CHARGE_SCENE_SMALL).get();
            case ECHO -> null;
            case FORGE -> (run.size == CoreSize.LARGE ? CoreRegistry.SOUND_FORGE_CHARGE_SCENE
                    : CoreRegistry.SOUND_FORGE_CHARGE_SCENE_SMALL).get();
            case ENDER -> SoundEvents.PORTAL_AMBIENT;
            case PRISM -> (run.size == CoreSize.LARGE ? CoreRegistry.SOUND_PRISM_SCENE
                    : CoreRegistry.SOUND_PRISM_SCENE_SMALL).get();
            case ENCHANT -> (run.size == CoreSize.LARGE ? CoreRegistry.SOUND_ENCHANT_SCENE
                    : CoreRegistry.SOUND_ENCHANT_SCENE_SMALL).get();
            case HEART -> (run.hardHeart ? CoreRegistry.SOUND_HEART_SCENE_HARD
                    : run.absoluteHeart ? CoreRegistry.SOUND_HEART_SCENE_ABSOLUTE : CoreRegistry.SOUND_HEART_SCENE).get();
        };
        // ECHO yields null, so it never gets a sound instance.
        if (sound != null) {
            Minecraft.getInstance().getSoundManager().play(new Bed(run, sound));
        }
    }

    /**
     * 跟隨演出進度的背景音：依進度淡入淡出，演出被跳過、結束、移除或世界切換時停止。
     */
    private static final class Bed extends AbstractTickableSoundInstance {
        final ActivationEffects.Running run;
        /**
         * The level is captured at construction so that tick can notice a world switch by
         * comparing references.
         */
        final ClientLevel level;

        Bed(ActivationEffects.Running run, SoundEvent sound) {
            super(sound, SoundSource.BLOCKS, RandomSource.create());
            this.run = run;
            this.level = Minecraft.getInstance().level;
            // The sound is centred on the core block rather than placed at its corner.
            x = run.pos.getX() + 0.5;
            y = run.pos.getY() + 0.5;
            z = run.pos.getZ() + 0.5;
            // Only ENDER loops; the other sounds play once but are still cut short by stop() in
            // tick.
            looping = run.style == ActivationStyle.ENDER;
            delay = 0;
            // The sound starts almost silent, and tick overwrites this value on its first call.
            volume = 0.01F;
            if (run.style == ActivationStyle.ENDER) {
                pitch = 0.5F;
            }
        }

        @Override
        public void tick() {
            // The check compares by identity, so a newer run registered at the same position also
            // stops this sound.
            if (level == null || Minecraft.getInstance().level != level
                    || ActivationEffects.running(run.pos) != run) {
                stop();
                return;
            }
            if (run.presentationSkipped) {
                stop();
                return;
            }
            // Progress comes from the ticks elapsed since run.start measured against run.ticks.
            // Any value below 0 or at 1 or above ends the sound.
            float p = ActivationClock.progress(level.getGameTime() - run.start, run.ticks);
            if (p >= 1.0F || p < 0.0F) {
                stop();
                return;
            }
            // 稜鏡、附魔與心核幾乎立即起音、近尾聲才淡出；其餘風格較緩地淡入淡出
            float env = run.style == ActivationStyle.PRISM || run.style == ActivationStyle.ENCHANT
                    || run.style == ActivationStyle.HEART
                    ? Fx.in(p, 0.000F, 0.020F) * Fx.out(p, 0.950F, 0.050F)
                    : Fx.in(p, 0.010F, 0.120F) * Fx.out(p, 0.790F, 0.200F);
            // A negative presentationFadeAt means no early fade was requested. Otherwise the
            // envelope is scaled again by the ticks elapsed since the fade began, over a 12-tick
            // span.
            if (run.presentationFadeAt >= 0L) {
                env *= Fx.out(level.getGameTime() - run.presentationFadeAt, 0.0F, 12.0F);
            }
            // The peak level depends on the style. VERDANT, FROST, DESERT, CLASSIC and MATRIX fall
            // through to 0.25. SILENCE starts at 0.85 and is pulled down by up to 62% from
            // progress 0.5, so it ends at 0.85 × 0.38 ≈ 0.32.
            volume = env * (run.style == ActivationStyle.RESONANCE ? 0.22F
                    : run.style == ActivationStyle.STORM ? 0.15F
                    : run.style == ActivationStyle.SILENCE ? 0.85F * (1.0F - 0.62F * Fx.in(p, 0.5F, 0.08F))
                    : run.style == ActivationStyle.ECHO ? 0.0F
                    : run.style == ActivationStyle.FORGE ? 0.28F
                    : run.style == ActivationStyle.ENDER ? 0.32F
                    : (run.style == ActivationStyle.PRISM || run.style == ActivationStyle.ENCHANT) ? 0.30F
                    : run.style == ActivationStyle.HEART ? 0.40F
                    : 0.25F);
        }
    }
}

/*
 * Computes two values for a core's activation animation: the sphere's pitch in radians and the
 * height in blocks that its beam starts from. Both read the activation progress p and pick a curve
 * for each style, built from the Fx easing helpers and the style sequence classes. spherePitch
 * looks p up itself through ActivationEffects.progress, while beamBase takes p as an argument. For
 * frost and desert, beamBase hands off to the two private lift curves.
 */
package fun.zalvelio.cores.client;

import fun.zalvelio.cores.ActivationStyle;
import fun.zalvelio.cores.CoreSize;
import fun.zalvelio.cores.block.CoreBlockEntity;

/** Where an activating core aims: the sphere's pitch and the height its beam starts from. */
final class CoreAim {
    private CoreAim() {}

    /**
     * The result is -π/2 times a weight built from p. Styles outside the nine listed below return
     * 0, and so do cores with no running activation, which have a negative progress.
     */
    static float spherePitch(CoreBlockEntity core, float partialTick) {
        ActivationStyle style = core.color().style(core.size());
        if (style != ActivationStyle.FROST && style != ActivationStyle.DESERT
                && style != ActivationStyle.STORM && style != ActivationStyle.VERDANT
                && style != ActivationStyle.RESONANCE && style != ActivationStyle.SILENCE
                && style != ActivationStyle.MATRIX && style != ActivationStyle.PRISM
                && style != ActivationStyle.ENCHANT) return 0;
        float p = ActivationEffects.progress(core.getBlockPos(), partialTick);
        if (p < 0) return 0;
        if (style == ActivationStyle.RESONANCE || style == ActivationStyle.SILENCE
                || style == ActivationStyle.MATRIX) {
            // Resonance passes 0.08 and 0.2 to Fx.in, where silence and matrix pass 0.2 and 0.28.
            // All three share the Fx.out window of 0.82 and 0.16.
            float drop = Fx.in(p, style == ActivationStyle.RESONANCE ? 0.08F : 0.2F,
                            style == ActivationStyle.RESONANCE ? 0.2F : 0.28F)
                    * Fx.out(p, 0.82F, 0.16F);
            return -(float) Math.PI / 2F * drop;
        }
        if (style == ActivationStyle.VERDANT) {
            float drop = Fx.in(p, 0.16F, 0.28F) * Fx.out(p, 0.82F, 0.16F);
            return -(float) Math.PI / 2F * drop;
        }
        if (style == ActivationStyle.PRISM) return -(float) Math.PI / 2F * PrismSequence.lookUp(p);
        // The lookDown weight pushes the pitch positive and lookUp pushes it negative, so the two
        // can cancel each other.
        if (style == ActivationStyle.ENCHANT)
            return (float) Math.PI / 2F * EnchantSequence.lookDown(p)
                    - (float) Math.PI / 2F * EnchantSequence.lookUp(p);
        if (style == ActivationStyle.STORM) {
            float plunge = Fx.in(p, 0.12F, 0.32F) * Fx.out(p, 0.8F, 0.18F);
            return -(float) Math.PI / 2F * plunge;
        }
        // frost and desert: ease up, hold, ease back down
        float nod = p < 0.52F ? Fx.ease((p - 0.42F) / 0.10F)
                : p < 0.78F ? 1F : 1F - Fx.ease((p - 0.78F) / 0.16F);
        // The nod weight above rises while p goes from 0.42 to 0.52, since the ease argument runs
        // from 0 to 1 over a width of 0.10. It then holds until 0.78 and falls over the span 0.78
        // to 0.94.
        return -(float) Math.PI / 2F * nod;
    }

    /** Height of the beam's origin in blocks: the model's eye plane plus a style-specific lift. */
    static float beamBase(ActivationStyle style, CoreSize size, float p) {
        // Ender hands off entirely to EnderFx.coreEye. Every other branch starts from the eye
        // plane minus 0.12 blocks: LARGE gives 16.2/16 - 0.12 = 0.8925 and other sizes give
        // 10.2/16 - 0.12 = 0.5175. It then adds a lift in pixels divided by 16.
        if (style == ActivationStyle.ENDER) return EnderFx.coreEye(p, size == CoreSize.LARGE);
        if (style == ActivationStyle.PRISM)
            return (size == CoreSize.LARGE ? 16.2f : 10.2f) / 16f - 0.12f
                    + PrismSequence.lift(p) * (size == CoreSize.LARGE ? 22 : 12) / 16f;
        if (style == ActivationStyle.ENCHANT)
            return (size == CoreSize.LARGE ? 16.2f : 10.2f) / 16f - 0.12f
                    + EnchantSequence.lift(p) * (size == CoreSize.LARGE ? 20 : 12) / 16f;
        if (style == ActivationStyle.RESONANCE)
            return (size == CoreSize.LARGE ? 16.2f : 10.2f) / 16f - 0.12f
                    + Fx.ssmooth((p - 0.035f) / 0.25f) * (1f - Fx.ssmooth((p - 0.82f) / 0.16f))
                    * (size == CoreSize.LARGE ? 12 : 6) / 16f;
        // Silence and matrix lift 12 pixels when LARGE and 6 otherwise. The rise starts at p=0.08
        // with a width of 0.38, and the fall starts at 0.82.
        if (style == ActivationStyle.RESONANCE || style == ActivationStyle.SILENCE
                || style == ActivationStyle.MATRIX)
            return (size == CoreSize.LARGE ? 16.2f : 10.2f) / 16f - 0.12f
                    + Fx.ssmooth((p - 0.08f) / 0.38f) * (1f - Fx.ssmooth((p - 0.82f) / 0.16f))
                    * (size == CoreSize.LARGE ? 12 : 6) / 16f;
        if (style == ActivationStyle.VERDANT)
            return (size == CoreSize.LARGE ? 16.2f : 10.2f) / 16f - 0.12f
                    + Fx.ssmooth((p - 0.08f) / 0.36f) * (1f - Fx.ssmooth((p - 0.82f) / 0.16f))
                    * (size == CoreSize.LARGE ? 18 : 10) / 16f;
        if (style == ActivationStyle.STORM) {
            float lift = Fx.ssmooth((p - 0.04f) / 0.40f) * (1f - Fx.ssmooth((p - 0.80f) / 0.18f));
            return (size == CoreSize.LARGE ? 16.2f : 10.2f) / 16f - 0.12f
                    + lift * (size == CoreSize.LARGE ? 22f : 12f) / 16f;
        }
        float eye = (size == CoreSize.LARGE ? 16.2f : 10.2f) / 16f;
        // Frost lifts 9 or 6 pixels (LARGE first). Any other style not matched above, desert
        // included, lifts 14 or 8 pixels and uses liftDesert.
        float liftPx = style == ActivationStyle.FROST
                ? (size == CoreSize.LARGE ? 9f : 6f) : (size == CoreSize.LARGE ? 14f : 8f);
        float lift = style == ActivationStyle.FROST ? liftFrost(p) : liftDesert(p);
        return eye - 0.12f + lift * liftPx / 16f;
    }

    /**
     * Frost starts at -0.25 times liftPx; for LARGE that is -0.25 × 9/16 = -0.140625 blocks below
     * the base. It climbs while the ssmooth argument goes from 0 at p=0.53 to 1 at p=0.58. After
     * 0.80 it falls, reaching argument 1 at p=0.98.
     */
    private static float liftFrost(float p) {
        if (p <= 0.80f) return -0.25f + 1.25f * Fx.ssmooth((p - 0.53f) / 0.05f);
        return 1f - Fx.ssmooth((p - 0.80f) / 0.18f);
    }

    /**
     * For desert the rise argument is 0 at p=0.04 and 1 at p=0.44. Past 0.80 the lift falls, with
     * the argument reaching 1 at p=0.98.
     */
    private static float liftDesert(float p) {
        if (p <= 0.80f) return Fx.ssmooth((p - 0.04f) / 0.40f);
        return 1f - Fx.ssmooth((p - 0.80f) / 0.18f);
    }
}

package fun.zalvelio.cores.client;

import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;

/**
 * Colour of the emerald shimmer. Three sine bands in local space give the surface its slow
 * colour play, a soft highlight turns toward the facing direction, and a double beat
 * quickens with attention.
 */
final class EmeraldShimmer {
    /** Height of the shimmer's centre above the local origin. */
    static final float CENTRE_Y = 2.0F;

    private static final float CALM_BEAT = 56.0F;
    private static final float NEAR_BEAT = 28.0F;

    private EmeraldShimmer() {
    }

    /**
     * Attention from distance: 0 at ten blocks or more, rising to 1 at three blocks or less.
     */
    static float attention(double distance) {
        // Linear between the two ends; at 6.5 blocks attention is (10 - 6.5) / 7 = 0.5.
        return Mth.clamp((float) (10.0 - distance) / 7.0F, 0.0F, 1.0F);
    }

    /**
     * Beat rate in cycles/tick, easing from the calm breath to the quick pulse with attention.
     */
    static float tempo(float attention) {
        // The period in ticks is interpolated, not the rate. At attention 0.5 the period is 42
        // ticks, so the rate is 1/42, not the mean of 1/56 and 1/28.
        return 1.0F / Mth.lerp(attention, CALM_BEAT, NEAR_BEAT);
    }

    /**
     * Strength of the beat at a given phase: a crisp lub and a softer dub, muted while
     * unattended.
     */
    static float beat(float phase, float attention) {
        // Floor keeps the fraction in [0, 1) for negative phases too.
        float held = phase - Mth.floor(phase);
        // The lub is a narrow bump centred at 0.05 of the cycle. The dub is a wider bump at 0.2
        // with 0.6 of its height.
        float lub = (float) Math.exp(-Mth.square((held - 0.05F) / 0.035F));
        float dub = 0.6F * (float) Math.exp(-Mth.square((held - 0.2F) / 0.04F));
        // The peak is about 1 at full attention and falls to 55% when unattended.
        return (lub + dub) * (0.55F + 0.45F * attention);
    }

    /** The shimmer's colour for a point on the surface. */
    static int colour(float x, float y, float z, float t, float fx, float fy, float fz, float attention,
            float beat) {
        float ny = y - CENTRE_Y;
        float wave = 0.5F + 0.5F * Mth.sin((ny * 0.45F - t / 70.0F) * Mth.TWO_PI);
        float pocket = 0.5F + 0.5F * Mth.sin(((x * 0.8F + z * 0.55F) * 0.5F + ny * 0.2F + t / 110.0F) * Mth.TWO_PI);
        float glint = 0.5F + 0.5F * Mth.sin(((x - z) * 0.9F - t / 45.0F) * Mth.TWO_PI);
        // The weights add up to 1, so this input already lies in [0, 1].
        float detail = smooth(0.0F, 1.0F, 0.45F * wave + 0.35F * pocket + 0.2F * glint);

        // Highlight on the side pointing along the facing direction.
        float front = 0.0F;
        // The square roots are skipped when attention is zero, because front would be scaled to
        // zero anyway.
        if (attention > 0.0F) {
            float radius = Mth.sqrt(x * x + ny * ny + z * z);
            float facing = Mth.sqrt(fx * fx + fy * fy + fz * fz);
            // This avoids dividing by zero at the centre or with a zero facing vector.
            if (radius > 0.001F && facing > 0.001F) {
                // This is the cosine between the point's direction and the facing direction. It
                // starts at 0.45 and is full only when they line up.
                front = attention * smooth(0.45F, 1.0F, (x * fx + ny * fy + z * fz) / (radius * facing));
            }
        }

        // The terms can add up to more than 1 at a crest with a beat, so the sum is clamped.
        float value = Mth.clamp(0.34F + 0.62F * detail + 0.38F * front + 0.3F * beat, 0.0F, 1.0F);
        // Green stays at 1, so every tint below only moves red and blue toward white before value
        // scales the colour.
        float r = Mth.lerp(pocket, 0.22F, 0.55F);
        float g = 1.0F;
        float b = Mth.lerp(pocket, 0.5F, 0.78F);
        // Only the top 20% of the wave lifts, and by at most 55%.
        float lift = 0.55F * smooth(0.8F, 1.0F, wave);
        r = Mth.lerp(lift, r, 0.4F);
        b = Mth.lerp(lift, b, 0.98F);
        // Only detail above 0.9 turns toward the crest tint.
        float crest = smooth(0.9F, 1.0F, detail);
        r = Mth.lerp(crest, r, 1.0F);
        b = Mth.lerp(crest, b, 0.72F);
        // When hot reaches 1 the colour is plain white times value.
        float hot = Mth.clamp(0.55F * front + 0.3F * beat, 0.0F, 1.0F);
        r = Mth.lerp(hot, r, 1.0F);
        b = Mth.lerp(hot, b, 1.0F);
        return FastColor.ARGB32.colorFromFloat(1.0F, r * value, g * value, b * value);
    }

    /**
     * Veins rippling outward from the axis of the point's dominant direction, with a double
     * pulse running out along them on each beat.
     */
    static int vein(float x, float y, float z, float t, float phase, float attention) {
        // This 2.0 has the same value as CENTRE_Y but is written separately, so changing one does
        // not move the other.
        float y2 = y - 2.0F;
        float ax = Math.abs(x);
        float ay = Math.abs(y2);
        float az = Math.abs(z);
        float rho;
        // rho is the distance from the dominant axis. Ties go to x, then to y.
        if (ax >= ay && ax >= az) {
            rho = Mth.sqrt(y2 * y2 + z * z);
        } else if (ay >= az) {
            rho = Mth.sqrt(x * x + z * z);
        } else {
            rho = Mth.sqrt(x * x + y2 * y2);
        }
        float grain = 0.5F + 0.5F * Mth.sin((rho * 1.6F - t / 26.0F) * Mth.TWO_PI);
        float held = phase - Mth.floor(phase);
        // Each pulse front sits at radius (held - start) * 3.4. At held 0.33 the first front is at
        // rho 1.02, and the second front has not yet started.
        float strike = (front(rho, (held - 0.03F) * 3.4F) + 0.6F * front(rho, (held - 0.19F) * 3.4F))
                * (0.6F + 0.4F * attention);
        // strike can reach about 1.6, so value saturates during a pulse.
        float value = Mth.clamp(0.42F + 0.38F * grain + 0.9F * strike, 0.0F, 1.0F);
        float flash = Mth.clamp(strike, 0.0F, 1.0F);
        float r = Mth.lerp(flash, Mth.lerp(grain, 0.16F, 0.45F), 1.0F);
        float b = Mth.lerp(flash, Mth.lerp(grain, 0.42F, 0.76F), 1.0F);
        return FastColor.ARGB32.colorFromFloat(1.0F, r * value, value, b * value);
    }

    private static float front(float rho, float behind) {
        // This is a ring of width 0.3 around rho = behind. It is zero before the pulse starts.
        return behind < 0.0F ? 0.0F : (float) Math.exp(-Mth.square((rho - behind) / 0.3F));
    }

    /**
     * Callers must pass to > from. With equal bounds this divides by zero.
     */
    private static float smooth(float from, float to, float x) {
        float v = Mth.clamp((x - from) / (to - from), 0.0F, 1.0F);
        return v * v * (3.0F - 2.0F * v);
    }
}

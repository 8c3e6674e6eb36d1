package fun.zalvelio.cores.client;

import fun.zalvelio.cores.CoreColor;

import net.minecraft.util.Mth;

/**
 * The pacing and shaping of absolute mode, as numbers. Every curve takes the sequence
 * progress p, running from 0 to 1.
 */
final class HeartAbsoluteSequence {

    // ---------------------------------------------------------------------------------
    // The spine of the sequence, as fractions of p:
    //  - gather  .02 - .16   the ghosts drift in and orbit
    //  - absorb  .16 - .55   they are absorbed one by one; the crush and three beats close it
    //  - burst   .55         the shards are flung outward
    //  - eye     .60 - .82   the eye opens, then the shards settle
    // ---------------------------------------------------------------------------------

    static final float GATHER = 0.02F;
    static final float GATHER_LEN = 0.08F;

    static final float GHOST_IN = 0.05F;
    static final float GHOST_STEP = 0.008F;
    static final float GHOST_FADE = 0.03F;

    static final float GHOST_R = 20F;
    static final float GHOST_Y = 9F;

    static final float ABSORB = 0.16F;
    static final float ABSORB_STEP = 0.025F;
    static final float ABSORB_LEN = 0.03F;

    static final float CRUSH = 0.45F;
    static final float CRUSH_LEN = 0.09F;
    static final float[] BEATS = {0.47F, 0.50F, 0.53F};
    static final float BURST = 0.55F;
    static final float FLING = 0.015F; // the matter is hurled back outward right after the burst

    static final float CROWN_R = 5.5F, SHIELD_R = 4.2F;

    static final float EYE_OPEN = 0.60F, EYE_OPEN_LEN = 0.05F;
    static final float SETTLE = 0.82F, SETTLE_LEN = 0.14F;

    static final float SUN_Y = 17F;
    static final float SUN_R0 = 3.0F, SUN_R1 = 7.5F;
    static final float SUN_RISE = 0.02F, SUN_RISE_LEN = 0.12F;

    static final float CHAIN_SAG = 3.2F, CHAIN_GROW = 0.020F, CHAIN_LINK = 0.55F;
    static final float PILLAR_LEN = 0.035F, PILLAR_H = 22F;
    static final float WAVE_LEN = 0.05F;

    static final CoreColor[] GHOSTS = HeartSequence.GHOSTS;

    private HeartAbsoluteSequence() {}

    static float smooth(float x)

    {
        x = Mth.clamp(x, 0, 1);
        return x * x * (3 - 2 * x);
    }

    /**
     * Reaches 0 at p = .02 and 1 at p = .10.
     */
    static float gather(float p)
    { return smooth((p - GATHER) / GATHER_LEN); }

    /**
     * Ghosts fade in one after another: ghost 2 starts at p = .066 and is fully in at .096.
     */
    static float ghostIn(int i, float p)
    { return smooth((p - GHOST_IN - i * GHOST_STEP) / GHOST_FADE); }

    static float absorbStart(int i)
    { return ABSORB + i * ABSORB_STEP; }

    /**
     * 0 until the ghost's turn, 1 once it is fully absorbed, .03 of p later.
     */
    static float absorb(int i, float p)
    { return smooth((p - absorbStart(i)) / ABSORB_LEN); }

    /**
     * Counts absorbed ghosts, from 0 to GHOSTS.length. Each ghost ticks over in a short .008 step
     * that starts at 85% of its absorb, so the count leads the visual end slightly.
     */
    static float absorbed(float p) {
        float n = 0;
        for (int i = 0; i < GHOSTS.length; i++) n += smooth((p - absorbStart(i) - ABSORB_LEN * .85F) / .008F);
        return n;
    }

    static float crush(float p)
    { return smooth((p - CRUSH) / CRUSH_LEN) * (p < BURST ? 1 : 0); }

    /** A sharp decaying pulse at each beat, capped at 1. */
    static float beats(float p) {
        float sum = 0;
        // Each pulse falls to about a fifth of its peak .01 of p after its beat. Overlapping
        // pulses add up, hence the cap.
        for (float b : BEATS) if (p >= b) sum += (float) Math.exp(-(p - b) * 160F);
        return Math.min(1, sum);
    }

    static float fling(float p)
    { return smooth((p - BURST) / FLING); }

    static float settle(float p)
    { return smooth((p - SETTLE) / SETTLE_LEN); }

    static float eye(float p)
    { return smooth((p - EYE_OPEN) / EYE_OPEN_LEN) * (1 - smooth((p - SETTLE) / (SETTLE_LEN * .6F))); }

    static float[] ghost(int i, float p, float t, float eye) {
        float in = ghostIn(i, p), q = absorb(i, p);
        // Ghosts start evenly spaced around the circle. The q² term adds one and a half extra
        // turns as the ghost is drawn in.
        float angle = Mth.TWO_PI * i / GHOSTS.length + .2F + t * .003F + 9.424778F * q * q;
        // Reaches 0 exactly when q = 1.
        float r = GHOST_R * (float) Math.pow(1 - q, 1.4);
        float y = Mth.lerp(q * q, GHOST_Y + .5F * Mth.sin(t * .05F + i), eye);
        float scale = 1.5F * (1 - .85F * q);         // the matter gives itself up: it shrinks
        // Hidden outright once absorbed, so a ghost never lingers at the centre.
        float alpha = in * (q >= 1 ? 0 : 1 - .3F * q);
        // Returns x, y, z, scale and alpha.
        return new float[]{Mth.cos(angle) * r, y, Mth.sin(angle) * r, scale, alpha};
    }

    static float[] shard(int k, float p, float t) {
        // A shard appears only after its ghost's absorb has finished, over half an absorb length.
        float born = smooth((p - absorbStart(k) - ABSORB_LEN) / (ABSORB_LEN * .5F));
        float crush = crush(p), fling = fling(p), settle = settle(p);
        // The crush pulls the crown in by up to 45%. After the burst the fling pushes it out by up
        // to 7, and settling takes that back.
        float r = CROWN_R * (1 - .45F * crush) + (p >= BURST ? 7F * fling * (1 - settle) : 0);
        // Even shards stay and settle onto the shield radius. Odd shards fade out.
        boolean keeps = k % 2 == 0;
        if (keeps) r = Mth.lerp(settle, r, SHIELD_R);
        float angle = Mth.TWO_PI * k / GHOSTS.length + t * (.02F + .05F * crush) + (keeps ? 0 : 0);
        float y = 2.2F * Mth.sin(angle * 2 + t * .02F) * (1 - settle) + (1 - born) * -2F;
        float alpha = born * (keeps ? 1 : 1 - settle); // the settlers stay; the rest fade out
        // Returns x, y, z, scale and alpha, in the same layout as ghost().
        return new float[]{Mth.cos(angle) * r, y, Mth.sin(angle) * r, .55F + .25F * crush, alpha};
    }

    /** The star rises early and fades out at the very end. */
    static float sunRise(float p)
    { return smooth((p - SUN_RISE) / SUN_RISE_LEN) * (1 - smooth((p - .95F) / .04F)); }

    static float sunRadius(float p) {
        float held = absorbed(p) / GHOSTS.length;
        // Worked example: the flare falls to about 1/e of its 2.4 after .017 of p.
        float flare = p >= BURST ? 2.4F * (float) Math.exp(-(p - BURST) * 60F) : 0; // the flash itself
        // Grows from SUN_R0 to SUN_R1 as ghosts are absorbed. With half of them held and no flare,
        // this is 5.25 times sunRise.
        return sunRise(p) * (SUN_R0 + (SUN_R1 - SUN_R0) * held + flare);
    }

    /** One chain per ghost, grown once the ghost has faded in and cut once it is absorbed. */
    static float chain(int i, float p) {
        float done = absorb(i, p);
        // Grows from the moment its ghost is fully in, over .02 of p.
        return done >= 1 ? 0 : smooth((p - GHOST_IN - i * GHOST_STEP - GHOST_FADE) / CHAIN_GROW);
    }

    static float slack(int i, float p)
    { return CHAIN_SAG * (1 - smooth((p - absorbStart(i) + .006F) / .006F)); }

    static float pillar(int i, float p) {
        float q = (p - absorbStart(i)) / PILLAR_LEN;
        // A linear ramp, not smoothed. It drops back to 0 at the end instead of holding at 1.
        return q <= 0 || q >= 1 ? 0 : q;
    }

    static float wave(float p)
    { return p < BURST ? 0 : smooth((p - BURST) / WAVE_LEN); }

    static float sky(float p)
    { return smooth((p - .03F) / .2F); }
}

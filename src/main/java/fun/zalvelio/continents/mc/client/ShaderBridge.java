package fun.zalvelio.continents.mc.client;

import java.util.Arrays;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL20;

/**
 * Hands shader programs the mod's sky and weather state through four vec4 uniforms,
 * set only on programs that declare them.
 *
 * <ul>
 *   <li>{@code trcontinentsSky.xyz} - sky tint; {@code .w} - its strength, raised
 *       to the acid rain tint when that is stronger</li>
 *   <li>{@code trcontinentsMoon} - moon values from {@link MoonSky}</li>
 *   <li>{@code trcontinentsLight} - light values from {@link MoonSky}</li>
 *   <li>{@code trcontinentsMisc.x} - size value from {@link MoonSky} (1 without a
 *       level); {@code .y} - curse weather; {@code .z} - always 1;
 *       {@code .w} - poison gas</li>
 * </ul>
 */
public final class ShaderBridge {

    /** Version of this bridge. */
    public static final float VERSION = 1.0F;

    // many programs are bound in a single frame, so the values are sampled at most
    // once per interval no matter how many bindings follow
    private static final long SAMPLE_NS = 2_000_000L;
    private static final float ACID_SKY = 0.28F; // share of acid rain strength used as sky tint strength

    /**
     * Each array is one vec4, rewritten in place on every sample and read by every later binding
     * until the next sample.
     */
    private static final float[] SKY = new float[4], MOON = new float[4],
            LIGHT = new float[4], MISC = new float[4];

    private static long sampledAt;
    private static boolean sampled;
    // until the client has seen any effect, no uniforms are written;
    // the first real effect turns them on for good
    private static boolean idle = true;

    private ShaderBridge() {
    }

    /** Offers the freshly bound program every uniform it declares. */
    public static void onProgramBound(int program) {
        // GL program 0 means no program is bound, so nothing is sampled or written for it.
        if (program <= 0) {
            return;
        }
        sample();
        // Checked after sampling, so the sample that first sees an effect already writes the
        // uniforms on this binding.
        if (idle) {
            return;
        }

        set(program, "trcontinentsSky", SKY);
        set(program, "trcontinentsMoon", MOON);
        set(program, "trcontinentsLight", LIGHT);
        set(program, "trcontinentsMisc", MISC);
    }

    private static void set(int program, String name, float[] v) {
        int at = GL20.glGetUniformLocation(program, name);
        // The location is -1 when the program does not declare the uniform, so programs without it
        // are left alone.
        if (at >= 0) {
            GL20.glUniform4f(at, v[0], v[1], v[2], v[3]);
        }
    }

    private static void sample() {
        long now = System.nanoTime();
        // The flag makes the first call always sample; a zero sampledAt could not mark "never",
        // because nanoTime has an arbitrary origin. With 2 ms, at most about 500 samples run per
        // second.
        if (sampled && now - sampledAt < SAMPLE_NS) {
            return;
        }
        sampled = true;
        sampledAt = now;

        Minecraft mc = Minecraft.getInstance();
        // With no level, misc keeps size 1 and .z 1; the idle latch is not touched here.
        if (mc == null || mc.level == null) {
            Arrays.fill(SKY, 0F);
            Arrays.fill(MOON, 0F);
            Arrays.fill(LIGHT, 0F);
            MISC[0] = 1F;
            MISC[1] = 0F;
            MISC[2] = 1F;
            MISC[3] = 0F;
            return;
        }

        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        float size = MoonSky.shaderValues(mc.level, partial, SKY, MOON, LIGHT);

        acid: {
            float acid = AcidRainClient.strength() * ACID_SKY;
            // Acid rain replaces the sky tint only when stronger. For example, strength 0.5 gives
            // 0.14, which beats a sky .w of 0.10.
            if (acid > SKY[3]) {
                SKY[0] = AcidRainClient.red();
                SKY[1] = AcidRainClient.green();
                SKY[2] = AcidRainClient.blue();
                SKY[3] = acid;
            }
        }

        float gloom = CursedClient.share();
        float gas = GasClient.share();

        MISC[0] = size;
        MISC[1] = gloom;
        MISC[2] = 1F;
        MISC[3] = gas;

        // One-way latch: idle never becomes true again.
        if (idle && (SKY[3] > 0F || MOON[3] > 0F || LIGHT[3] > 0F
                || gloom > 0F || gas > 0F)) {
            idle = false;
        }
    }

}

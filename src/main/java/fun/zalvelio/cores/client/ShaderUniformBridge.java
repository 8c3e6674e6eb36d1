package fun.zalvelio.cores.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

/**
 * Заливает собственные uniform-переменные мода (<code>trcoresStormStrength</code>,
 * <code>trcoresAtmosphereTint</code>, <code>trcoresPulsarHeat</code> и др.) в только что
 * привязанную шейдерную программу. Отсутствующие в программе переменные пропускаются.
 */
public final class ShaderUniformBridge {


    /** Задаёт режим эффекта и сразу обновляет uniforms текущей программы. */
    static void setFxMode(int mode) {
        fxMode = mode;
        // This reads the bound program from GL, so it needs the render thread's context.
        onProgramBound(GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM));
    }

    /** Включает или выключает проход эффекта и сразу обновляет uniforms текущей программы. */
    static void setFxPass(boolean redirect) {
        fxPass = redirect;
        onProgramBound(GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM));
    }

    private static boolean fxPass;
    private static boolean sampled;
    private static float stormStrength;
    private static float pulsarHeat;
    private static long sampledAt;
    /**
     * These defaults must match the reset values in sample().
     */
    private static float tintR = 0.17f, tintG = 0.045f, tintB = 0.29f;
    private static int fxMode;

    private ShaderUniformBridge() {
    }

    /**
     * Снимает состояние погоды у камеры не чаще раза в 2 мс; без мира сбрасывает значения
     * по умолчанию.
     */
    private static void sample() {
        long now = System.nanoTime();
        // The 2 ms throttle lets many program binds within one frame reuse a single weather
        // sample.
        if (sampled && now - sampledAt < 2_000_000L) {
            return;
        }
        sampled = true;
        sampledAt = now;

        Minecraft mc = Minecraft.getInstance();
        // Without a world, the values fall back to the field defaults so shaders get neutral
        // input.
        if (mc == null || mc.level == null || mc.gameRenderer == null) {
            stormStrength = 0f;
            tintR = 0.17f;
            tintG = 0.045f;
            tintB = 0.29f;
            pulsarHeat = 0f;
            return;
        }
        float partialTicks = mc.getTimer().getGameTimeDeltaPartialTick(false);
        Vec3 camPos = StormWeather.viewer(mc.gameRenderer.getMainCamera().getPosition(), partialTicks);
        // Сила бури и оттенок берутся из одного снимка.
        StormWeather.Sample scene = StormWeather.sample(camPos, partialTicks);
        stormStrength = scene.strength();
        tintR = (float) scene.shader().x;
        tintG = (float) scene.shader().y;
        tintB = (float) scene.shader().z;
        pulsarHeat = StormWeather.pulsarHeat(camPos, partialTicks);
    }

    /**
     * Вызывается при привязке шейдерной программы и заливает в неё uniforms.
     *
     * @param program GL program handle; значения не больше нуля пропускаются.
     */
    public static void onProgramBound(int program) {
        // Zero means no program is bound, and there is nowhere to upload.
        if (program <= 0) {
            return;
        }
        sample();
        // A location of -1 means the program lacks the uniform or the driver removed it, so the
        // upload is skipped.
        int location = GL20.glGetUniformLocation(program, "trcoresStormStrength");
        if (location >= 0) {
            GL20.glUniform1f(location, stormStrength);
        }
        location = GL20.glGetUniformLocation(program, "trcoresAtmosphereTint");
        if (location >= 0) {
            GL20.glUniform3f(location, tintR, tintG, tintB);
        }
        location = GL20.glGetUniformLocation(program, "trcoresPulsarHeat");
        if (location >= 0) {
            GL20.glUniform1f(location, pulsarHeat);
        }
        // Всегда обнуляется.
        location = GL20.glGetUniformLocation(program, "trcoresImpact");
        if (location >= 0) {
            GL20.glUniform1f(location, 0F);
        }
        // Версия контракта моста.
        location = GL20.glGetUniformLocation(program, "trcoresBridgeVersion");
        if (location >= 0) {
            // Shaders can compare this constant against the layout they expect.
            GL20.glUniform1f(location, 3.0f);
        }
        location = GL20.glGetUniformLocation(program, "trcoresFxMode");
        if (location >= 0) {
            // The mode reaches the shader only during the effect pass. Otherwise it reads as 0.
            GL20.glUniform1f(location, fxPass ? fxMode : 0f);
        }
        location = GL20.glGetUniformLocation(program, "trcoresFxPass");
        if (location >= 0) {
            GL20.glUniform1f(location, fxPass ? 1f : 0f);
        }
    }
}

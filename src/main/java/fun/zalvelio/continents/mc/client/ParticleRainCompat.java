/*
 * Lets Particle Rain draw this mod's storms by rewriting its live config for as long as they last.
 * apply runs each client tick. While StormState says Particle Rain draws our weather, it saves the
 * player's amount, density and wind once and writes values scaled from those saved ones. When that
 * ends, it writes the saved values back and forgets them. A LinkageError from a mismatched version
 * turns all of this off for the session.
 */
package fun.zalvelio.continents.mc.client;

import fun.zalvelio.continents.mc.ClientConfig;
import fun.zalvelio.continents.mc.StormState;

import net.neoforged.fml.ModList;

import pigcart.particlerain.config.ConfigData;
import pigcart.particlerain.config.ConfigManager;

/**
 * Particle Rain, when it is installed and allowed: it then draws our weather with its particles,
 * denser and windier by our multipliers while our weather is on, its own settings put back after.
 */
public final class ParticleRainCompat {
    private static final String MOD = "particlerain";

    /** The player's own amount, density and wind while ours are applied; null otherwise. */
    private static float[] saved;
    /** Set once this version of the mod turned out not to have the settings we scale. */
    private static boolean broken;

    private ParticleRainCompat() {
    }

    /** Particle Rain is loaded and the client config lets it draw our weather. */
    public static boolean enabled() {
        // This checks only the mod and the config; whether Particle Rain is drawing ours right now
        // is StormState's flag.
        return ModList.get().isLoaded(MOD) && ClientConfig.PARTICLE_RAIN.get();
    }

    /** Particle Rain is drawing our weather right now. */
    public static boolean drawsOurs() {
        return StormState.particleRain;
    }

    /** Size scale of its snowflakes: ours while it draws our blizzard, else 1. */
    public static float snowSize() {
        // Kind 1 is taken as the blizzard; any other kind keeps size 1.
        return StormState.particleRain && StormState.particleRainKind == 1
                ? ClientConfig.PARTICLE_RAIN_SNOW_SIZE.get().floatValue() : 1F;
    }

    /** Each client tick: scales its settings while it draws ours, and restores them after. */
    static void apply() {
        if (broken || !ModList.get().isLoaded(MOD)) {
            return;
        }
        try {
            ConfigData c = ConfigManager.config;
            if (c == null) {
                return;
            }
            if (drawsOurs()) {
                // The values are captured only on the first tick, so scaling always starts from
                // the originals and never compounds: with density 2, an amount of 1000 stays 2000
                // tick after tick.
                if (saved == null) {
                    saved = new float[] {c.perf.maxParticleAmount, c.perf.particleDensity, c.wind.strength};
                }
                float density = ClientConfig.PARTICLE_RAIN_DENSITY.get().floatValue();
                c.perf.maxParticleAmount = Math.round(saved[0] * density);
                c.perf.particleDensity = Math.round(saved[1] * density);
                c.wind.strength = saved[2] * ClientConfig.PARTICLE_RAIN_WIND.get().floatValue();
            } else if (saved != null) {
                // Clearing saved along with the restore makes the next storm save fresh values, so
                // changes the player made in between are kept.
                c.perf.maxParticleAmount = Math.round(saved[0]);
                c.perf.particleDensity = Math.round(saved[1]);
                c.wind.strength = saved[2];
                saved = null;
            }
        } catch (LinkageError e) {
            // Another version without these settings: it keeps its own.
            broken = true;
        }
    }
}

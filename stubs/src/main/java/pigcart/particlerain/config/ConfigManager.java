// Stand-in for Particle Rain: only what this project calls; no game logic.
package pigcart.particlerain.config;

/** Holds the loaded settings; none here. */
public final class ConfigManager {
    public static ConfigData config;

    private ConfigManager() {}
}

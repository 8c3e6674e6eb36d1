// Stand-in for Particle Rain: only what this project calls; no game logic.
package pigcart.particlerain.config;

/** The mod's settings. */
public class ConfigData {
    public int maxParticleAmount;
    public int particleDensity;
    public float windStrength;

    public static class CompatibilityOptions {
        public boolean crossBiomeBorder;
    }
}

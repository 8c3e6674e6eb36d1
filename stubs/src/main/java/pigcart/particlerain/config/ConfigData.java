// Stand-in for Particle Rain: only what this project calls; no game logic.
package pigcart.particlerain.config;

/** The mod's settings. */
public class ConfigData {
    public PerformanceOptions perf = new PerformanceOptions();
    public WindOptions wind = new WindOptions();

    public static class PerformanceOptions {
        public int maxParticleAmount;
        public int particleDensity;
    }

    public static class WindOptions {
        public float strength;
    }

    public static class CompatibilityOptions {
        public boolean crossBiomeBorder;
    }
}

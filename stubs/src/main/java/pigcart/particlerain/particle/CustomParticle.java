// Stand-in for Particle Rain: only what this project calls; no game logic.
package pigcart.particlerain.particle;

import pigcart.particlerain.config.ParticleData;

/** A weather particle of the mod. */
public class CustomParticle {
    public ParticleData opts;

    public CustomParticle(ParticleData opts) {
        this.opts = opts;
    }

    public void onPositionUpdate() {}
}

// Stand-in for Particle Rain: only what this project calls; no game logic.
package pigcart.particlerain.particle;

import pigcart.particlerain.config.ParticleData;

/** A weather particle of the mod. */
public class CustomParticle {
    public ParticleData data;

    public CustomParticle(ParticleData data) {
        this.data = data;
    }

    public void onPositionUpdate() {}
}

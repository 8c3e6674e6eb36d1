// Stand-in for Particle Rain: only what this project calls; no game logic.
package pigcart.particlerain.config;

import java.util.ArrayList;

import net.minecraft.world.level.biome.Biome;

/** One kind of weather particle. */
public class ParticleData {
    public Float size;
    public ArrayList<Biome.Precipitation> precipitation;
}

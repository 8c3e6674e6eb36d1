// Stand-in for GeckoLib: only what this project calls; no game logic.
package software.bernie.geckolib.cache.object;

import org.joml.Vector3f;

public record GeoVertex(Vector3f position, float texU, float texV) {}

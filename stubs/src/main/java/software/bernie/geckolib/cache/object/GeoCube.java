// Stand-in for GeckoLib: only what this project calls; no game logic.
package software.bernie.geckolib.cache.object;

public record GeoCube(GeoQuad[] quads) {}

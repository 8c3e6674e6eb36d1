// Stand-in for GeckoLib: only what this project calls; no game logic.
package software.bernie.geckolib.cache.object;

import java.util.List;

public record BakedGeoModel(List<GeoBone> topLevelBones) {}

// Stand-in for GeckoLib: only what this project calls; no game logic.
package software.bernie.geckolib.cache;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.cache.object.BakedGeoModel;

/** The loaded models by id; no model files are loaded here. */
public final class GeckoLibCache {
    /**
     * Nothing fills this here, while GeckoLib fills it on resource reload.
     */
    private static final Map<ResourceLocation, BakedGeoModel> BAKED = new HashMap<>();

    private GeckoLibCache() {}

    public static Map<ResourceLocation, BakedGeoModel> getBakedModels() { return BAKED; }
}

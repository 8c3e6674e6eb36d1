/*
 * Maps a core's size and color to its GeckoLib model, animation and texture locations. A static
 * block fills three nested EnumMaps for every size and color pair, and the overridden GeoModel
 * methods and the two package helpers read from those maps. The one exception is the heart core's
 * texture, which comes from the heart trial client state.
 */
package fun.zalvelio.cores.client;

import fun.zalvelio.cores.CoreColor;
import fun.zalvelio.cores.CoreSize;
import fun.zalvelio.cores.ZalveLioCores;
import fun.zalvelio.cores.block.CoreBlockEntity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/** Resolves the model, texture and animation of a core from its size and color. */
public class CoreGeoModel extends GeoModel<CoreBlockEntity> {
    private static final Map<CoreSize, Map<CoreColor, ResourceLocation>> MODELS =
            new EnumMap<>(CoreSize.class);
    /**
     * Uses the same file names as MODELS, so a model and its animation always pair up.
     */
    private static final Map<CoreSize, Map<CoreColor, ResourceLocation>> ANIMATIONS =
            new EnumMap<>(CoreSize.class);
    private static final Map<CoreSize, Map<CoreColor, ResourceLocation>> TEXTURES =
            new EnumMap<>(CoreSize.class);

    /** Precomputed once so the per-frame lookups allocate nothing. Some colors have their own
     *  model; solo sizes use a single model and texture for every color. */
    static {
        for (CoreSize size : CoreSize.values()) {
            Map<CoreColor, ResourceLocation> models = new EnumMap<>(CoreColor.class);
            Map<CoreColor, ResourceLocation> animations = new EnumMap<>(CoreColor.class);
            Map<CoreColor, ResourceLocation> textures = new EnumMap<>(CoreColor.class);
            for (CoreColor color : CoreColor.values()) {
                // Sculk, forge, ender, prism and enchant get their own model at every size, and
                // blue and green get their own only at LARGE. Any other pair uses the size's plain
                // core_<size> model while still using its own core_<size>_<color> texture.
                boolean own = color == CoreColor.SCULK
                        || color == CoreColor.FORGE || color == CoreColor.ENDER
                        || color == CoreColor.PRISM || color == CoreColor.ENCHANT
                        || size == CoreSize.LARGE && (color == CoreColor.BLUE || color == CoreColor.GREEN);
                String model = "core_" + size.id() + (own ? "_" + color.id() : "");
                String texture = "core_" + size.id() + "_" + color.id();
                // Solo sizes overwrite both names with core_<size>, so every color at that size
                // resolves to the same model, animation and texture.
                if (size.solo()) model = texture = "core_" + size.id();
                models.put(color, ZalveLioCores.id("geo/block/" + model + ".geo.json"));
                animations.put(color, ZalveLioCores.id("animations/block/" + model + ".animation.json"));
                textures.put(color, ZalveLioCores.id("textures/block/" + texture + ".png"));
            }
            MODELS.put(size, models);
            ANIMATIONS.put(size, animations);
            TEXTURES.put(size, textures);
        }
    }

    /**
     * The static block fills every size and color pair, so a lookup with non-null arguments always
     * finds an entry.
     */
    static ResourceLocation modelOf(CoreSize size, CoreColor color) {
        return MODELS.get(size).get(color);
    }

    /** The base texture for a size and color. */
    static ResourceLocation textureOf(CoreSize size, CoreColor color) {
        return TEXTURES.get(size).get(color);
    }

    @Override
    public ResourceLocation getModelResource(CoreBlockEntity core) {
        // This is the same lookup as modelOf, keyed by the block entity's current size and color.
        return MODELS.get(core.size()).get(core.color());
    }

    @Override
    public ResourceLocation getTextureResource(CoreBlockEntity core) {
        // the heart core's skin comes from the heart trial state
        if (core.size() == CoreSize.HEART)
            return HeartTrialClient.skin(core.getBlockPos(), 0f).base();
        return TEXTURES.get(core.size()).get(core.color());
    }

    @Override
    public ResourceLocation getAnimationResource(CoreBlockEntity core) {
        return ANIMATIONS.get(core.size()).get(core.color());
    }
}

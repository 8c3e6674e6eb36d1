/*
 * Starts the mod host as a server, then checks the test classpath for each registered core's
 * files. These are its GeckoLib model and animation JSON, the texture for its size and colour, the
 * item model with its textures, and the textures of each blockstate variant's model, including the
 * heart cover block. It also checks for a decoration PNG for every map marker. Files are looked up
 * under /assets/<namespace>/<path>, and any missing one fails with its location.
 */
package fun.zalvelio.cores.client;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import fun.zalvelio.cores.CoreRegistry;
import fun.zalvelio.cores.ZalveLioCores;
import fun.zalvelio.cores.block.CoreBlockEntity;
import fun.zalvelio.example.ModHost;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CoreAssetsTest {
    @BeforeAll
    static void start() throws Exception {
        // CoreRegistry and the block entity type are read in the test, so the host is started once
        // before it runs.
        ModHost.start("server");
    }

    @Test
    void everyRegisteredCoreHasItsGeckoLibFilesTextureBlockstateItemModelAndMapMarker() throws IOException {
        CoreGeoModel geo = new CoreGeoModel();
        List<String> blocks = new ArrayList<>(CoreRegistry.CORES.keySet());
        for (var block : CoreRegistry.CORES.values()) {
            // The block entity is created at the origin with the block's default state, which
            // gives the size and colour used to pick its texture.
            CoreBlockEntity core = CoreRegistry.CORE_BLOCK_ENTITY.get().create(BlockPos.ZERO, block.get().defaultBlockState());
            json(geo.getModelResource(core));
            json(geo.getAnimationResource(core));
            // Opening and closing checks only that the texture exists; its contents are not read.
            open(CoreGeoModel.textureOf(core.size(), core.color())).close();
            textures(json(ZalveLioCores.id("models/item/" + block.getId().getPath() + ".json")));
        }
        // The heart cover is added after the core loop, so it gets the blockstate check but not
        // the GeckoLib or item model checks.
        blocks.add(CoreRegistry.HEART_COVER.getId().getPath());
        for (String id : blocks)
            for (var variant : json(ZalveLioCores.id("blockstates/" + id + ".json"))
                    .getAsJsonObject("variants").entrySet())
                textures(json(model(variant.getValue().getAsJsonObject().get("model").getAsString())));
        for (String id : CoreRegistry.MAP_MARKERS.keySet())
            open(ZalveLioCores.id("textures/map/decorations/" + id + ".png")).close();
    }

    /** Checks that each texture of an own model, and of its own parent, is shipped. */
    private static void textures(JsonObject model) throws IOException {
        // Only textures in the trcores namespace are required to exist; other namespaces are
        // skipped.
        if (model.has("textures"))
            for (var texture : model.getAsJsonObject("textures").entrySet()) {
                ResourceLocation at = ResourceLocation.parse(texture.getValue().getAsString());
                if (at.getNamespace().equals("trcores"))
                    open(ZalveLioCores.id("textures/" + at.getPath() + ".png")).close();
            }
        // A model with no parent gets "minecraft:", which fails the trcores prefix test and stops
        // the recursion, while an own parent is followed and checked in turn.
        String parent = model.has("parent") ? model.get("parent").getAsString() : "minecraft:";
        if (parent.startsWith("trcores:")) textures(json(model(parent)));
    }

    private static ResourceLocation model(String id) {
        // Only the id's path is kept, so the model is always looked up in the mod's own namespace.
        return ZalveLioCores.id("models/" + ResourceLocation.parse(id).getPath() + ".json");
    }

    private static JsonObject json(ResourceLocation at) throws IOException {
        try (InputStream in = open(at)) {
            JsonElement parsed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            return parsed.getAsJsonObject();
        }
    }

    private static InputStream open(ResourceLocation at) {
        // getResourceAsStream gives null for a missing resource, and the assertion turns that into
        // a failure naming the location.
        InputStream in = CoreAssetsTest.class.getResourceAsStream("/assets/" + at.getNamespace() + "/" + at.getPath());
        assertNotNull(in, "missing " + at);
        return in;
    }
}

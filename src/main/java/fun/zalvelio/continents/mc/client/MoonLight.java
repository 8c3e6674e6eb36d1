package fun.zalvelio.continents.mc.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import fun.zalvelio.continents.mc.IslandMoons;
import fun.zalvelio.continents.mc.ModRegistries;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * The client half of the one-moon-per-island work. {@link IslandMoons} decides whether
 * the client is in a moon's zone; this keeps a second, tinted copy of the lightmap and
 * binds it on texture unit 2 in place of the live one for the chunk layers.
 */
public final class MoonLight {

    /** The texture the tinted composite samples on bind 2. */
    private static final ResourceLocation TINTED = ModRegistries.id("moon_light_map");

    public static boolean plainPass;

    @Nullable
    private static DynamicTexture tinted;

    /** Whether the tinted lightmap is current this frame. */
    private static boolean valid;

    /** Render types that draw terrain, i.e. that should use the tinted light. */
    @Nullable
    private static Set<RenderType> terrain;

    /** Borrowed, not owned. */
    @Nullable
    private static NativeImage main;

    private MoonLight() {}

    public static boolean split() {
        return IslandMoons.inClientZone();
    }

    /** Marks the tinted lightmap as stale until {@link #keepTinted} runs again. */
    public static void plain() {
        // Once this is false, setUp binds nothing and sample returns null.
        valid = false;
    }

    /**
     * Copies the given lightmap pixels into the tinted texture, creating and
     * registering it on first use, and keeps a reference to the source image.
     */
    public static void keepTinted(NativeImage lightPixels) {
        if (tinted == null) {
            // The texture is sized from the first image only, and every later call copies into
            // this same texture.
            tinted = new DynamicTexture(lightPixels.getWidth(), lightPixels.getHeight(), false);
            tinted.setFilter(true, false);
            Minecraft.getInstance().getTextureManager().register(TINTED, tinted);
        }

        tinted.getPixels().copyFrom(lightPixels);
        tinted.upload();
        // Only sample reads this image, so any writes the owner makes later show up there.
        main = lightPixels;
        valid = true;
    }

    /**
     * Called while a render type is bound. Binds the tinted lightmap for anything
     * that draws terrain.
     */
    public static void setUp(RenderStateShard shard) {
        // While the copy is stale nothing is rebound, so unit 2 keeps whatever lightmap the render
        // type itself bound.
        if (!valid || !(shard instanceof RenderType type)) {
            return;
        }

        // The layer set is built once, on the first terrain check. Later changes to the chunk
        // layer list are not seen.
        if (terrain == null) {
            // Compared by identity.
            Set<RenderType> set = Collections.newSetFromMap(new IdentityHashMap<>());
            set.addAll(RenderType.chunkBufferLayers());
            terrain = set;
        }

        if (terrain.contains(type)) {
            RenderSystem.setShaderTexture(2, TINTED);
        }
    }

    /**
     * The tinted and the live lightmap's pixel at no block light and full sky light,
     * or {@code null} when the tinted lightmap is not current.
     */
    @Nullable
    public static int[] sample() {
        if (!valid || tinted == null || main == null) {
            return null;
        }
        // Column 0 is no block light and row 15 is full sky light. The first entry comes from the
        // tinted copy and the second from the last image passed to keepTinted, and each call
        // returns a new array.
        return new int[] { tinted.getPixels().getPixelRGBA(0, 15), main.getPixelRGBA(0, 15) };
    }
}

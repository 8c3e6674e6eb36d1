package fun.zalvelio.continents.mc.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import fun.zalvelio.continents.mc.ClientConfig;
import fun.zalvelio.continents.mc.ModRegistries;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * The two panel backgrounds: a plain colour, the coast or the mountains PNG from the mod's
 * resources, or a custom PNG of the player's. Pictures are limited to 4096 px per side.
 */
final class AtlasPanelBackgrounds implements AutoCloseable {

    /** Folder in the game directory that relative custom background paths resolve against. */
    static final String FOLDER = "zalvelio-map-backgrounds";
    /** The largest custom PNG file accepted. */
    private static final long MAX_BYTES = 16L * 1024 * 1024;

    /**
     * Indexed by panel side, 0 or 1. An entry is null while the panel shows only its colour or its
     * picture failed to load.
     */
    private final ResourceLocation[] textures = new ResourceLocation[2];
    /** What each texture was loaded with, so that it is read again only when that changes. */
    private final String[] keys = new String[2];
    private final String[] errors = {"", ""};
    private final int[] widths = new int[2];
    private final int[] heights = new int[2];
    private static int serial;

    /** The error, if one happened loading that panel; an empty string means everything is fine. */
    String error(int side) {
        return errors[side];
    }

    /** The path of a background file; relative paths resolve inside the folder. */
    static Path path(String file) {
        // An unparseable name throws InvalidPathException, a RuntimeException, which load() turns
        // into the panel's error.
        Path p = Path.of(file);
        return p.isAbsolute() ? p : Minecraft.getInstance().gameDirectory.toPath()
                .resolve(FOLDER).resolve(p).normalize();
    }

    /** Makes sure that this is what the panel is showing now, reading the file if need be. */
    private void load(int side, ClientConfig.PanelBackground mode, String file) {
        String key = mode + ":" + file;
        if (key.equals(keys[side])) {
            return;
        }
        release(side);
        // The key is stored before reading, so a failed file is not read again every frame, only
        // once the mode or file changes.
        keys[side] = key;
        errors[side] = "";
        // && binds tighter than ||. Plain colour, or a custom mode with no file, means no picture
        // and no error.
        if (mode == ClientConfig.PanelBackground.COLOR
                || mode == ClientConfig.PanelBackground.CUSTOM && file.isBlank()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        try {
            InputStream input;
            if (mode == ClientConfig.PanelBackground.CUSTOM) {
                Path p = path(file);
                // The extension test is on the name as typed, in any letter case. The size limit
                // is checked before anything is read.
                if (!file.toLowerCase(Locale.ROOT).endsWith(".png")
                        || !Files.isRegularFile(p) || Files.size(p) > MAX_BYTES) {
                    throw new IOException("not a PNG up to 16 MB: " + p);
                }
                input = Files.newInputStream(p);
            } else {
                // Every other mode falls back to the coast picture.
                String name = mode == ClientConfig.PanelBackground.MOUNTAINS
                        ? "panel-mountains" : "panel-coast";
                input = mc.getResourceManager()
                        .getResourceOrThrow(ModRegistries.id("textures/atlas/" + name + ".png")).open();
            }
            try (InputStream in = input) {
                NativeImage image = NativeImage.read(in);
                // The size is only known after decoding, so the image is closed here because no
                // texture owns it.
                if (image.getWidth() > 4096 || image.getHeight() > 4096) {
                    image.close();
                    throw new IOException("bigger than 4096 px");
                }
                widths[side] = image.getWidth();
                heights[side] = image.getHeight();
                DynamicTexture texture = new DynamicTexture(image);
                texture.setFilter(true, false);
                ResourceLocation id = ModRegistries.id("world_map/atlas_panel_" + serial++);
                mc.getTextureManager().register(id, texture);
                textures[side] = id;
            }
        } catch (IOException | RuntimeException e) {
            // Any failure leaves the texture null and only sets this message. That covers the
            // path, the file, the resource lookup and the decoder.
            errors[side] = "Не удалось открыть PNG (до 4096 px и 16 МБ)";
        }
    }

    /**
     * Draws the panel: the solid colour, then, if there is a picture, the picture scaled to cover
     * the panel and centred, with the colour laid over it as a tint that fades downwards.
     */
    void draw(AtlasUi ui, int side, double x, double y, double w, double h,
            ClientConfig.PanelBackground mode, String file, int colour, double opacity) {
        // Opaque whatever the colour's alpha; that alpha is used for the tint over the picture.
        ui.fill(x, y, x + w, y + h, 0xFF000000 | (colour & 0xFFFFFF));
        load(side, mode, file);
        if (textures[side] != null) {
            int iw = widths[side];
            int ih = heights[side];
            // Cover, not fit. A 400x400 picture in a 200x100 panel gets scale 0.5, and a 400x200
            // crop starting 100 px down is shown.
            double scale = Math.max(w / iw, h / ih);
            int cw = (int) Math.ceil(w / scale);
            int ch = (int) Math.ceil(h / scale);
            ui.g.flush();
            RenderSystem.enableBlend();
            RenderSystem.setShaderColor(1F, 1F, 1F, (float) opacity);
            ui.g.pose().pushPose();
            ui.g.pose().translate((float) x, (float) y, 0);
            ui.g.pose().scale((float) scale, (float) scale, 1);
            ui.g.blit(textures[side], 0, 0, cw, ch, (iw - cw) / 2F, (ih - ch) / 2F,
                    cw, ch, iw, ih);
            ui.g.pose().popPose();
            RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
            // The tint fades from the colour's alpha a at the top to 2a/3 at 70% of the height and
            // a/4 at the bottom. With a = 180 that gives 180, 120 and 45.
            int a = colour >>> 24;
            ui.gradient(x, y, x + w, y + h * 0.7, AtlasUi.withAlpha(colour, a), AtlasUi.withAlpha(colour, a * 2 / 3));
            ui.gradient(x, y + h * 0.7, x + w, y + h,
                    AtlasUi.withAlpha(colour, a * 2 / 3), AtlasUi.withAlpha(colour, a / 4));
        }
    }

    private void release(int side) {
        if (textures[side] != null) {
            Minecraft.getInstance().getTextureManager().release(textures[side]);
        }
        textures[side] = null;
        // Clearing the key makes the next load() read the file again.
        keys[side] = null;
    }

    @Override
    public void close() {
        release(0);
        release(1);
    }
}

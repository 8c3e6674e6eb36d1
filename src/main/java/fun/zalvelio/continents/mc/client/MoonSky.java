package fun.zalvelio.continents.mc.client;

import fun.zalvelio.continents.mc.IslandMoons;

import java.lang.reflect.Method;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Vector3f;

/**
 * Tints sky, clouds and fog toward the colour the server last sent, at night in the
 * overworld, and fades the current lunar event's moon colour, sky light colour and
 * disc size in and out.
 */
public final class MoonSky {

    private MoonSky() {}

    public static void init() {
        NeoForge.EVENT_BUS.addListener(MoonSky::onClientTick);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOW, MoonSky::onFogColor);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> {
            // Reset on logout so the next world starts neutral.
            set(-1, 0F, "");
            // Both are zeroed so the next colour and look snap in rather than fade from the last
            // world's values.
            strength = 0F;
            presence = 0F;
        });
    }

    /** What the server last sent: the colour, or -1 for none, and its share. */
    private static volatile int targetColour = -1;

    private static volatile float targetStrength;

    /** Moon colour, sky light colour and disc size relative to the plain moon. */
    private record Look(Vector3f moon, Vector3f light, float size) {}

    @Nullable
    private static volatile Look target;

    /**
     * These are brightness factors applied to the tint before blending.
     */
    private static final float SKY = 0.30F;

    private static final float FOG = 0.22F;

    private static final float CLOUDS = 0.40F;

    /**
     * This is the largest change per client tick for the colours, strength, presence and size.
     */
    private static final float FADE = 0.025F;

    /** The sky colour now, at what share. */
    private static float red;

    private static float green;

    private static float blue;

    private static float strength;

    /** How far the moon's look has faded in. */
    private static float presence;

    private static final float[] moon = { 1F, 1F, 1F };

    private static final float[] light = { 1F, 1F, 1F };

    private static float size = 1F;

    /** Accessors, resolved once. */
    private static Method clientSettings;

    private static Method colorSettings;

    private static Method moonSize;

    private static Method moonColour;

    private static Method lightColour;

    static void set(int colour, float share, String event) {
        targetColour = colour;
        // A negative colour sets the goal to 0, so the tint fades out rather than cutting off.
        targetStrength = colour < 0 ? 0 : Mth.clamp(share, 0F, 1F);
        ResourceLocation id = event.isEmpty() ? null : ResourceLocation.tryParse(event);
        // An empty or malformed id, no level, or an unknown event all give null, which fades the
        // look out.
        target = id == null ? null : look(Minecraft.getInstance().level, id);
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        // Each volatile is read once so the whole tick works on a single value of each.
        int colour = targetColour;
        float goal = targetStrength;

        // With no colour, red, green and blue hold their last values so the fade-out keeps its
        // hue.
        if (colour >= 0) {
            // For example, 0x3366CC gives 0.2, 0.4 and 0.8.
            float r = ((colour >> 16) & 0xFF) / 255F;
            float g = ((colour >> 8) & 0xFF) / 255F;
            float b = (colour & 0xFF) / 255F;

            // Snap on first sight rather than fade from the last colour.
            if (strength <= 0) {
                red = r; green = g; blue = b;
            } else {
                red += Mth.clamp(r - red, -FADE, FADE);
                green += Mth.clamp(g - green, -FADE, FADE);
                blue += Mth.clamp(b - blue, -FADE, FADE);
            }
        }
        // Up on arrival, down on departure.
        strength += Mth.clamp(goal - strength, -FADE, FADE);

        Look look = target;

        if (look != null) {
            boolean snap = presence <= 0;

            slide(moon, look.moon, snap);
            slide(light, look.light, snap);
            size = snap ? look.size : size + Mth.clamp(look.size - size, -FADE, FADE);
        }
        // When the target goes away, the moon, light and size keep their last values while
        // presence falls. shaderValues then fades them out through k.
        presence = Mth.clamp(presence + (look != null ? FADE : -FADE), 0F, 1F);
    }

    private static void slide(float[] now, Vector3f to, boolean snap) {
        float[] goal = { to.x(), to.y(), to.z() };

        for (int i = 0; i < 3; i++) {
            now[i] = snap ? goal[i] : now[i] + Mth.clamp(goal[i] - now[i], -FADE, FADE);
        }
    }

    /**
     * How much of the sky to paint right now: the tint's strength scaled by how dark
     * it is and how clear the weather is, overworld only.
     */
    private static float share(@Nullable ClientLevel level, float partialTick) {
        if (strength <= 0 || level == null || level.dimension() != Level.OVERWORLD) {
            return 0F;
        }
        // Full rain gives 0, and so does any other dimension.
        return strength * night(level, partialTick) * (1F - level.getRainLevel(partialTick));
    }

    /** 1 at night, 0 by day, fading around dusk and dawn. */
    private static float night(ClientLevel level, float partialTick) {
        // Time 0 gives cos 1 and 2.5, clamped to 1, so night is 0. Time 0.5 gives -1.5, clamped to
        // 0, so night is 1. The blend happens where cos lies between -0.25 and 0.25.
        return 1F - Mth.clamp(
                Mth.cos(level.getTimeOfDay(partialTick) * Mth.TWO_PI) * 2F + 0.5F,
                0F, 1F);
    }

    /** The sky colour, given the colour vanilla computed for this partial tick. */
    public static Vec3 sky(ClientLevel level, Vec3 colour, float partialTick) {
        return tint(colour, share(level, partialTick), SKY);
    }

    /** Same as {@link #sky}, with the cloud brightness. */
    public static Vec3 clouds(ClientLevel level, Vec3 colour, float partialTick) {
        return tint(colour, share(level, partialTick), CLOUDS);
    }

    private static Vec3 tint(Vec3 c, float k, float scale) {
        if (k <= 0) {
            return c;
        }
        // At k 1 the result is the tint times scale, so a red of 1 with SKY gives 0.3.
        return new Vec3(
                c.x + (red * scale - c.x) * k,
                c.y + (green * scale - c.y) * k,
                c.z + (blue * scale - c.z) * k);
    }

    /** Blends the fog colour toward the tint, with the fog brightness. */
    private static void onFogColor(ViewportEvent.ComputeFogColor event) {
        // This listener is registered at low priority, so it blends on top of colours set by
        // normal-priority listeners.
        float k = share(Minecraft.getInstance().level, (float) event.getPartialTick());

        if (k <= 0) {
            return;
        }
        event.setRed(event.getRed() + (red * FOG - event.getRed()) * k);
        event.setGreen(event.getGreen() + (green * FOG - event.getGreen()) * k);
        event.setBlue(event.getBlue() + (blue * FOG - event.getBlue()) * k);
    }

    /**
     * Fills the sky tint, moon colour and sky light colour, each with its strength in
     * the fourth slot, and returns the moon disc's scale.
     */
    static float shaderValues(@Nullable ClientLevel level, float partialTick, float[] skyOut, float[] moonOut, float[] lightOut) {
        // The tint colour is written even when the share is 0, and in that case the fourth slot is
        // 0.
        skyOut[0] = red; skyOut[1] = green; skyOut[2] = blue;
        skyOut[3] = share(level, partialTick);

        float k = presence <= 0 || level == null || level.dimension() != Level.OVERWORLD
                ? 0F : presence * (1F - level.getRainLevel(partialTick));

        System.arraycopy(moon, 0, moonOut, 0, 3); moonOut[3] = k;
        System.arraycopy(light, 0, lightOut, 0, 3);
        // The moon colour fades with presence and rain only, while the sky light is also scaled by
        // night.
        lightOut[3] = k <= 0 ? 0F : k * night(level, partialTick);

        // With k 0 the plain size is 1. With size 1.5 and k 0.5 it is 1.25.
        return Mth.lerp(k, 1F, size);
    }

    /**
     * The lunar event's client colours and disc size, read by reflection and looked
     * up by name.
     */
    @Nullable
    private static Look look(@Nullable ClientLevel level, ResourceLocation id) {
        if (level == null) {
            return null;
        }

        // The element type is unknown here, so a raw registry is used and its entries are read by
        // reflection.
        Registry<Object> registry = (Registry) level.registryAccess()
                .registry(IslandMoons.LUNAR_EVENTS).orElse(null);

        if (registry == null) {
            return null;
        }
        Object event = registry.get(id);
        Object plain = registry.get(IslandMoons.PLAIN);

        if (event == null) {
            return null;
        }

        try {
            final Object settings  = call(event, "getClientSettings");
            final Object colors = call(settings, "colorSettings");
            final float own = ((Number) call(settings, "moonSize")).floatValue();

            // Scale against the plain moon's disc size, or 20 if there is none.
            float base = plain == null ? 20F
                    : ((Number) call(call(plain, "getClientSettings"), "moonSize")).floatValue();

            return new Look((Vector3f) call(colors, "getGLMoonColor"),
                    (Vector3f) call(colors, "getGLSkyLightColor"),
                    base > 0 ? own / base : 1F);

        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Paint nothing.
            return null;
        }
    }

    private static Object call(Object target, String name) throws ReflectiveOperationException {

        // Each Method is resolved on the class of the first object passed under that name, then
        // reused for every later target.
        Method cached = switch (name) {
            case "getClientSettings" -> {
                if (clientSettings == null) {
                    clientSettings = target.getClass().getMethod(name);
                }
                yield clientSettings;
            }

            case "colorSettings" -> {
                if (colorSettings == null) {
                    colorSettings = target.getClass().getMethod(name);
                }
                yield colorSettings;
            }

            case "moonSize" -> {
                if (moonSize == null) {
                    moonSize = target.getClass().getMethod(name);
                }
                yield moonSize;
            }

            case "getGLMoonColor" -> {
                if (moonColour == null) {
                    moonColour = target.getClass().getMethod(name);
                }
                yield moonColour;
            }

            case "getGLSkyLightColor" -> {
                if (lightColour == null) {
                    lightColour = target.getClass().getMethod(name);
                }
                yield lightColour;
            }

            // Any other name fails here, and look catches the failure and returns null.
            default -> throw new NoSuchMethodException(name);
        };

        return cached.invoke(target);
    }
}

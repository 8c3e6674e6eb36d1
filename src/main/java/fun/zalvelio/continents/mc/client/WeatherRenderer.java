/*
 * Keeps the client level's rain and thunder in step with the storm state, and draws up to three
 * textured column layers around the camera. tick runs every client tick. It advances the scroll
 * clock, learns the server's own rain and thunder by spotting values it did not write itself, and
 * writes back the raised or replaced values. onRenderStage draws from the same StormState fields.
 * clear hands the level back to the server's values.
 */
package fun.zalvelio.continents.mc.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import fun.zalvelio.continents.mc.StormState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Our own weather layers, drawn when Particle Rain does not draw our weather: driving snow of
 * the blizzard, blown sand of the sandstorm and the wind-driven sheets of the storm rain, as
 * columns of falling texture round the camera, slanted by the wind. It also keeps the level's
 * rain and thunder at least at {@link StormState#levelRain}/{@link StormState#levelThunder} (at
 * exactly them while {@link StormState#ownWeather}), so the sky, the sounds and other mods follow
 * our weather.
 */
public final class WeatherRenderer {
    private static final ResourceLocation SNOW = ResourceLocation.withDefaultNamespace("textures/environment/snow.png");
    private static final ResourceLocation RAIN = ResourceLocation.withDefaultNamespace("textures/environment/rain.png");

    /** One layer: texture, colour, radius in blocks, fall speed in blocks a tick, slant per unit of wind. */
    private record Layer(ResourceLocation texture, float r, float g, float b, int radius, float fall, float slant) {}

    private static final Layer SNOW_LAYER = new Layer(SNOW, 1F, 1F, 1F, 10, 0.35F, 1.6F);
    /**
     * Sand reuses the snow texture, tinted by the layer colour.
     */
    private static final Layer SAND_LAYER = new Layer(SNOW, 0.86F, 0.68F, 0.44F, 12, 0.20F, 3.0F);
    private static final Layer RAIN_LAYER = new Layer(RAIN, 0.75F, 0.80F, 0.88F, 8, 1.40F, 0.9F);

    /**
     * Client ticks counted by tick; together with the partial tick they drive the texture scroll.
     */
    private static int ticks;
    /** The rain and thunder the server gave the level, and what we set on top of them (-1 none). */
    private static float serverRain;
    private static float serverThunder;
    /**
     * Both start at -1, so the first comparison in tick always takes the level's values as the
     * server's.
     */
    private static float setRain = -1F;
    private static float setThunder = -1F;

    private WeatherRenderer() {
    }

    /** Each client tick, after StormClient has published the state. */
    static void tick(Minecraft mc) {
        ticks++;
        ParticleRainCompat.apply();
        ClientLevel level = mc.level;
        if (level == null) {
            return;
        }
        // A value other than the one we set came from the server since: that is its weather.
        float rain = level.getRainLevel(1F);
        // Example: with server rain 0.2 and a level rain of 0.6 off the own weather, tick writes
        // 0.6. On the next tick the level still reads 0.6, which equals setRain, so serverRain
        // stays 0.2.
        if (rain != setRain) {
            serverRain = rain;
        }
        // The level reads its thunder scaled by the rain; compare it so and keep it unscaled.
        float thunder = level.getThunderLevel(1F);
        if (thunder != setThunder * rain) {
            serverThunder = thunder / rain;
            thunder = serverThunder;
        } else {
            // thunder now holds the unscaled value, so the comparison below is made on the same
            // footing as setThunder.
            thunder = setThunder;
        }
        // On the island's own weather the server's rain does not fall there.
        boolean own = StormState.ownWeather;
        // Off the own weather the server's values can only be raised. On it the storm state
        // replaces them, even when that means a lower value.
        setRain = own ? StormState.levelRain : Math.max(serverRain, StormState.levelRain);
        setThunder = own ? StormState.levelThunder : Math.max(serverThunder, StormState.levelThunder);
        // The level is written only when a value changes.
        if (setRain != rain) {
            level.setRainLevel(setRain);
        }
        if (setThunder != thunder) {
            level.setThunderLevel(setThunder);
        }
    }

    /** Forgets the layers' state; the level's values go back to the server's. */
    static void clear() {
        ClientLevel level = Minecraft.getInstance().level;
        // setRain is -1 when nothing has been written since the last clear, and then the level
        // already holds the server's values.
        if (level != null && setRain >= 0F) {
            level.setRainLevel(serverRain);
            level.setThunderLevel(serverThunder);
        }
        // Resetting to the sentinels makes the next tick learn the server's weather again from
        // scratch.
        setRain = -1F;
        setThunder = -1F;
        serverRain = 0F;
        serverThunder = 0F;
    }

    public static void onRenderStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER || StormState.particleRain) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            return;
        }
        float t = ticks + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        Matrix4f m = event.getPoseStack().last().pose();
        // The game has turned the light layer off by this stage; the particle shader needs it.
        mc.gameRenderer.lightTexture().turnOnLightLayer();
        draw(level, m, cam, t, SNOW_LAYER, StormState.clientSnow);
        // The rain sheets drawn next get the strength rain × wind × exposure, so with no wind they
        // vanish even in full rain.
        draw(level, m, cam, t, SAND_LAYER, StormState.clientSand);
        // The rain itself is the level's; ours are the sheets the wind drives through it.
        draw(level, m, cam, t, RAIN_LAYER, StormState.clientRain * StormState.clientWind * StormState.exposure);
        mc.gameRenderer.lightTexture().turnOffLightLayer();
    }

    /** One layer at a strength 0..1: a falling column on a share of the open-sky blocks round the camera. */
    private static void draw(ClientLevel level, Matrix4f m, Vec3 cam, float t, Layer layer, float strength) {
        if (strength < 0.01F) {
            return;
        }
        int cx = Mth.floor(cam.x);
        int cy = Mth.floor(cam.y);
        int cz = Mth.floor(cam.z);
        // The wind pushes the flakes toward where it blows.
        float wx = Mth.cos(StormState.windAngle) * StormState.clientWind * layer.slant;
        float wz = Mth.sin(StormState.windAngle) * StormState.clientWind * layer.slant;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
        // The depth test stays on so terrain hides the columns, but depth writes are off so
        // overlapping translucent columns do not cut each other out.
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::getParticleShader);
        RenderSystem.setShaderTexture(0, layer.texture);
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int r = layer.radius;
        for (int dz = -r; dz <= r; dz++) {
            for (int dx = -r; dx <= r; dx++) {
                int x = cx + dx;
                int z = cz + dz;
                double d2 = dx * dx + dz * dz;
                // Columns thin out with strength and toward the rim, so the edge is not a wall.
                float seed = hash(x, z);
                // A column is skipped outside the circle of radius r, or when its hash exceeds the
                // strength; with hashes spread over 0..1, a strength of 0.5 keeps roughly half the
                // columns.
                if (d2 > r * r || seed > strength) {
                    continue;
                }
                int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
                // The span runs from r below to r above the camera, but never starts below the
                // highest motion-blocking block. Example: camera y 64, r 10 and ground 70 give
                // 70..74; ground at 74 or higher gives an empty span.
                int y0 = Math.max(cy - r, ground);
                int y1 = Math.max(cy + r, ground);
                if (y0 >= y1) {
                    continue;
                }
                // Light is sampled at camera height, or at the ground when that is higher.
                pos.set(x, Math.max(cy, ground), z);
                int light = LightTexture.pack(level.getBrightness(LightLayer.BLOCK, pos),
                        level.getBrightness(LightLayer.SKY, pos));
                // Alpha falls from the full strength at the centre to a quarter of it at the rim.
                // With r 10, a column at dx 6, dz 8 has d2 = 100 and alpha = 0.25·strength.
                float alpha = strength * (1F - (float) (d2 / (r * r)) * 0.75F);
                // The quad faces the camera round the vertical axis.
                double ox = x + 0.5 - cam.x;
                double oz = z + 0.5 - cam.z;
                // Floored so that a camera exactly over a column's centre does not divide by zero.
                double len = Math.max(1.0E-3, Math.sqrt(ox * ox + oz * oz));
                // (sx, sz) is the camera direction turned a quarter turn and scaled to half a
                // block, so every quad is one block wide across the line of sight.
                float sx = (float) (-oz / len * 0.5);
                float sz = (float) (ox / len * 0.5);
                float bx = (float) ox;
                float bz = (float) oz;
                float lo = (float) (y0 - cam.y);
                float hi = (float) (y1 - cam.y);
                // shear is the column height. The top vertices move against the wind by
                // wind·height/8, so snow (slant 1.6) at wind 1 leans 4 blocks over a 20-block
                // column.
                float shear = hi - lo;
                // The texture scrolls down at the fall speed, each column at its own offset.
                float v = -(t * layer.fall + seed * 32F) / 4F;
                float vTop = v;
                // The texture repeats every 4 blocks of height, and dividing the fall by 4 makes
                // it move fall blocks a tick. The seed shifts each column by up to 32 blocks, so
                // neighbouring columns are out of phase.
                float vBottom = v + (y1 - y0) / 4F;
                b.addVertex(m, bx - sx, lo, bz - sz).setUv(0F, vBottom).setColor(layer.r, layer.g, layer.b, alpha).setLight(light);
                b.addVertex(m, bx + sx, lo, bz + sz).setUv(1F, vBottom).setColor(layer.r, layer.g, layer.b, alpha).setLight(light);
                b.addVertex(m, bx + sx - wx * shear / 8F, hi, bz + sz - wz * shear / 8F).setUv(1F, vTop).setColor(layer.r, layer.g, layer.b, alpha).setLight(light);
                b.addVertex(m, bx - sx - wx * shear / 8F, hi, bz - sz - wz * shear / 8F).setUv(0F, vTop).setColor(layer.r, layer.g, layer.b, alpha).setLight(light);
            }
        }
        MeshData mesh = b.build();
        // A pass in which every column was skipped builds no mesh, and nothing is drawn.
        if (mesh != null) {
            BufferUploader.drawWithShader(mesh);
        }
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
    }

    /** A stable 0..1 number for a block column. */
    private static float hash(int x, int z) {
        int h = x * 0x27D4EB2D ^ z * 0x165667B1;
        h ^= h >>> 15;
        h *= 0x85EBCA6B;
        h ^= h >>> 13;
        // Only the low 24 bits are kept, so the result lies in 0 up to just below 1. The same
        // column always gives the same value, which keeps the columns from flickering between
        // frames.
        return (h & 0xFFFFFF) / (float) 0x1000000;
    }
}

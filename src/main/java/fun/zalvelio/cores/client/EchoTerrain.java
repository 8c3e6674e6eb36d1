/*
 * Draws a terrain echo with a caller-supplied shader into an offscreen target and returns that
 * target's color texture id from render. It keeps two kinds of wave source. Short-lived patches
 * are built on the spot from a small surface scan in hear. Up to six large pulses all reuse one
 * cached vertex buffer, whose surface job advance steps a slice at a time and render uploads once
 * finished. sync must see the current level so old state is dropped and expired waves are pruned,
 * and view must be stamped within one tick of render or nothing is drawn.
 */
package fun.zalvelio.cores.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayDeque;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/** Shader-driven echo above normal terrain, drawn into its own render target. */
public final class EchoTerrain {
    /**
     * Lifetimes in game ticks: LIFE for patches, CORE_LIFE for large pulses, used both for pruning
     * in sync and for skipping in drawLarge.
     */
    private static final int LIFE = 56;
    private static final int CORE_LIFE = 96;

    /**
     * Faces are a fixed copy taken at scan time; range, speed, life and power go to the shader
     * through wave, and life also decides when sync removes the patch.
     */
    private record Patch(Vec3 source, long tick, List<EchoSurfaceMesh.Face> faces, float range,
                         float speed, float life, float power) {}

    private record LargePulse(Vec3 source, long tick, float range) {}

    /**
     * Holds at most six entries; pulse drops the oldest before adding a seventh.
     */
    private static final ArrayDeque<LargePulse> LARGE = new ArrayDeque<>();
    /**
     * Surface job still being stepped; it moves to ready once step reports completion.
     */
    private static EchoSurfaceMesh.Job cacheJob;
    /**
     * Finished job waiting for render to upload it on the draw path.
     */
    private static EchoSurfaceMesh.Job ready;
    /**
     * Vertex buffer of the last uploaded job, with positions stored relative to cacheCentre.
     */
    private static VertexBuffer cache;
    private static BlockPos cacheCentre;
    /**
     * Game time the last job finished; prepare starts a new job once this is over 300 ticks old,
     * and -1000 makes that true at once.
     */
    private static long cacheTick = -1000;

    private static final ArrayDeque<Patch> PATCHES = new ArrayDeque<>();
    private static ClientLevel world;
    private static ShaderInstance shader;
    private static TextureTarget target;
    /**
     * Time of the last accepted hear scan; -1000 lets the first call pass the 8-tick throttle.
     */
    private static long lastScan = -1000;

    /**
     * Receives a copy of the caller's matrix in view, so later changes to the caller's object do
     * not reach it.
     */
    private static Matrix4f view = new Matrix4f();
    private static Vec3 camera = Vec3.ZERO;
    /** Game tick the view matrices belong to; drawing otherwise would reuse an old projection. */
    private static long viewTick = -1;

    private EchoTerrain() {}

    /** Reload starts from a clean renderer and invisible wavefronts instead of carrying old state across. */
    public static void setShader(ShaderInstance value) {
        // Any existing target is destroyed so the next render builds a fresh one at the current
        // size.
        shader = value;
        if (target != null) {
            target.destroyBuffers();
            target = null;
        }
        PATCHES.clear();
        LARGE.clear();
        dropCache();
        cacheJob = null;
        // Resetting the throttle lets the next hear scan immediately.
        lastScan = -1000;
    }

    /**
     * Frees the GPU buffer and also discards a finished job that was never uploaded.
     */
    private static void dropCache() {
        if (cache != null) {
            cache.close();
            cache = null;
        }
        cacheCentre = null;
        ready = null;
    }

    /** Advance surface estimation even on frames when the terrain layer itself is not drawn. */
    static void advance() {
        // Each call spends a budget of 1_800 on the job; only a true return marks it finished, and
        // a null world leaves it paused.
        if (cacheJob != null && world != null && cacheJob.step(1_800)) {
            ready = cacheJob;
            cacheJob = null;
            cacheTick = world.getGameTime();
        }
    }

    public static void sync(ClientLevel level) {
        // A level change wipes every wave and cache, and viewTick -1 keeps render idle until view
        // is called for the new level.
        if (level != world) {
            world = level;
            PATCHES.clear();
            LARGE.clear();
            dropCache();
            cacheJob = null;
            lastScan = -1000;
            viewTick = -1;
        }
        if (level != null) {
            // A patch made at tick 100 with life 56 survives at tick 156 (difference 56, not
            // greater) and is removed at tick 157.
            PATCHES.removeIf(p -> level.getGameTime() - p.tick > p.life);
            LARGE.removeIf(p -> level.getGameTime() - p.tick > CORE_LIFE);
        }
    }

    public static void view(Matrix4f projection, Vec3 cameraPos, long gameTick) {
        view.set(projection);
        camera = cameraPos;
        viewTick = gameTick;
    }

    /** Warms only the reused local quad frontier, independently of how many spherical rings are visible. */
    public static void prepare(ClientLevel level, BlockPos origin, int requestedRange) {
        sync(level);
        // A moved centre only counts while no large pulse is alive, so the buffer under running
        // rings is not replaced mid-wave.
        boolean moved = cacheCentre != null && !cacheCentre.equals(origin) && LARGE.isEmpty();
        // A new job starts only if none is running and the cache is missing, has moved, or
        // finished over 300 ticks ago; an upload with no faces leaves cacheCentre null, so the
        // next call rebuilds.
        if (cacheJob == null && (cacheCentre == null || moved
                || level.getGameTime() - cacheTick > 300)) {
            cacheJob = new EchoSurfaceMesh.Job(level, origin, requestedRange, 14, 20_000);
        }
    }

    /** One conspicuous wavefront per pulse; the cached cells are reused by every ring. */
    public static void pulse(ClientLevel level, BlockPos origin, Vec3 source, float rings) {
        // The ring count is rounded up to give the scan range, e.g. 4.2 rings become range 5.
        prepare(level, origin, (int) Math.ceil(rings));
        if (LARGE.size() >= 6) {
            LARGE.removeFirst();
        }
        // Ring range is clamped to 10..36: 4.2 becomes 10, 50 becomes 36.
        LARGE.addLast(new LargePulse(source, level.getGameTime(), Math.min(36, Math.max(10, rings))));
    }

    public static void hear(ClientLevel level, Vec3 source) {
        sync(level);
        long tick = level.getGameTime();
        LocalPlayer me = Minecraft.getInstance().player;
        // Skipped if the last scan was under 8 ticks ago, there is no local player, or the sound
        // is more than 40 blocks away; lastScan only moves once these pass.
        if (tick - lastScan < 8 || me == null || me.position().distanceToSqr(source) > 40.0 * 40.0) {
            return;
        }
        lastScan = tick;
        EchoSurfaceMesh.Job job = new EchoSurfaceMesh.Job(
                level, BlockPos.containing(source), 10, 6, 1_600);
        // The job is stepped once, synchronously; its return value is ignored, so whatever faces
        // were collected within the budget are used.
        job.step(6_000);
        if (!job.faces.isEmpty()) {
            // At most four patches are kept; the oldest is dropped first.
            if (PATCHES.size() >= 4) {
                PATCHES.removeFirst();
            }
            // Faces are copied so the patch keeps them fixed while the job is discarded.
            PATCHES.addLast(new Patch(source, tick, List.copyOf(job.faces), 10, 0.45f, LIFE, 1));
        }
    }

    /**
     * Vertices are made camera-relative here, so patches are rebuilt every frame rather than
     * cached.
     */
    private static void drawFaces(List<EchoSurfaceMesh.Face> faces, BufferBuilder builder) {
        for (EchoSurfaceMesh.Face face : faces) {
            for (int vertex = 0; vertex < 4; vertex++) {
                builder.addVertex((float) (face.xyz()[vertex * 3] - camera.x),
                        (float) (face.xyz()[vertex * 3 + 1] - camera.y),
                        (float) (face.xyz()[vertex * 3 + 2] - camera.z))
                        .setUv(face.uv()[vertex * 2], face.uv()[vertex * 2 + 1])
                        .setColor(face.color());
            }
        }
    }

    private static void upload(EchoSurfaceMesh.Job job) {
        dropCache();
        // With no faces, dropCache has already left cache and cacheCentre null, which makes
        // prepare start a new job.
        if (job.faces.isEmpty()) {
            return;
        }
        BufferBuilder builder = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        BlockPos origin = job.centre;
        for (EchoSurfaceMesh.Face face : job.faces) {
            for (int vertex = 0; vertex < 4; vertex++) {
                // Positions are stored relative to the job centre to keep float precision;
                // drawLarge adds that centre back through EchoShift.
                builder.addVertex((float) (face.xyz()[vertex * 3] - origin.getX()),
                                (float) (face.xyz()[vertex * 3 + 1] - origin.getY()),
                                (float) (face.xyz()[vertex * 3 + 2] - origin.getZ()))
                        .setUv(face.uv()[vertex * 2], face.uv()[vertex * 2 + 1])
                        .setColor(face.color());
            }
        }
        MeshData mesh = builder.build();
        // When build returns null there is nothing to draw; cache stays null and drawLarge is
        // skipped.
        if (mesh == null) {
            return;
        }
        cache = new VertexBuffer(VertexBuffer.Usage.STATIC);
        cache.bind();
        cache.upload(mesh);
        VertexBuffer.unbind();
        cacheCentre = origin;
    }

    private static void wave(Vec3 source, float age, float range, float speed, float life, float power) {
        // The wave origin is sent camera-relative to match the camera-relative vertex positions.
        Vec3 relative = source.subtract(camera);
        shader.safeGetUniform("EchoOrigin").set((float) relative.x, (float) relative.y, (float) relative.z);
        shader.safeGetUniform("EchoAge").set(age);
        shader.safeGetUniform("EchoWave").set(range, speed, life, power);
    }

    public static int render(float partial, int width, int height) {
        Minecraft minecraft = Minecraft.getInstance();
        sync(minecraft.level);
        // Returns 0 (no texture) when no shader or level exists, or when there are no patches,
        // large pulses, visible cores or active heart echo.
        if (shader == null || world == null || ((PATCHES.isEmpty() && LARGE.isEmpty() && !EchoCoreMesh.hasVisible(partial)) && !HeartEcho.active())) {
            return 0;
        }
        // Never draw with stale view matrices.
        if (world.getGameTime() - viewTick > 1) {
            return 0;
        }

        // All GL state that the pass changes is captured here so the finally block can put it
        // back, even if drawing throws.
        int previousTexture = RenderSystem.getShaderTexture(0);
        RenderTarget main = minecraft.getMainRenderTarget();
        ShaderInstance previousShader = RenderSystem.getShader();
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        int depthFunction = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
        int blendRgb = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB);
        int blendAlpha = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA);
        int readBuffer = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        FloatBuffer clear = BufferUtils.createFloatBuffer(4);
        GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, clear);
        double clearDepth = GL11.glGetDouble(GL11.GL_DEPTH_CLEAR_VALUE);
        boolean hadScissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        IntBuffer scissor = BufferUtils.createIntBuffer(4);
        GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, scissor);

        // The target is created lazily and resized whenever the requested size changes.
        if (target == null) {
            target = new TextureTarget(width, height, true, Minecraft.ON_OSX);
        } else if (target.width != width || target.height != height) {
            target.resize(width, height, Minecraft.ON_OSX);
        }
        try {
            // Acoustic render targets must be full-frame. A scissor left by GUI elements would
            // silently discard part of the clear/draw and leave a visible rectangular terminator.
            RenderSystem.disableScissor();
            // Cleared to transparent black; depthMask must be on before the clear or the depth
            // buffer would keep old values.
            target.setClearColor(0f, 0f, 0f, 0f);
            RenderSystem.depthMask(true);
            target.clear(Minecraft.ON_OSX);
            target.bindWrite(true);
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            // GL_MAX blending keeps the brightest value per channel where waves overlap instead of
            // adding them.
            GL14.glBlendEquation(GL14.GL_MAX);
            RenderSystem.setShader(() -> shader);
            shader.safeGetUniform("EchoView").set(view);
            shader.safeGetUniform("EchoCamera").set((float) camera.x, (float) camera.y, (float) camera.z);
            shader.safeGetUniform("TexturedOn").set(1f);
            shader.safeGetUniform("EchoCore").set(0f);
            RenderSystem.setShaderTexture(0, TextureAtlas.LOCATION_BLOCKS);

            // Finish the cached surface mesh and upload it once it is ready.
            advance();
            // Uploading here keeps buffer creation on the render path, one frame after the job
            // finishes.
            if (ready != null) {
                upload(ready);
                ready = null;
            }

            for (Patch pulse : PATCHES) {
                // Age includes the partial tick: 10 ticks elapsed with partial 0.5 gives 10.5;
                // waves outside 0..life are skipped.
                float age = (world.getGameTime() - pulse.tick) + partial;
                if (age < 0 || age >= pulse.life) {
                    continue;
                }
                wave(pulse.source, age, pulse.range, pulse.speed, pulse.life, pulse.power);
                BufferBuilder builder = Tesselator.getInstance().begin(
                        VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
                drawFaces(pulse.faces, builder);
                // Each patch is a separate immediate draw with its own wave uniforms.
                BufferUploader.drawWithShader(builder.buildOrThrow());
            }

            // Large pulses all need the shared cache, so none draw until an upload has succeeded.
            if (cache != null && !LARGE.isEmpty()) {
                drawLarge(partial);
            }
            // Core and pulse effects draw against a fresh depth buffer.
            GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
            // The depth buffer was cleared just before, so core and pulse effects are not hidden
            // behind terrain echo depth.
            EchoCoreMesh.render(shader, camera, partial);
            EchoPulseFx.acoustic(world, partial, camera, shader);
            HeartEcho.acoustic(world, partial, camera, shader);
            // The id is returned before the finally block rebinds the main target; the texture
            // stays valid because target persists.
            return target.getColorTextureId();
        } finally {
            // Restore the main framebuffer and the GL state saved above.
            main.bindWrite(true);
            // The read framebuffer is rebound on its own, since main.bindWrite does not restore
            // the saved read binding.
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readBuffer);
            GL20.glBlendEquationSeparate(blendRgb, blendAlpha);
            RenderSystem.depthFunc(depthFunction);
            RenderSystem.depthMask(depthMask);
            if (depth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
            if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
            if (cull) RenderSystem.enableCull(); else RenderSystem.disableCull();
            RenderSystem.clearColor(clear.get(0), clear.get(1), clear.get(2), clear.get(3));
            RenderSystem.clearDepth(clearDepth);
            if (hadScissor) {
                RenderSystem.enableScissor(scissor.get(0), scissor.get(1), scissor.get(2), scissor.get(3));
            }
            RenderSystem.setShaderTexture(0, previousTexture);
            RenderSystem.setShader(() -> previousShader);
        }
    }

    /**
     * Shifts the shared buffer from its centre to camera space, then draws it once per live pulse
     * with that pulse's wave uniforms.
     */
    private static void drawLarge(float partial) {
        // Draw the shared quad cache offset to its centre; every ring is a shader wavefront.
        Vec3 shift = Vec3.atLowerCornerOf(cacheCentre).subtract(camera);
        // The shift is the cache centre minus the camera, e.g. centre x 100 with camera x 98.5
        // gives 1.5.
        shader.safeGetUniform("EchoShift").set((float) shift.x, (float) shift.y, (float) shift.z);
        cache.bind();
        for (LargePulse pulse : LARGE) {
            float age = (world.getGameTime() - pulse.tick) + partial;
            if (age < 0 || age >= CORE_LIFE) {
                continue;
            }
            // Large pulses use a fixed speed of 1.1 and power of 1.6; only source, age and range
            // differ per ring.
            wave(pulse.source, age, pulse.range, 1.1f, CORE_LIFE, 1.6f);
            cache.drawWithShader(RenderSystem.getModelViewMatrix(),
                    RenderSystem.getProjectionMatrix(), shader);
        }
        VertexBuffer.unbind();
        // Resets the shift so later draws with the same shader are not offset.
        shader.safeGetUniform("EchoShift").set(0f, 0f, 0f);
    }
}

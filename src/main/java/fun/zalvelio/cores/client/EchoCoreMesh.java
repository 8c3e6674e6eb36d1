/*
 * Draws the models of the cores that EchoVision reports as sounding, through the echo shader the
 * caller passes in. For each core drawn by CoreRenderer it binds the model's texture and sets that
 * core's uniforms. It then walks the GeckoLib bones and rebuilds each transform with its own
 * animation for the lift, the "_act" parts and the sphere aim. The camera-relative quads go into
 * one Tesselator buffer, drawn once per core. Afterwards EchoCore is reset to 0 so later draws
 * with the shader see no core.
 */
package fun.zalvelio.cores.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import fun.zalvelio.cores.CoreSize;
import fun.zalvelio.cores.block.CoreBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.util.RenderUtil;

/**
 * Vykresluje modely znějících jader echo shaderem.
 */
final class EchoCoreMesh {

    private EchoCoreMesh() {}

    /**
     * Lets the caller skip shader setup when no core is sounding.
     */
    static boolean hasVisible(float partial) {
        return !EchoVision.sounding(partial).isEmpty();
    }

    /**
     * drawWithShader uses RenderSystem's current shader, so the caller must already have made this
     * shader current. All positions are camera-relative.
     */
    static void render(ShaderInstance shader, Vec3 camera, float partial) {
        Minecraft mc = Minecraft.getInstance();
        for (CoreBlockEntity core : EchoVision.sounding(partial)) {
            BlockEntityRenderer<CoreBlockEntity> renderer = mc.getBlockEntityRenderDispatcher().getRenderer(core);
            // Jen jádra vykreslovaná naším rendererem.
            if (!(renderer instanceof CoreRenderer)) continue;
            CoreGeoModel model = new CoreGeoModel();
            BakedGeoModel baked = model.getBakedModel(model.getModelResource(core));
            RenderSystem.setShaderTexture(0, model.getTextureResource(core));

            // EchoOrigin is the block centre relative to the camera, matching the camera-relative
            // vertices.
            shader.safeGetUniform("EchoCore").set(EchoVision.acousticVisibility(core, partial));
            shader.safeGetUniform("EchoAge").set(0.0f);
            shader.safeGetUniform("EchoOrigin").set(
                    (float) (core.getBlockPos().getX() + 0.5 - camera.x),
                    (float) (core.getBlockPos().getY() + 0.5 - camera.y),
                    (float) (core.getBlockPos().getZ() + 0.5 - camera.z));
            shader.safeGetUniform("EchoWave").set(36.0f, 1.1f, 96.0f, 1.0f);

            // A fresh stack starts at identity, so the vertices come out relative to the camera
            // with no other view transform.
            PoseStack pose = new PoseStack();
            // Centred on x and z but placed at the block's bottom face, unlike EchoOrigin, which
            // uses the centre.
            pose.translate(core.getBlockPos().getX() + 0.5 - camera.x,
                    core.getBlockPos().getY() - camera.y,
                    core.getBlockPos().getZ() + 0.5 - camera.z);
            // The vertex format must match the chain used for each vertex below: position, then
            // uv, then colour.
            BufferBuilder b = Tesselator.getInstance().begin(
                    VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            for (GeoBone bone : baked.topLevelBones()) bone(bone, pose, b, core, partial);
            // buildOrThrow needs at least one vertex in the buffer.
            BufferUploader.drawWithShader(b.buildOrThrow());
        }
        // Run once after the loop, not once per core.
        shader.safeGetUniform("EchoCore").set(0.0f);
    }

    private static void bone(GeoBone bone, PoseStack pose, BufferBuilder b, CoreBlockEntity core, float partial) {
        // A hidden bone also skips all of its children.
        if (bone.isHidden()) return;
        pose.pushPose();
        String name = bone.getName();
        // The same envelope applies to every bone of one core; it drives each animation below.
        float active = SculkMotion.envelope(EchoVision.progress(core, partial));
        float x = bone.getRotX(), y = bone.getRotY(), z = bone.getRotZ();
        float sx = bone.getScaleX(), sy = bone.getScaleY(), sz = bone.getScaleZ();
        float posY = bone.getPosY();
        if (name.equals("lift")) {
            // The lift position replaces the bone's own y: 24 pixels (1.5 blocks) for large cores,
            // otherwise 16, at full active.
            posY = active * (core.size() == CoreSize.LARGE ? 24 : 16);
            float f = 1.0f + 0.012f * EchoVision.pulse(core.getBlockPos(), partial);
            sx = sy = sz = f;
        } else if (name.endsWith("_act")) {
            x = y = z = 0.0f;
            float direction = name.contains("ring_2") || name.contains("ring_4") || name.contains("energy_2") ? -1.0f : 1.0f;
            // 0.5585054 rad is about 32°, so at active = 1 a part such as ring_2 turns -32°.
            float angle = direction * 0.5585054f * active;
            // Koule se neotáčí, jen se zvětšuje.
            if (!name.equals("sphere_act")) {
                // ring_2 and energy_2_act turn about x, ring_3 about z, and every other "_act"
                // part about y.
                if (name.contains("ring_2") || name.equals("energy_2_act")) x = angle;
                else if (name.contains("ring_3")) z = angle;
                else y = angle;
            }
            // Every "_act" part, the sphere included, grows by its extra scale times active.
            float f = 1.0f + SculkMotion.extraScale(name) * active;
            sx = sy = sz = f;
        } else if (name.equals("sphere")) {
            float[] aim = EchoVision.aim(core.getBlockPos(), partial);
            // As active rises the aim fades out and the pitch moves toward -π/2. For example at
            // active 0.5: y = aim[0] / 2 and x = aim[1] / 2 - π/4.
            y = aim[0] * (1.0f - active);
            x = aim[1] * (1.0f - active) - Mth.HALF_PI * active;
        }

        // Pixel positions become blocks by dividing by 16, with x negated; posY may be the lift
        // value set above.
        pose.translate(-bone.getPosX() / 16.0f, posY / 16.0f, bone.getPosZ() / 16.0f);
        RenderUtil.translateToPivotPoint(pose, bone);
        // The rotations are applied in z, y, x order, and the scale is then applied about the
        // pivot.
        pose.mulPose(Axis.ZP.rotation(z));
        pose.mulPose(Axis.YP.rotation(y));
        pose.mulPose(Axis.XP.rotation(x));
        pose.scale(sx, sy, sz);
        RenderUtil.translateAwayFromPivotPoint(pose, bone);
        for (GeoCube cube : bone.getCubes()) {
            // Each cube rotates about its own pivot inside its own push, so the rotation does not
            // leak into the next cube.
            pose.pushPose();
            RenderUtil.translateToPivotPoint(pose, cube);
            RenderUtil.rotateMatrixAroundCube(pose, cube);
            RenderUtil.translateAwayFromPivotPoint(pose, cube);
            for (GeoQuad quad : cube.quads()) {
                // Null faces are skipped.
                if (quad == null) continue;
                for (GeoVertex vertex : quad.vertices()) {
                    Vector3f p = vertex.position();
                    // Transformed on the CPU into camera-relative coordinates, because the buffer
                    // gets final positions.
                    Vector4f v = new Vector4f(p.x(), p.y(), p.z(), 1.0f).mul(pose.last().pose());
                    // Each vertex is white with an alpha byte of 0x0A.
                    b.addVertex(v.x, v.y, v.z).setUv(vertex.texU(), vertex.texV()).setColor(0x0AFFFFFF);
                }
            }
            pose.popPose();
        }
        // Children recurse with this bone's transform still on the stack, unless the bone hides
        // them.
        if (!bone.isHidingChildren()) for (GeoBone child : bone.getChildBones()) bone(child, pose, b, core, partial);
        // Matches the push at the start, so sibling bones begin from the parent's pose.
        pose.popPose();
    }

}

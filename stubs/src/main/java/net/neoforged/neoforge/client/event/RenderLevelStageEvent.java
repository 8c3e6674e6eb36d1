// Stand-in for NeoForge: only what this project calls; no game logic.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.neoforged.bus.api.Event;
import org.joml.Matrix4f;

/** Fired at each stage of drawing the world. */
public class RenderLevelStageEvent extends Event {
    private final Stage stage;
    private final PoseStack poseStack;
    private final Matrix4f modelView, projection;
    private final DeltaTracker partialTick;
    private final Camera camera;

    public RenderLevelStageEvent(Stage stage, PoseStack poseStack, Matrix4f modelView, Matrix4f projection,
            DeltaTracker partialTick, Camera camera) {
        this.stage = stage;
        this.poseStack = poseStack;
        this.modelView = modelView;
        this.projection = projection;
        this.partialTick = partialTick;
        this.camera = camera;
    }

    public Stage getStage() { return stage; }
    public PoseStack getPoseStack() { return poseStack; }
    public Matrix4f getModelViewMatrix() { return modelView; }
    public Matrix4f getProjectionMatrix() { return projection; }
    public DeltaTracker getPartialTick() { return partialTick; }
    public Camera getCamera() { return camera; }

    /**
     * Each stage is a bare object, told apart only by identity, with no name or render type as
     * NeoForge's stages have.
     */
    public static final class Stage {
        public static final Stage AFTER_ENTITIES = new Stage();
        public static final Stage AFTER_WEATHER = new Stage();
        public static final Stage AFTER_LEVEL = new Stage();
    }
}

// Stand-in for Flywheel: only what this project calls; no game logic.
package dev.engine_room.flywheel.lib.transform;

import com.mojang.blaze3d.vertex.PoseStack;
import org.joml.Quaternionf;

/** Chained transforms over a pose stack. */
public final class TransformStack {
    private final PoseStack stack;

    private TransformStack(PoseStack stack) { this.stack = stack; }

    public static TransformStack of(PoseStack stack) { return new TransformStack(stack); }

    public TransformStack rotateZDegrees(float degrees) {
        stack.mulPose(new Quaternionf().rotateZ((float) Math.toRadians(degrees)));
        return this;
    }
}

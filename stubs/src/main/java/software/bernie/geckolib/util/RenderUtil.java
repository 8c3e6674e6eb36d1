// Stand-in for GeckoLib: only what this project calls; no game logic.
package software.bernie.geckolib.util;

import com.mojang.blaze3d.vertex.PoseStack;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;

/** Pose helpers for bones and cubes; with no pivots loaded they leave the pose as it is. */
public final class RenderUtil {
    private RenderUtil() {}

    /**
     * This changes nothing, while GeckoLib applies the bone's pivot, rotation and scale.
     */
    public static void prepMatrixForBone(PoseStack pose, GeoBone bone) {}
    public static void translateToPivotPoint(PoseStack pose, GeoBone bone) {}
    public static void translateAwayFromPivotPoint(PoseStack pose, GeoBone bone) {}
    public static void translateToPivotPoint(PoseStack pose, GeoCube cube) {}
    public static void translateAwayFromPivotPoint(PoseStack pose, GeoCube cube) {}
    public static void rotateMatrixAroundCube(PoseStack pose, GeoCube cube) {}
}

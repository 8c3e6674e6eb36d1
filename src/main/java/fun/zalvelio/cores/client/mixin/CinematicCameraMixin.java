/*
 * At the end of every Camera setup call, asks CinematicCamera for a pose for this camera and
 * partial tick. When a pose is returned, it overwrites the vanilla position and rotation through
 * the shadowed setters and sets detached from the pose's distance to the player's eyes. When no
 * pose is returned, the vanilla result stays as it is.
 */
package fun.zalvelio.cores.client.mixin;

import fun.zalvelio.cores.client.CinematicCamera;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Позиция и ориентация камеры заменяются в конце Camera#setup, пока
 * кинематографическая камера отдаёт позу.
 *
 * <p>Флаг detached выставляется по фактическому расстоянию от позы до глаз игрока.</p>
 */
@Mixin(value = Camera.class, remap = false)
public abstract class CinematicCameraMixin {

    @Shadow
    private boolean detached;

    @Shadow
    protected abstract void setPosition(Vec3 position);

    @Shadow
    protected abstract void setRotation(float yaw, float pitch, float roll);

    @Inject(method = "setup", at = @At("TAIL"), remap = false)
    private void trcores$shot(BlockGetter level, Entity entity, boolean detached,
                              boolean reverse, float partial, CallbackInfo ci) {
        // This runs after vanilla setup has finished, so the pose replaces the vanilla values
        // instead of being mixed into them.
        CinematicCamera.Pose pose = CinematicCamera.pose((Camera) (Object) this, partial);
        if (pose == null) return;

        // Squared distance above 1.0 means the pose is more than one block from the eyes. For
        // example, a pose 0.8 blocks away gives 0.64 and stays non-detached, while 1.5 blocks
        // gives 2.25 and counts as detached.
        this.detached = pose.position().distanceToSqr(entity.getEyePosition(partial)) > 1.0;
        this.setPosition(pose.position());
        this.setRotation(pose.yaw(), pose.pitch(), pose.roll());
    }
}

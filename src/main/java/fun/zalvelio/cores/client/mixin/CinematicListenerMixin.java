/*
 * Swaps the sound listener's position for CinematicCamera's choice. A single redirect replaces the
 * camera position that updateSource reads with whatever CinematicCamera.listenerPosition returns
 * for that camera, so the listener follows a cinematic scene while one runs.
 */
package fun.zalvelio.cores.client.mixin;

import fun.zalvelio.cores.client.CinematicCamera;

import net.minecraft.client.Camera;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** The sound listener hears a cinematic scene from CinematicCamera's listener position. */
@Mixin(value = SoundEngine.class, remap = false)
public abstract class CinematicListenerMixin {

    /**
     * updateSource reads the camera position once for the listener's transform. Outside a scene
     * listenerPosition returns that same position.
     */
    @Redirect(
        method = "updateSource",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/Camera;getPosition()Lnet/minecraft/world/phys/Vec3;"
        ),
        remap = false
    )
    private Vec3 trcores$listener(Camera camera) {
        // The camera given here is the one updateSource would otherwise have asked for its
        // position.
        return CinematicCamera.listenerPosition(camera);
    }
}

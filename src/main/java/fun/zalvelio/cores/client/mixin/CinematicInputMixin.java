/*
 * Cancels Entity.turn before its body runs when the entity is the local player and either a
 * cinematic is active or CollapseVision reports that player frozen. The mouse deltas are then
 * dropped instead of applied, and every other entity turns normally.
 */
package fun.zalvelio.cores.client.mixin;

import fun.zalvelio.cores.client.CinematicCamera;
import fun.zalvelio.cores.client.CollapseVision;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Блокирует поворот головы локального игрока мышью во время кинематографии
 * или заморозки.
 */
@Mixin(value = Entity.class, remap = false)
public abstract class CinematicInputMixin {

    @Inject(method = "turn", at = @At("HEAD"), cancellable = true, remap = false)
    private void trcores$look(double yaw, double pitch, CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        // This is an identity check against the client's own player, so remote player entities on
        // this client are never blocked.
        if (self == Minecraft.getInstance().player
                && (CinematicCamera.active() || CollapseVision.freeze(self))) {
            ci.cancel();
        }
    }
}

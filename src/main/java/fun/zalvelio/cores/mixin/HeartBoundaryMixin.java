/*
 * Lets HeartBoundary cap every entity's movement after vanilla collision has been resolved.
 */
package fun.zalvelio.cores.mixin;

import fun.zalvelio.cores.heart.HeartBoundary;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
abstract class HeartBoundaryMixin {

    @Inject(method = "collide", at = @At("RETURN"), cancellable = true)
    private void trcores$boundary(Vec3 movement, CallbackInfoReturnable<Vec3> ci) {
        // Runs at RETURN, so limit receives the collision-adjusted vector, and whatever it returns
        // becomes the movement actually applied.
        ci.setReturnValue(HeartBoundary.limit((Entity)(Object)this, ci.getReturnValue()));
    }
}

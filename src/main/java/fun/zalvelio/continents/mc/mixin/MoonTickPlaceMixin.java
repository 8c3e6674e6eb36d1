/*
 * Wraps each ServerLevel.tickNonPassenger call in IslandMoons.enter and IslandMoons.leave.
 * Anything IslandMoons affects during that entity's tick uses the entity's block position as the
 * place.
 */
package fun.zalvelio.continents.mc.mixin;

import fun.zalvelio.continents.mc.IslandMoons;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Sets the moon place to the entity's position for the length of its tick. */
@Mixin(ServerLevel.class)
public abstract class MoonTickPlaceMixin {
    @Inject(method = "tickNonPassenger", at = @At("HEAD"))
    private void zalvelio$enter(Entity entity, CallbackInfo ci) {
        // The position is taken once, at the start of the tick, and it holds for the whole tick
        // even if the entity moves during it.
        IslandMoons.enter(entity.blockPosition());
    }

    @Inject(method = "tickNonPassenger", at = @At("RETURN"))
    private void zalvelio$leave(Entity entity, CallbackInfo ci) {
        IslandMoons.leave();
    }
}

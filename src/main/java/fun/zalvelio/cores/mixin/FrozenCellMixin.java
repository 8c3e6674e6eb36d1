/*
 * Hooks the head of Level.setBlock with positions, states, flags and recursion depth. When
 * StructureGuard reports the position as frozen for the proposed state, it cancels the call and
 * returns false, so the level is never written.
 */
package fun.zalvelio.cores.mixin;

import fun.zalvelio.cores.protect.StructureGuard;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Refuses a block change in a frozen cell wherever it comes from: fluids, fire, falling blocks,
 * other mods' block breakers, commands. Every block set on a level passes through here.
 */
@Mixin(Level.class)
public abstract class FrozenCellMixin {

    @Inject(method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z",
            at = @At("HEAD"), cancellable = true)
    private void trcores$frozen(BlockPos pos, BlockState state, int flags, int recursionLeft, CallbackInfoReturnable<Boolean> cir) {
        // The cast through Object is needed because the mixin class is not a Level at compile
        // time. The guard receives the level, the position and the state that would be placed.
        if (StructureGuard.frozen((Level) (Object) this, pos, state)) {
            // Setting a return value cancels the method before any of its body runs. The caller
            // then sees false, as for a change that did not happen.
            cir.setReturnValue(false);
        }
    }
}

/*
 * Before CoreBlock's client-side animateTick runs, cancels it when the core's color is not GREEN
 * and ActivationEffects reports an activation running at that position. Only the activation
 * effects then show there. A green core keeps its idle animation throughout.
 */
package fun.zalvelio.cores.client.mixin;

import fun.zalvelio.cores.CoreColor;
import fun.zalvelio.cores.block.CoreBlock;
import fun.zalvelio.cores.client.ActivationEffects;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Все ядра, кроме зелёного, пропускают анимацию простоя, пока на их позиции идёт активация. */
@Mixin(value = CoreBlock.class, remap = false)
public abstract class CoreIdleMixin {

    @Inject(method = "animateTick", at = @At("HEAD"), cancellable = true, remap = false)
    private void trcores$idle(BlockState state, Level level, BlockPos pos, RandomSource random,
                              CallbackInfo ci) {
        // The color is tested first, so a green core never queries ActivationEffects.
        if (((CoreBlock) (Object) this).color() != CoreColor.GREEN && ActivationEffects.isRunning(pos)) {
            ci.cancel();
        }
    }
}

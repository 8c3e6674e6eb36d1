/*
 * Lets the island guard put out fire before the server ticks a fire block.
 */
package fun.zalvelio.continents.mc.mixin;

import fun.zalvelio.continents.mc.IslandGuard;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.FireBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Огонь под защитой острова гаснет. */
@Mixin(FireBlock.class)
public abstract class GuardFireMixin {
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void zalvelio$guard(BlockState state, ServerLevel level, BlockPos pos, RandomSource random,
                                  CallbackInfo ci) {
        // `putOut` both puts the fire out and reports it, and a true result skips the rest of the
        // vanilla fire tick.
        if (IslandGuard.putOut(level, pos)) ci.cancel();
    }
}

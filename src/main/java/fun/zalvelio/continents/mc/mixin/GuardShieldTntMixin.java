/*
 * Cancels TntBlock.wasExploded at its start when IslandGuard.blastProof reports the TNT's position
 * blast-proof in that level, so TNT hit by another explosion stays unprimed there. Everywhere else
 * the original method runs unchanged.
 */
package fun.zalvelio.continents.mc.mixin;

import fun.zalvelio.continents.mc.IslandGuard;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.TntBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** TNT caught in another blast does not prime where the guard makes the spot blast-proof. */
@Mixin(TntBlock.class)
public abstract class GuardShieldTntMixin {
    @Inject(method = "wasExploded",
            at = @At("HEAD"), cancellable = true)
    private void zalvelio$notLit(Level level, BlockPos pos, Explosion explosion, CallbackInfo ci) {
        // The check is made before any vanilla code runs, so cancelling skips the whole priming
        // step, not just part of it.
        if (IslandGuard.blastProof(level, pos)) {
            ci.cancel();
        }
    }
}

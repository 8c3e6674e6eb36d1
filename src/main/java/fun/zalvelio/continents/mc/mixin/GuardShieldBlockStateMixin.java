/*
 * Keeps shielded blocks through explosions. The explosion hit is cancelled where `blastProof`
 * holds, and after-break spawning is cancelled where `shielded` holds.
 */
package fun.zalvelio.continents.mc.mixin;

import fun.zalvelio.continents.mc.IslandGuard;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Щит держит блок и после взрыва: ни дыры, ни дропа. */
@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class GuardShieldBlockStateMixin {
    /**
     * Cancelling at the head skips the whole vanilla explosion handling for this block, so it is
     * neither removed nor dropped.
     */
    @Inject(method = "onExplosionHit", at = @At("HEAD"), cancellable = true)
    private void zalvelio$blastProof(Level level, BlockPos pos, Explosion explosion, BiConsumer<ItemStack, BlockPos> drops, CallbackInfo ci) {
        if (IslandGuard.blastProof(level, pos)) ci.cancel();
    }

    /**
     * This check uses `shielded`, not `blastProof`, and cancels what spawns after a block is
     * broken.
     */
    @Inject(method = "spawnAfterBreak", at = @At("HEAD"), cancellable = true)
    private void zalvelio$nothingAfter(ServerLevel level, BlockPos pos, ItemStack tool, boolean dropXp, CallbackInfo ci) {
        if (IslandGuard.shielded(level, pos)) ci.cancel();
    }
}

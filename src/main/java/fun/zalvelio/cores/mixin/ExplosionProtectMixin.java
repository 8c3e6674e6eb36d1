/*
 * Stops explosions from acting on blocks that StructureGuard reports as frozen at that level and
 * position.
 */
package fun.zalvelio.cores.mixin;

import fun.zalvelio.cores.protect.StructureGuard;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class ExplosionProtectMixin {

    @Inject(method = "onExplosionHit", at = @At("HEAD"), cancellable = true)
    private void trcores$frozen(
            Level level, BlockPos pos, Explosion explosion,
            BiConsumer<ItemStack, BlockPos> drops, CallbackInfo ci
    ) {
        // Cancelling at HEAD skips the whole per-block explosion handling, so the block keeps its
        // state and this call passes nothing to the drops consumer.
        if (StructureGuard.frozen(level, pos)) {
            ci.cancel();
        }
    }
}

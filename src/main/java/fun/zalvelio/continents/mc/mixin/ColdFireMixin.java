/*
 * Lets frost put out fire on the server: before a fire block ticks, `ColdService` decides whether
 * it goes out.
 */
package fun.zalvelio.continents.mc.mixin;

import fun.zalvelio.continents.mc.ColdService;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.FireBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Мороз задувает огонь. */
@Mixin(FireBlock.class)
public abstract class ColdFireMixin {
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void zalvelio$frost(BlockState state, ServerLevel level, BlockPos pos, RandomSource random,
                                  CallbackInfo ci) {
        // When the fire goes out, it is extinguished first and the vanilla tick is cancelled, so
        // the vanilla spread and burn logic never runs on a block that was just cleared.
        if (ColdService.fireGoesOut(level, pos)) {
            ColdService.putOut(level, pos);
            ci.cancel(); // огонь потушен — ванильный тик пропускаем
        }
    }
}

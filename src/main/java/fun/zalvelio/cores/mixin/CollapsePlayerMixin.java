/*
 * Cancels a frozen server player's own tick and repins the player in its place.
 */
package fun.zalvelio.cores.mixin;

import fun.zalvelio.cores.activation.CollapseTimeStop;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ServerPlayer.class, remap = false)
public abstract class CollapsePlayerMixin {

    @Inject(method = "doTick", at = @At("HEAD"), cancellable = true, remap = false)
    private void trcores$player(CallbackInfo ci) {
        // The double cast is needed because the mixin class is not a ServerPlayer at compile time;
        // at runtime this is the player being ticked.
        ServerPlayer player = (ServerPlayer) (Object) this;
        if (CollapseTimeStop.frozen(player)) {
            CollapseTimeStop.pin(player, false);
            ci.cancel();
        }
    }
}

/*
 * Brackets each of a server player's block breaks and item uses with StructureGuard.enter and
 * StructureGuard.leave, passing what builderAction says about this player. Any guard check made
 * while such a call runs can then tell a builder's action apart. Both injections target the same
 * three methods, so every entry has a leave on a normal return.
 */
package fun.zalvelio.cores.mixin;

import fun.zalvelio.cores.protect.StructureGuard;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Tells the structure guard, for the duration of each of the player's break and use actions,
 * whether the player is a builder, so builders can still change frozen cells.
 */
@Mixin(ServerPlayerGameMode.class)
public abstract class BuilderBypassMixin {

    /**
     * The player whose actions this game mode handles, passed to builderAction on every entry.
     */
    @Shadow @Final protected ServerPlayer player;

    @Inject(method = {"destroyBlock", "useItem", "useItemOn"}, at = @At("HEAD"))
    private void trcores$enter(CallbackInfoReturnable<?> cir) {
        // Every enter must be matched by the leave below.
        StructureGuard.enter(StructureGuard.builderAction(player));
    }

    /**
     * A RETURN injection runs only on a normal return, not when an exception leaves the method.
     */
    @Inject(method = {"destroyBlock", "useItem", "useItemOn"}, at = @At("RETURN"))
    private void trcores$leave(CallbackInfoReturnable<?> cir) {
        // Closes the bracket that enter opened at the head of the same call.
        StructureGuard.leave();
    }
}

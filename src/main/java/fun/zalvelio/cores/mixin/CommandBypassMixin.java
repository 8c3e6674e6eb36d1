package fun.zalvelio.cores.mixin;

import com.mojang.brigadier.ParseResults;

import fun.zalvelio.cores.protect.StructureGuard;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tells the structure guard, for the duration of each command, whether its
 * source has permission level 2, so operator commands can bypass the protection.
 */
@Mixin(Commands.class)
public abstract class CommandBypassMixin {

    @Inject(method = "performCommand", at = @At("HEAD"))
    private void trcores$enter(ParseResults<CommandSourceStack> parse, String command, CallbackInfo ci) {
        // Permission level 2 counts as operator here; every enter must be matched by the leave
        // below.
        StructureGuard.enter(parse.getContext().getSource().hasPermission(2));
    }

    /**
     * A RETURN injection runs only on a normal return, not when an exception leaves the method.
     */
    @Inject(method = "performCommand", at = @At("RETURN"))
    private void trcores$leave(ParseResults<CommandSourceStack> parse, String command, CallbackInfo ci) {
        StructureGuard.leave();
    }
}

/*
 * Calls ShaderBridge.onProgramBound with the program id after each GlStateManager._glUseProgram
 * call returns.
 */
package fun.zalvelio.continents.mc.mixin;

import com.mojang.blaze3d.platform.GlStateManager;

import fun.zalvelio.continents.mc.client.ShaderBridge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tells ShaderBridge about every GL program that gets bound.
 */
@Mixin(value = GlStateManager.class, remap = false)
public abstract class ShaderBridgeMixin {

    @Inject(method = "_glUseProgram", at = @At("RETURN"), remap = false)
    private static void zalvelio$uniforms(int program, CallbackInfo ci) {
        // This runs after the GL bind, so the program is already current when ShaderBridge sees
        // it. Id 0, which unbinds any program in OpenGL, is passed on as well.
        ShaderBridge.onProgramBound(program);
    }
}

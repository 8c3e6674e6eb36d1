/*
 * After each GlStateManager._glUseProgram call returns, passes the program id to
 * ShaderUniformBridge. The bridge therefore runs with that program already bound and sees every
 * bind in call order.
 */
package fun.zalvelio.cores.client.mixin;

import com.mojang.blaze3d.platform.GlStateManager;

import fun.zalvelio.cores.client.ShaderUniformBridge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Сообщает мосту униформ о каждой привязке шейдерной программы. */
@Mixin(value = GlStateManager.class, remap = false)
public abstract class ShaderProgramMixin {

    @Inject(method = "_glUseProgram", at = @At("RETURN"), remap = false)
    private static void trcores$uniforms(int program, CallbackInfo info) {
        ShaderUniformBridge.onProgramBound(program);
    }
}

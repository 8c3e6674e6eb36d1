/*
 * Hooks the ender dragon renderer twice in each render call. The first hook, just after the
 * opening pose push, scales the dragon by EnderKeeperClient's factor. The second, at the pop that
 * closes the body's pose, draws DragonLook's layers with the renderer's own model. Both hooks rely
 * on render's push and pop order: the scale lives inside the first push, and the layers are drawn
 * before the pop that would discard it.
 */
package fun.zalvelio.cores.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import fun.zalvelio.cores.client.DragonLook;
import fun.zalvelio.cores.client.EnderKeeperClient;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EnderDragonRenderer;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the dragon at the ender keeper's scale and adds DragonLook's layers over its body.
 */
@Mixin(EnderDragonRenderer.class)
public abstract class DragonRenderMixin {

    /**
     * The renderer's own dragon model, shadowed so that DragonLook draws with the same model the
     * body was drawn with.
     */
    @Shadow
    @Final
    private EnderDragonRenderer.DragonModel model;

    /**
     * Right after render pushes its pose, so the scale covers the body, the eyes and the death
     * rays, and is undone by the matching pop.
     */
    @Inject(
        method = "render",
        at = @At(
            value = "INVOKE",
            target = "Lcom/mojang/blaze3d/vertex/PoseStack;pushPose()V",
            ordinal = 0,
            shift = At.Shift.AFTER
        )
    )
    private void trcores$scale(EnderDragon dragon, float yaw, float partial, PoseStack stack,
                               MultiBufferSource buffers, int light, CallbackInfo ci) {
        float scale = EnderKeeperClient.dragonScale(dragon, partial);
        // A factor of exactly 1 leaves the pose untouched, so ordinary dragons render as before.
        if (scale != 1f) stack.scale(scale, scale, scale);
    }

    /**
     * ordinal 1 is the pop that closes the body's pose (ordinal 0 closes the death rays' own
     * push), so the layers are drawn after the body and eyes, still in model space.
     */
    @Inject(
        method = "render",
        at = @At(
            value = "INVOKE",
            target = "Lcom/mojang/blaze3d/vertex/PoseStack;popPose()V",
            ordinal = 1
        )
    )
    private void trcores$look(EnderDragon dragon, float yaw, float partial, PoseStack stack,
                              MultiBufferSource buffers, int light, CallbackInfo ci) {
        // The pose still carries the scale pushed above, so the layers match the dragon's size.
        DragonLook.render(this.model, dragon, partial, stack, buffers, light);
    }
}

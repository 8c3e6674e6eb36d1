/*
 * Rewrites the partial-tick argument of EntityRenderDispatcher.render before the method body uses
 * it. Frozen entities get 0, so every frame interpolates fully to the previous-tick values and the
 * pose holds still instead of drifting between ticks. All other entities keep the original value.
 */
package fun.zalvelio.cores.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import fun.zalvelio.cores.client.CollapseVision;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Замороженные сущности рисуются с нулевым partial tick, чтобы их поза не сдвигалась. */
@Mixin(value = EntityRenderDispatcher.class, remap = false)
public abstract class CollapseRenderMixin {

    /**
     * ordinal = 1 selects the second float parameter, the partial tick; yaw is ordinal 0. The
     * handler signature repeats the whole argument list, and only the returned float replaces the
     * argument.
     */
    @ModifyVariable(
        method = "render",
        at = @At("HEAD"),
        argsOnly = true,
        ordinal = 1,
        remap = false
    )
    private float trcores$poseTime(float partial, Entity entity, double x, double y, double z,
                                   float yaw, float originalPartial, PoseStack pose,
                                   MultiBufferSource buffers, int light) {
        return CollapseVision.isFrozen(entity) ? 0.0F : partial;
    }
}

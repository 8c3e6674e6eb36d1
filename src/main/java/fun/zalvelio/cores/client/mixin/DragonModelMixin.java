/*
 * Right after renderToBuffer first stores an xRot value, adds DragonClient's jaw opening for the
 * current dragon and partial tick to the jaw's rotation, scaled by 0.85. The extra angle stacks on
 * the angle vanilla has already set. Injecting after that first store rather than before means the
 * store cannot overwrite the added angle.
 */
package fun.zalvelio.cores.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fun.zalvelio.cores.client.DragonClient;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.EnderDragonRenderer;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Дополнительно приоткрывает челюсть дракона сразу после первой записи xRot
 * в renderToBuffer.
 */
@Mixin(EnderDragonRenderer.DragonModel.class)
public abstract class DragonModelMixin {

    /**
     * This is the dragon the model was last prepared with. It can be null, and the handler checks
     * for that.
     */
    @Shadow
    private EnderDragon entity;

    // Partial tick, который модель сохраняет перед отрисовкой.
    @Shadow
    private float a;

    @Shadow
    @Final
    private ModelPart jaw;

    @Inject(
        method = "renderToBuffer",
        at = @At(
            value = "FIELD",
            target = "Lnet/minecraft/client/model/geom/ModelPart;xRot:F",
            opcode = Opcodes.PUTFIELD,
            ordinal = 0,
            shift = At.Shift.AFTER
        )
    )
    private void trcores$roar(PoseStack stack, VertexConsumer buffer, int light, int overlay,
                              int color, CallbackInfo ci) {
        // With no dragon assigned there is nothing to ask DragonClient about, so the vanilla jaw
        // stays unchanged.
        if (this.entity == null) return;

        float open = DragonClient.jaw(this.entity, this.a);
        // Angles are in radians. An opening of 0.5 adds 0.425 to xRot, while zero or negative
        // openings leave the vanilla angle untouched.
        if (open > 0.0F) this.jaw.xRot += open * 0.85F;
    }
}

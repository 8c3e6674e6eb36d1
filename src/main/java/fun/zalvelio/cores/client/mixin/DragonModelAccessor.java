/*
 * Mixin-generated getter that exposes the dragon model's private head part to code outside the
 * model, without reflection.
 */
package fun.zalvelio.cores.client.mixin;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.EnderDragonRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Доступ к голове модели дракона. */
@Mixin(EnderDragonRenderer.DragonModel.class)
public interface DragonModelAccessor {

    @Accessor("head")
    ModelPart trcores$head();
}

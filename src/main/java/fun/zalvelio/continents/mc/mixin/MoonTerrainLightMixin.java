package fun.zalvelio.continents.mc.mixin;

import fun.zalvelio.continents.mc.client.MoonLight;

import net.minecraft.client.renderer.RenderStateShard;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hands every render state shard to MoonLight once it has been set up. */
@Mixin(RenderStateShard.class)
public abstract class MoonTerrainLightMixin {
    /**
     * TAIL runs after the shard's own setup, so MoonLight sees the state that setup left. This
     * fires for every shard, not just terrain.
     */
    @Inject(method = "setupRenderState", at = @At("TAIL"))
    private void zalvelio$terrainLight(CallbackInfo ci) {
        MoonLight.setUp((RenderStateShard) (Object) this);
    }
}

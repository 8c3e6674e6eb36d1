/*
 * Cancels the other mod's biome-title update at its head whenever ClientTitles.hidesBiomes() is
 * true, and otherwise lets it run. The plugin applies this mixin only when that mod's class is
 * found.
 */
package fun.zalvelio.continents.mc.mixin;

import com.yungnickyoung.minecraft.travelerstitles.render.TitleRenderManager;

import fun.zalvelio.continents.mc.client.ClientTitles;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Traveler's Titles compatibility: no biome names where the server's area titles ask to hide them.
 */
@Pseudo
@Mixin(value = TitleRenderManager.class, remap = false)
abstract class TravelersTitlesBiomeMixin {
    @Inject(method = "updateBiomeTitle", at = @At("HEAD"), cancellable = true)
    private void zalvelioContinents$hideBiomes(CallbackInfo ci) {
        if (ClientTitles.hidesBiomes()) {
            ci.cancel();
        }
    }
}

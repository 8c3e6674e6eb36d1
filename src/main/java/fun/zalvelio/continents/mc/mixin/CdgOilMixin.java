/*
 * At the head of the other mod's base-oil lookup, replaces its answer with the oil-field amount
 * for the chunk's x and z. That amount comes from the continental generator ContinentsAccess finds
 * for the level, using OilHook's settings. @Pseudo and remap = false let the mixin name a target
 * outside the game's own classes.
 */
package fun.zalvelio.continents.mc.mixin;

import com.jesz.createdieselgenerators.world.OilChunksSavedData;

import fun.zalvelio.continents.mc.Config;
import fun.zalvelio.continents.mc.ContinentsAccess;
import fun.zalvelio.continents.mc.OilHook;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Create: Diesel Generators compatibility: a chunk's base oil is our oil fields' amount while
 * {@code oil.enabled} is on. Off, or off the continental overworld, CDG's own rules stay.
 */
@Pseudo
@Mixin(value = OilChunksSavedData.class, remap = false)
public abstract class CdgOilMixin {
    @Inject(method = "getBaseOilAmount", at = @At("HEAD"), cancellable = true, remap = false)
    private static void zalvelio$oilFields(ServerLevel level, ChunkPos chunk, CallbackInfoReturnable<Integer> cir) {
        // The option is checked first, so with it off nothing else is looked up.
        if (!Config.OIL_ENABLED.get() || level.dimension() != Level.OVERWORLD) {
            return;
        }
        ContinentsAccess.Found found = ContinentsAccess.find(level);
        // When no continental generator is found, the original method runs.
        if (found != null) {
            cir.setReturnValue(ContinentsAccess.oil(found).amount(chunk.x, chunk.z, OilHook.settings()));
        }
    }
}

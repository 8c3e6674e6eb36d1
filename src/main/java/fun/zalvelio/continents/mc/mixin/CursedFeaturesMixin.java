/*
 * Runs the cursed island's decoration for each chunk after vanilla feature placement has finished.
 */
package fun.zalvelio.continents.mc.mixin;

import fun.zalvelio.continents.mc.CursedIsland;

import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Фичи проклятого — в самом конце ванильного «украшения чанка». */
@Mixin(ChunkGenerator.class)
public abstract class CursedFeaturesMixin {
    /**
     * Injecting at TAIL makes the island's features come after every vanilla feature step for the
     * chunk.
     */
    @Inject(method = "applyBiomeDecoration", at = @At("TAIL"))
    private void zalvelio$cursedFeatures(WorldGenLevel level, ChunkAccess chunk,
                                           StructureManager structures, CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not a ChunkGenerator at
        // compile time.
        CursedIsland.decorate(level, chunk, (ChunkGenerator) (Object) this);
    }
}

/*
 * Hooks NoiseBasedChunkGenerator at four points and hands each the chunk with its RandomState. For
 * each chunk the fill comes first: at its head a chunk the island covers is pasted and returned,
 * otherwise the noise fill runs and the seam heights are eased at its return. After the surface
 * rules, the seam is covered. At each carving step, a covered or near-seam chunk skips carving
 * altogether.
 */
package fun.zalvelio.continents.mc.mixin;

import fun.zalvelio.continents.mc.ImportedIsland;

import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Puts the imported island into the generator: its chunks are pasted in place of the noise
 * fill, the sea floor around it is eased after the fill and covered after the surface, and no
 * carver cuts into it or its seam. ImportedIsland compares the RandomState, so other
 * generators' chunks pass through unchanged.
 */
@Mixin(NoiseBasedChunkGenerator.class)
public abstract class ImportFillMixin {
    /**
     * doFill is the noise fill proper: it runs on the fill's worker with the chunk's sections
     * held, so the paste happens there too. A pasted chunk returns at once, unfilled by noise.
     */
    @Inject(method = "doFill", at = @At("HEAD"), cancellable = true)
    private void zalvelio$importFill(Blender blender, StructureManager structureManager, RandomState random,
                                       ChunkAccess chunk, int minCellY, int cellCountY,
                                       CallbackInfoReturnable<ChunkAccess> cir) {
        // Returning the same chunk as doFill's result satisfies the caller without running any of
        // the noise code.
        if (ImportedIsland.fillFromNoise(random, chunk)) {
            cir.setReturnValue(chunk); // pasted, no noise fill
        }
    }

    /** After the noise fill; a pasted chunk returned at HEAD and never gets here. */
    @Inject(method = "doFill", at = @At("RETURN"))
    private void zalvelio$importSeamHeights(Blender blender, StructureManager structureManager, RandomState random,
                                              ChunkAccess chunk, int minCellY, int cellCountY,
                                              CallbackInfoReturnable<ChunkAccess> cir) {
        // Called for every chunk that reached the noise fill; any further filtering is left to
        // ImportedIsland.
        ImportedIsland.seamHeights(random, chunk);
    }

    /** The overload the surface step calls; the other one takes a WorldGenerationContext. */
    @Inject(method = "buildSurface(Lnet/minecraft/server/level/WorldGenRegion;Lnet/minecraft/world/level/StructureManager;"
            + "Lnet/minecraft/world/level/levelgen/RandomState;Lnet/minecraft/world/level/chunk/ChunkAccess;)V",
            at = @At("TAIL"))
    private void zalvelio$importSeamTop(WorldGenRegion region, StructureManager structureManager, RandomState random,
                                          ChunkAccess chunk, CallbackInfo ci) {
        // TAIL puts this call after the surface rules have run, so the surface rules of this step
        // do not replace the cover laid here.
        ImportedIsland.seamTop(random, chunk);
    }

    /** Both carving steps are skipped on the paste and near its seam. */
    @Inject(method = "applyCarvers", at = @At("HEAD"), cancellable = true)
    private void zalvelio$importCarvers(WorldGenRegion region, long seed, RandomState random, BiomeManager biomeManager,
                                          StructureManager structureManager, ChunkAccess chunk,
                                          GenerationStep.Carving step, CallbackInfo ci) {
        // The cancel drops the whole carving step for this chunk, vanilla carvers included; covers
        // is checked first, and nearSeam only when covers is false.
        if (ImportedIsland.covers(random, chunk) || ImportedIsland.nearSeam(random, chunk)) {
            ci.cancel(); // no caves or ravines here
        }
    }
}

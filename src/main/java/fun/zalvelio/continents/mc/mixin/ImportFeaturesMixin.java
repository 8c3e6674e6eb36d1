package fun.zalvelio.continents.mc.mixin;

import fun.zalvelio.continents.mc.ImportedIsland;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps the generator from adding anything to imported island ground.
 *
 * <p>Two passes: {@code applyBiomeDecoration} is skipped for chunks an imported island
 * covers, and {@code createStructures} is skipped where the island blocks structures.
 */
@Mixin(ChunkGenerator.class)
public abstract class ImportFeaturesMixin {
    /**
     * Cancelling at HEAD drops every feature and ore for the chunk, not just some. Chunks the
     * island does not cover decorate normally.
     */
    @Inject(method = "applyBiomeDecoration", at = @At("HEAD"), cancellable = true)
    private void zalvelio$importFeatures(WorldGenLevel level, ChunkAccess chunk,
                                           StructureManager structureManager,
                                           CallbackInfo ci) {
        if (ImportedIsland.covers(level, chunk)) {
            ci.cancel(); // no biome decoration on imported ground
        }
    }

    /**
     * The decision needs only the chunk position and the structure state's random state.
     * Cancelling stops starts in this chunk only; starts belonging to other chunks are handled
     * elsewhere and are not touched here.
     */
    @Inject(method = "createStructures", at = @At("HEAD"), cancellable = true)
    private void zalvelio$importStructures(RegistryAccess registryAccess,
                                             ChunkGeneratorStructureState structureState,
                                             StructureManager structureManager,
                                             ChunkAccess chunk,
                                             StructureTemplateManager structureTemplateManager,
                                             CallbackInfo ci) {
        if (ImportedIsland.blocksStructures(structureState.randomState(), chunk.getPos())) {
            ci.cancel(); // no structure starts here
        }
    }
}

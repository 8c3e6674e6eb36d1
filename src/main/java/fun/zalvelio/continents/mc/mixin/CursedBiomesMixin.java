/*
 * Adds the cursed island's biomes to each noise-generated chunk once vanilla biome filling has
 * finished.
 */
package fun.zalvelio.continents.mc.mixin;

import fun.zalvelio.continents.mc.CursedIsland;

import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Биомы проклятого острова — после расстановки ванильных. */
@Mixin(NoiseBasedChunkGenerator.class)
public abstract class CursedBiomesMixin {
    /**
     * TAIL places this after every vanilla biome write, so the island's biomes replace those
     * results instead of being overwritten by them.
     */
    @Inject(method = "doCreateBiomes", at = @At("TAIL"))
    private void zalvelio$cursedBiomes(Blender blender, RandomState random,
                                         StructureManager structures, ChunkAccess chunk,
                                         CallbackInfo ci) {
        CursedIsland.createBiomes(random, chunk);
    }
}

package fun.zalvelio.continents.mc.mixin;

import fun.zalvelio.continents.mc.client.AcidRainClient;
import fun.zalvelio.continents.mc.client.ParticleRainCompat;

import net.minecraft.client.particle.Particle;
import net.minecraft.world.level.biome.Biome;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pigcart.particlerain.config.ConfigData;
import pigcart.particlerain.config.ParticleData;
import pigcart.particlerain.particle.CustomParticle;

/**
 * Particle Rain compatibility: acid rain colour on rain drops, drawing across biome
 * borders when ParticleRainCompat asks for it, and a scale for snow particle size.
 */
@Pseudo
@Mixin(value = CustomParticle.class, remap = false)
abstract class ParticleRainParticleMixin {
    @Shadow
    public ParticleData opts;

    /**
     * End of constructor, so after the base class has coloured the drop.
     */
    @Inject(method = "<init>", at = @At("RETURN"), require = 0)
    private void zalvelioContinents$acidColour(CallbackInfo ci) {
        // !(k > 0.01F) also returns on NaN, which k <= 0.01F would let through. Below the
        // threshold the drop keeps Particle Rain's colour.
        final float k = AcidRainClient.strength();
        if (!(k > 0.01F)) {
            return;
        }
        // Only particles whose precipitation includes RAIN are tinted; missing data or snow-only
        // particles keep their colour.
        if (opts == null || opts.precipitation == null
                || !opts.precipitation.contains(Biome.Precipitation.RAIN)) {
            return;
        }
        ((Particle) (Object) this).setColor(
                AcidRainClient.red(),
                AcidRainClient.green(),
                AcidRainClient.blue()
        );
    }

    /**
     * Treats the cross-biome-border option as on while ParticleRainCompat draws ours.
     */
    @Redirect(
            method = "onPositionUpdate",
            at = @At(
                    value = "FIELD",
                    opcode = Opcodes.GETFIELD,
                    target = "Lpigcart/particlerain/config/ConfigData$CompatibilityOptions;crossBiomeBorder:Z"
            )
    )
    private boolean zalvelioContinents$crossBorders(ConfigData.CompatibilityOptions options) {
        // Either the user option or our own drawing turns border crossing on. Our drawing never
        // turns the user's option off.
        return options.crossBiomeBorder || ParticleRainCompat.drawsOurs();
    }

    /**
     * Scales the size of snow particles by ParticleRainCompat's snow size.
     */
    @Redirect(
            method = "<init>",
            at = @At(
                    value = "FIELD",
                    opcode = Opcodes.GETFIELD,
                    target = "Lpigcart/particlerain/config/ParticleData;size:Ljava/lang/Float;"
            )
    )
    private Float zalvelioContinents$snowSize(ParticleData data) {
        // Every read of size in the constructor goes through here. A scale of exactly 1, or a
        // particle without SNOW, reads the field unchanged.
        final float scale = ParticleRainCompat.snowSize();
        if (scale == 1.0F || data.precipitation == null
                || !data.precipitation.contains(Biome.Precipitation.SNOW)) {
            return data.size;
        }
        // Unboxes size, so snow particles need a non-null size whenever the scale is not 1.
        // Example: size 0.2 with scale 1.5 gives 0.3.
        return data.size * scale;
    }
}

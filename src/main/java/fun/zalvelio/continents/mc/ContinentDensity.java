package fun.zalvelio.continents.mc;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import fun.zalvelio.continents.core.ContinentGenerator;
import fun.zalvelio.continents.core.ContinentParams;
import fun.zalvelio.continents.core.ContinentsInfo;
import fun.zalvelio.continents.core.ImportSlot;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.resources.RegistryFileCodec;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

import org.slf4j.Logger;

/**
 * The mod's custom density function. Each output channel reads the same
 * generator: {@link Output#CONTINENTS} the raw continent shape,
 * {@link Output#ISLANDS} the raw island shape.
 */
public final class ContinentDensity implements DensityFunction {

    private static final Logger LOGGER = LogUtils.getLogger();

    public enum Output {
        CONTINENTS,
        ISLANDS
    }

    public static final KeyDispatchDataCodec<ContinentDensity> CONTINENTS_CODEC =
            KeyDispatchDataCodec.of(mapCodec(Output.CONTINENTS));
    public static final KeyDispatchDataCodec<ContinentDensity> ISLANDS_CODEC =
            KeyDispatchDataCodec.of(mapCodec(Output.ISLANDS));

    private final Output output;
    private final Holder<ContinentParams> settings;
    private final DensityFunction.NoiseHolder seedNoise;

    /** null for un-seeded definitions; set on the seeded copies {@link #mapAll} builds. */
    private final @Nullable ContinentGenerator generator;
    /**
     * A single-entry memo that holds only the latest noise and request pair, so alternating
     * between two noises rebuilds every time. The record is swapped whole, so a reader never sees
     * a noise paired with another noise's density.
     */
    private volatile Seeded lastSeeded;

    // The last seeded copy, keyed by the noise and import request it was built for.
    private record Seeded(
            NormalNoise noise, ContinentDensity density, ImportSlot.Request request) {}

    private ContinentDensity(Output output, Holder<ContinentParams> settings,
                             DensityFunction.NoiseHolder seedNoise,
                             @Nullable ContinentGenerator generator) {
        this.output = output;
        this.settings = settings;
        this.seedNoise = seedNoise;
        this.generator = generator;
    }

    /**
     * The output channel is not serialized: it is fixed by which of the two codecs decodes the
     * entry. Decoded instances are always un-seeded, with a null generator.
     */
    private static MapCodec<ContinentDensity> mapCodec(Output output) {
        return RecordCodecBuilder.mapCodec(instance -> instance.group(
                RegistryFileCodec.create(ModRegistries.SETTINGS, ModRegistries.SETTINGS_CODEC)
                        .fieldOf("settings").forGetter(density -> density.settings),
                DensityFunction.NoiseHolder.CODEC.fieldOf("seed_noise").forGetter(density -> density.seedNoise))
                .apply(instance, (settings, noise) -> new ContinentDensity(output, settings, noise, null)));
    }

    /**
     * Derive a generator seed from the level's seed noise: its parity config
     * string is handed to {@link ContinentsInfo#seedFromNoiseState}.
     */
    public static long seedOf(NormalNoise noise) {
        // The seed depends only on the parity config string, so two noises with the same
        // configuration give the same seed.
        StringBuilder sb = new StringBuilder();
        noise.parityConfigString(sb);
        return ContinentsInfo.seedFromNoiseState(sb.toString());
    }

    public Output output() {
        return this.output;
    }

    public Holder<ContinentParams> settings() {
        return this.settings;
    }

    public DensityFunction.NoiseHolder seedNoise() {
        return this.seedNoise;
    }

    public @Nullable ContinentGenerator generator() {
        return this.generator;
    }

    @Override
    public double compute(DensityFunction.FunctionContext context) {
        ContinentGenerator gen = this.generator;
        if (gen == null) {
            // Un-seeded definition: answer a constant below sea level.
            return this.output == Output.CONTINENTS ? -0.8 : -0.75;
        }
        return this.output == Output.CONTINENTS
                ? gen.rawContinents(context.blockX(), context.blockZ())
                : gen.rawIslands(context.blockX(), context.blockZ());
    }

    @Override
    public void fillArray(double[] array, DensityFunction.ContextProvider contextProvider) {
        // There is no batched path: every cell goes through compute.
        contextProvider.fillAllDirectly(array, this);
    }

    @Override
    public DensityFunction mapAll(DensityFunction.Visitor visitor) {
        DensityFunction.NoiseHolder visitedNoise = visitor.visitNoise(this.seedNoise);
        NormalNoise newNoise = visitedNoise.noise();
        // The visitor changed nothing, so this instance and its generator are kept rather than
        // rebuilt.
        if (newNoise == this.seedNoise.noise()) {
            return visitor.apply(this);
        }
        if (newNoise == null) {
            // No noise to seed from: stay an un-seeded definition.
            return visitor.apply(new ContinentDensity(this.output, this.settings, visitedNoise, null));
        }

        return visitor.apply(this.seeded(visitedNoise));
    }

    // The seeded copy for an already-visited holder. Repeated visits with the
    // same noise and the same import request return the same instance instead
    // of building a new generator.
    private ContinentDensity seeded(DensityFunction.NoiseHolder visitedNoise) {
        NormalNoise newNoise = visitedNoise.noise();

        Seeded memo = this.lastSeeded;
        ImportSlot.Request request = ImportedIsland.request();
        // The noise is compared by reference, so a new noise instance with identical parameters
        // still builds a new generator. The request is compared by equals and may be null.
        if (memo != null && memo.noise == newNoise
                && Objects.equals(memo.request, request)) {
            return memo.density;
        }

        long seed = seedOf(newNoise);
        // The timing covers only the generator's construction.
        long t0 = System.nanoTime();
        ContinentGenerator gen = new ContinentGenerator(seed, this.settings.value(), request);

        LOGGER.info("Taken Realm Continents: {} generator ready, continents seed {}, {} continents, {} ms",
                this.output.name().toLowerCase(), seed, gen.continents().size(),
                (System.nanoTime() - t0) / 1_000_000);
        ContinentDensity seeded = new ContinentDensity(
                this.output, this.settings, visitedNoise, gen);
        // Two threads can both miss and each build a generator. The later write wins the memo, and
        // each caller keeps its own valid copy.
        this.lastSeeded = new Seeded(newNoise, seeded, request);
        return seeded;
    }

    // The generator seeded from the given noise, going through the same memo as mapAll.
    ContinentGenerator generatorFor(NormalNoise noise) {
        // The result is never null, because seeded always builds with a generator. The noise data
        // comes from this template and the noise from the caller.
        return seeded(new DensityFunction.NoiseHolder(this.seedNoise.noiseData(), noise)).generator;
    }

    @Override
    public double minValue() {
        return this.output == Output.CONTINENTS ? -0.8 : -1.2;
    }

    @Override
    public double maxValue() {
        // Settings may still be unbound when bounds are asked for, so the defaults keep maxValue
        // computable. For example, an inland level of 0.5 and a variation of 0.25 give a
        // continents maximum of 0.75.
        ContinentParams params = this.settings.isBound() ? this.settings.value() : ContinentParams.DEFAULTS;
        return this.output == Output.CONTINENTS
                ? params.get(ContinentParams.P.INLAND_LEVEL) + params.get(ContinentParams.P.INLAND_VARIATION)
                : params.get(ContinentParams.P.ISLAND_PEAK_MAX);
    }

    @Override
    public KeyDispatchDataCodec<? extends DensityFunction> codec() {
        // The codec must match the output, or a round trip would decode into the other channel.
        return this.output == Output.CONTINENTS ? CONTINENTS_CODEC : ISLANDS_CODEC;
    }
}

package fun.zalvelio.continents.mc;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import fun.zalvelio.continents.core.ContinentGenerator;
import fun.zalvelio.continents.core.Tepui;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/**
 * Shifts a climate parameter (temperature or vegetation) toward the climate of the generator's regions:
 * cold and dry in winter regions, hot and dry in deserts, hot and wet on tepui jungle, and temperate on
 * the import coast (temperature only). Each shift is weighted by how strongly the region applies.
 */
public final class WinterClimate implements DensityFunction {

    /** Range the temperature is mapped into in winter. */
    private static final double TEMPERATURE_LOW = -1.00;
    private static final double TEMPERATURE_HIGH = -0.55;

    /** In winter, vegetation is capped at this. */
    private static final double VEGETATION_HIGH = 0.28;

    /** Ranges temperature and vegetation are mapped into on tepui jungle. */
    private static final double JUNGLE_TEMPERATURE_LOW = 0.3;
    private static final double JUNGLE_TEMPERATURE_HIGH = 0.5;
    private static final double JUNGLE_VEGETATION_LOW = 0.45;
    private static final double JUNGLE_VEGETATION_HIGH = 0.9;

    /** Range the temperature is mapped into in deserts. */
    private static final double DESERT_TEMPERATURE_LOW = 0.28;
    private static final double DESERT_TEMPERATURE_HIGH = 0.95;

    /** Range of desert vegetation where the desert is not hot. */
    private static final double DRY_LOW = -1.0;
    private static final double DRY_HIGH = -0.20;

    /** Upper end of desert vegetation where the desert is fully hot. */
    private static final double HOT_HIGH = 0.45;

    /** Desert temperatures over which vegetation blends from the dry range to the hot one. */
    private static final double HOT_FROM = 0.56;
    private static final double HOT_FULL = 0.62;

    /** Range the temperature is mapped into on the import coast. */
    private static final double TEMPERATE_LOW = -0.10;
    private static final double TEMPERATE_HIGH = 0.12;

    public enum Mode {
        TEMPERATURE,
        VEGETATION
    }

    /**
     * Both codecs share one field layout. The mode is not stored but taken from which codec
     * decoded it.
     */
    public static final KeyDispatchDataCodec<WinterClimate> TEMPERATURE_CODEC = KeyDispatchDataCodec.of(mapCodec(Mode.TEMPERATURE));
    public static final KeyDispatchDataCodec<WinterClimate> VEGETATION_CODEC = KeyDispatchDataCodec.of(mapCodec(Mode.VEGETATION));

    private final Mode mode;
    private final DensityFunction argument;
    /** Temperature input, used by the vegetation mode to tell how hot a desert is. */
    private final Optional<DensityFunction> temperature;
    private final DensityFunction continents;
    private final DensityFunction.NoiseHolder seedNoise;
    /** Built in {@link #mapAll} from the continents function once the seeded noise is known; null until then. */
    @Nullable
    private final ContinentGenerator generator;

    private WinterClimate(
            final Mode mode,
            final DensityFunction argument,
            final Optional<DensityFunction> temperature,
            final DensityFunction continents,
            final DensityFunction.NoiseHolder seedNoise,
            @Nullable final ContinentGenerator generator
    ) {
        this.mode = mode;
        this.argument = argument;
        this.temperature = temperature;
        this.continents = continents;
        this.seedNoise = seedNoise;
        this.generator = generator;
    }

    private static MapCodec<WinterClimate> mapCodec(final Mode mode) {
        return RecordCodecBuilder.mapCodec(instance -> instance.group(
                DensityFunction.HOLDER_HELPER_CODEC.fieldOf("argument").forGetter(d -> d.argument),
                DensityFunction.HOLDER_HELPER_CODEC.optionalFieldOf("temperature").forGetter(d -> d.temperature),
                DensityFunction.HOLDER_HELPER_CODEC.fieldOf("continents").forGetter(d -> d.continents),
                DensityFunction.NoiseHolder.CODEC.fieldOf("seed_noise").forGetter(d -> d.seedNoise)
        ).apply(instance, (argument, temperature, continents, noise) ->
                new WinterClimate(mode, argument, temperature, continents, noise, null)));
    }

    /** The winter target: vegetation capped at {@link #VEGETATION_HIGH}, temperature mapped into the winter range. */
    static double target(final Mode mode, final double value) {
        if (mode == Mode.VEGETATION) {
            // Vegetation is only ever lowered here, never raised.
            return Math.min(value, VEGETATION_HIGH);
        }
        // t maps value from [-1, 1] onto [0, 1], clamped. At value 0, t = 0.5 and the result is
        // -1.0 + 0.45 * 0.5 = -0.775.
        final double t = Math.max(0.0, Math.min(1.0, (value + 1.0) / 2.0));
        return TEMPERATURE_LOW + (TEMPERATURE_HIGH - TEMPERATURE_LOW) * t;
    }

    /** The tepui jungle target for this mode, the value mapped into the jungle range. */
    static double jungleTarget(final Mode mode, final double value) {
        final double t = Math.max(0.0, Math.min(1.0, (value + 1.0) / 2.0));
        return mode == Mode.TEMPERATURE
                ? JUNGLE_TEMPERATURE_LOW + (JUNGLE_TEMPERATURE_HIGH - JUNGLE_TEMPERATURE_LOW) * t
                : JUNGLE_VEGETATION_LOW + (JUNGLE_VEGETATION_HIGH - JUNGLE_VEGETATION_LOW) * t;
    }

    /** The desert temperature, the value mapped into the desert range. */
    static double desertTemperature(final double value) {
        final double t = Math.max(0.0, Math.min(1.0, (value + 1.0) / 2.0));
        // At value 0 this gives 0.28 + 0.67 * 0.5 = 0.615.
        return DESERT_TEMPERATURE_LOW + (DESERT_TEMPERATURE_HIGH - DESERT_TEMPERATURE_LOW) * t;
    }

    /**
     * The desert vegetation: the value mapped into the dry range, blended smoothly toward the wetter hot
     * range as the desert temperature {@code hot} goes from {@link #HOT_FROM} to {@link #HOT_FULL}.
     */
    static double desertVegetation(final double value, final double hot) {
        final double t = Math.max(0.0, Math.min(1.0, (value + 1.0) / 2.0));
        final double dry = DRY_LOW + (DRY_HIGH - DRY_LOW) * t;
        // Both ranges start at DRY_LOW. At t = 1, dry is -0.20 and wet is 0.45.
        final double wet = DRY_LOW + (HOT_HIGH - DRY_LOW) * t;
        // A smoothstep weight. At hot = 0.59, h = 0.5 and the weight is 0.5, so at t = 1 the
        // result is -0.20 + 0.65 * 0.5 = 0.125.
        final double h = Math.max(0.0, Math.min(1.0, (hot - HOT_FROM) / (HOT_FULL - HOT_FROM)));
        return dry + (wet - dry) * h * h * (3.0 - 2.0 * h);
    }

    @Override
    public double compute(final DensityFunction.FunctionContext context) {
        final double value = argument.compute(context);
        final ContinentGenerator g = generator;
        // Before mapAll has supplied seeded noise, the input passes through unchanged.
        if (g == null) {
            return value;
        }

        // Winter first.
        final double w = g.winter(context.blockX(), context.blockZ());
        // Each blend moves out toward a target by its weight, and a weight of 1 gives the target
        // itself. Targets use the raw value, while the blend starts from the result so far.
        double out = w <= 0.0 ? value : value + (target(mode, value) - value) * w;

        // Deserts blend over the winter result.
        final double d = g.desert(context.blockX(), context.blockZ());
        if (d > 0.0) {
            final double target;
            if (mode == Mode.TEMPERATURE) {
                target = desertTemperature(value);
            } else {
                // With no temperature input, hot is 0, below HOT_FROM, so deserts keep the dry
                // range.
                final double hot = temperature.isPresent() ? desertTemperature(temperature.get().compute(context)) : 0.0;
                target = desertVegetation(value, hot);
            }
            out += (target - out) * d;
        }

        // Tepui jungle blends over both.
        final Tepui tepui = g.tepui();
        if (tepui != null) {
            final double j = tepui.jungle(context.blockX(), context.blockZ());
            if (j > 0.0) {
                out += (jungleTarget(mode, value) - out) * j;
            }
        }

        // The import coast makes only the temperature temperate; vegetation is left alone.
        if (mode == Mode.TEMPERATURE) {
            final double c = g.importClimate(context.blockX(), context.blockZ());
            if (c > 0.0) {
                final double t = Math.max(0.0, Math.min(1.0, (value + 1.0) / 2.0));
                // Applied last, so the coast has the final say over the temperature.
                out += (TEMPERATE_LOW + (TEMPERATE_HIGH - TEMPERATE_LOW) * t - out) * c;
            }
        }
        return out;
    }

    @Override
    public void fillArray(final double[] array, final DensityFunction.ContextProvider contextProvider) {
        // Every cell goes through compute.
        contextProvider.fillAllDirectly(array, this);
    }

    @Override
    public DensityFunction mapAll(final DensityFunction.Visitor visitor) {
        final DensityFunction mappedArgument = argument.mapAll(visitor);
        final Optional<DensityFunction> mappedTemperature = temperature.map(t -> t.mapAll(visitor));
        final DensityFunction.NoiseHolder visited = visitor.visitNoise(seedNoise);
        final NormalNoise noise = visited.noise();
        ContinentGenerator g = generator;
        // Without noise there is no generator, and compute passes values through.
        if (noise == null) {
            g = null;
        } else if (noise != seedNoise.noise()) {
            final ContinentDensity template = ContinentsAccess.unwrap(continents);
            g = template == null ? null : template.generatorFor(noise);
        }
        // continents is kept unmapped and used only as the template for generatorFor.
        return visitor.apply(new WinterClimate(mode, mappedArgument, mappedTemperature, continents, visited, g));
    }

    @Override
    public double minValue() {
        // -1.0 is the lowest target in either mode, TEMPERATURE_LOW or DRY_LOW.
        return Math.min(argument.minValue(), TEMPERATURE_LOW);
    }

    @Override
    public double maxValue() {
        // The highest targets are the desert temperature of 0.95 and the jungle vegetation of 0.9.
        return Math.max(argument.maxValue(), mode == Mode.TEMPERATURE ? DESERT_TEMPERATURE_HIGH : JUNGLE_VEGETATION_HIGH);
    }

    @Override
    public KeyDispatchDataCodec<? extends DensityFunction> codec() {
        return mode == Mode.TEMPERATURE ? TEMPERATURE_CODEC : VEGETATION_CODEC;
    }
}

package fun.zalvelio.cores.block;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import fun.zalvelio.cores.CoreColor;
import fun.zalvelio.cores.CoreRegistry;
import fun.zalvelio.cores.CoreSize;
import fun.zalvelio.cores.activation.CoreActivation;
import fun.zalvelio.cores.activation.EnderSummon;
import fun.zalvelio.cores.activation.SculkListening;
import fun.zalvelio.cores.particle.EnergyParticleOptions;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The Core — one block type, which behaves differently according to its {@link CoreSize}
 * and colour. Right-clicking it activates it through {@link CoreActivation}, or through
 * {@link EnderSummon} for the ender colour. It is a {@link BaseEntityBlock} because
 * {@link CoreBlockEntity} renders it from GeckoLib animations.
 */
public class CoreBlock extends BaseEntityBlock {

    /**
     * The block is rebuilt from its size, its colour and the standard block properties.
     */
    public static final MapCodec<CoreBlock> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            CoreSize.CODEC.fieldOf("size").forGetter(CoreBlock::size),
            CoreColor.CODEC.fieldOf("color").forGetter(CoreBlock::color),
            propertiesCodec()
    ).apply(instance, CoreBlock::new));

    /** Three crossed slabs, one along each axis, leaving the cube's edges open. */
    private static final VoxelShape SHAPE = Shapes.or(
            box(2, 2, 0, 14, 14, 16),
            box(2, 0, 2, 14, 16, 14),
            box(0, 2, 2, 16, 14, 14)
    );

    private final CoreSize size;
    private final CoreColor color;

    public CoreBlock(CoreSize size, CoreColor color, BlockBehaviour.Properties properties) {
        super(properties);
        this.size = size;
        this.color = color;
    }

    public CoreSize size() {
        return this.size;
    }

    public CoreColor color() {
        return this.color;
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only sculk cores tick, and only on the server, which is what lets the lambda cast to
        // ServerLevel.
        if (level.isClientSide() || this.color != CoreColor.SCULK) {
            return null;
        }

        // This returns null for any block entity type other than the core's, so other types get no
        // ticker.
        return createTickerHelper(
                type,
                CoreRegistry.CORE_BLOCK_ENTITY.get(),
                (tickLevel, tickPos, tickState, core) -> SculkListening.tick((ServerLevel) tickLevel, core)
        );
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CoreBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // Activation runs only on the server. The client still returns success so the use
        // registers there.
        if (player instanceof ServerPlayer serverPlayer) {
            if (this.color == CoreColor.ENDER) {
                // An Ender core is handled by the summon instead of the regular activation.
                EnderSummon.onUse(serverPlayer, pos, this);
            } else {
                CoreActivation.onUse(serverPlayer, pos, this);
            }
        }

        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    /**
     * Ambient particles and hum around a core, larger and more insistent the bigger the core.
     * Sculk cores show nothing here.
     */
    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // A sculk core is not lit — it listens (see SculkListening), so it has no ambience to show.
        if (this.color == CoreColor.SCULK) {
            return;
        }

        Vec3 c = Vec3.atCenterOf(pos);

        // Large purple core: a jagged bolt of lightning crackling out of it in a random direction.
        if (this.size == CoreSize.LARGE && this.color == CoreColor.PURPLE && random.nextInt(2) == 0) {
            Vec3 tip = randomDirection(random).scale(1.6 + random.nextDouble());
            Vec3 prev = Vec3.ZERO;

            for (int k = 1; k <= 10; k++) {
                // The ten points sit at t = 0.1 through 1.0. The first segment starts at the
                // core's centre.
                double t = k / 10.0;
                // Jitter every point along the bolt except the last, so it always ends on the tip.
                Vec3 waver = (k == 10 ? Vec3.ZERO : randomDirection(random).scale(0.15));
                Vec3 point = tip.scale(t).add(waver);
                Vec3 delta = point.subtract(prev);

                // A few sparks along each segment so the bolt reads as continuous; the middle one
                // uses the lighter shade.
                for (int q = 0; q < 3; q++) {
                    // Sparks fall at 0, 1/3 and 2/3 of each segment. The segment's end is drawn as
                    // the next segment's start, and the tip is never drawn.
                    Vec3 s = prev.add(delta.scale(q / 3.0));
                    level.addParticle(
                            new EnergyParticleOptions(q == 1 ? this.color.light : this.color.mid, 0.45F, 2, 0.6F),
                            c.x + s.x, c.y + s.y, c.z + s.z, 0.0, 0.0, 0.0
                    );
                }

                prev = point;
            }
        }

        if (this.size == CoreSize.SMALL) {
            // Occasional motes drifting slowly outward and slightly upward.
            if (random.nextInt(3) == 0) {
                Vec3 dir = randomDirection(random);
                // Motes start between 0.9 and 1.5 blocks from the centre.
                double r = 0.9 + random.nextDouble() * 0.6;
                level.addParticle(
                        new EnergyParticleOptions(this.color.light, 1.0F, 30 + random.nextInt(20), 0.96F),
                        c.x + dir.x * r, c.y + dir.y * r, c.z + dir.z * r,
                        dir.x * 0.01, 0.01 + dir.y * 0.01, dir.z * 0.01
                );
            }

            // There is a 1-in-30 chance per animate tick, a quieter and higher hum than the bigger
            // cores.
            if (random.nextInt(30) == 0) {
                level.playLocalSound(c.x, c.y, c.z,
                        CoreRegistry.SOUND_HUM.get(), SoundSource.BLOCKS, 0.5F, 1.3F, false);
            }

            return;
        }

        // Bigger cores: light drawn inward from a shell around the core, reaching the centre as it fades.
        for (int i = 0; i < 2; i++) {
            Vec3 dir = randomDirection(random);
            double r = 2.2 + random.nextDouble() * 1.2;
            int life = 40 + random.nextInt(20);
            // Moving r/life blocks per tick covers r in exactly life ticks. For example, r = 3.0
            // and life = 50 give 0.06 per tick.
            double speed = r / life;
            // Mostly the light shade, with one mote in four white.
            level.addParticle(
                    new EnergyParticleOptions(random.nextInt(4) == 0 ? this.color.white : this.color.light, 1.4F, life, 1.0F),
                    c.x + dir.x * r, c.y + dir.y * r, c.z + dir.z * r,
                    -dir.x * speed, -dir.y * speed, -dir.z * speed
            );
        }

        if (random.nextInt(12) == 0) {
            level.playLocalSound(c.x, c.y, c.z,
                    CoreRegistry.SOUND_HUM.get(), SoundSource.BLOCKS, 0.8F, 1.0F, false);
        }
    }

    /** A uniformly random unit vector. */
    public static Vec3 randomDirection(RandomSource random) {
        // A uniform height in [-1, 1] with a uniform angle gives a uniform point on the unit
        // sphere.
        double y = random.nextDouble() * 2.0 - 1.0;
        double angle = random.nextDouble() * (float) (Math.PI * 2.0);
        // The radial scale keeps the length at 1. For example, y = 0.6 gives a radial of 0.8.
        double radial = Math.sqrt(1.0 - y * y);
        return new Vec3(Math.cos(angle) * radial, y, Math.sin(angle) * radial);
    }
}

package fun.zalvelio.cores.block;

import fun.zalvelio.cores.CoreColor;
import fun.zalvelio.cores.CoreRegistry;
import fun.zalvelio.cores.CoreSize;
import fun.zalvelio.cores.heart.HeartManager;
import fun.zalvelio.cores.particle.EnergyParticleOptions;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The Heart Core. Using it is handled by {@link HeartManager} instead of the regular activation.
 */
public class HeartCoreBlock extends CoreBlock {

    private static final int MINT = 0x8CFFD1;
    private static final int VIOLET = 0x9A6BFF;

    public HeartCoreBlock(BlockBehaviour.Properties properties) {
        super(CoreSize.HEART, CoreColor.HEART, properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // This replaces the parent's use handling entirely, so neither CoreActivation nor
        // EnderSummon runs for the Heart Core.
        if (player instanceof ServerPlayer serverPlayer) {
            HeartManager.onUse(serverPlayer, pos);
        }

        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    /**
     * Light drawn inward from a wide shell around the Heart Core: mint above, violet below,
     * mixed near the equator, with occasional white motes, and a low hum now and then.
     */
    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        Vec3 c = Vec3.atCenterOf(pos);

        // Particles travel inward and fade out before reaching the core itself.
        for (int i = 0; i < 3; i++) {
            Vec3 dir = randomDirection(random);
            // Motes start 4.6 to 7.0 blocks out, beyond the bigger cores' shell.
            double r = 4.6 + random.nextDouble() * 2.4;
            int life = 50 + random.nextInt(30);
            // Covering r - 2.2 over the lifetime stops each mote 2.2 blocks from the centre. For
            // example, r = 5.2 and life = 60 give 0.05 per tick.
            double speed = (r - 2.2) / life;
            // Within 0.15 of the equator, the colour is picked at random.
            int colour = dir.y > 0.15 ? MINT : dir.y < -0.15 ? VIOLET : random.nextBoolean() ? MINT : VIOLET;
            level.addParticle(
                    new EnergyParticleOptions(random.nextInt(5) == 0 ? CoreColor.HEART.white : colour, 1.8F, life, 1.0F),
                    c.x + dir.x * r, c.y + dir.y * r, c.z + dir.z * r,
                    -dir.x * speed, -dir.y * speed, -dir.z * speed
            );
        }

        // A low-pitched hum.
        if (random.nextInt(14) == 0) {
            level.playLocalSound(c.x, c.y, c.z,
                    CoreRegistry.SOUND_HUM.get(), SoundSource.BLOCKS, 1.0F, 0.6F, false);
        }
    }

}

// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.damagesource.DamageSources;

/** A world: here only the blocks set in it. */
public abstract class Level implements LevelAccessor {
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final GameRules gameRules = new GameRules();

    @Override public BlockState getBlockState(BlockPos pos) { return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState()); }

    @Override public BlockEntity getBlockEntity(BlockPos pos) { return null; }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, 512); }

    /**
     * Stores the state at any position and always returns true, ignoring flags and recursionLeft
     * and sending no neighbour updates; Minecraft refuses positions outside the build height and
     * returns false when nothing changed.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        blocks.put(pos, state);
        return true;
    }

    public GameRules getGameRules() { return gameRules; }


    public void setDayTime(long t) {}

    public boolean isClientSide() { return false; }

    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));
    public final boolean isClientSide = false;
    public final RandomSource random = RandomSource.create();
    private long gameTime;

    public ResourceKey<Level> dimension() { return OVERWORLD; }
    public long getGameTime() { return gameTime; }
    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }
    public RandomSource getRandom() { return random; }
    public int getMinBuildHeight() { return -64; }
    public int getMaxBuildHeight() { return 320; }
    /**
     * Always false here, unlike Minecraft, which answers true for a loaded chunk.
     */
    public boolean isLoaded(BlockPos pos) { return false; }
    public boolean hasChunkAt(BlockPos pos) { return false; }
    public boolean hasChunk(int x, int z) { return false; }
    public boolean hasChunksAt(int minX, int minZ, int maxX, int maxZ) { return false; }
    public int getHeight(Heightmap.Types type, int x, int z) { return getMinBuildHeight(); }
    /**
     * Always a miss at the end point; no block is traced.
     */
    public BlockHitResult clip(ClipContext context) { return BlockHitResult.miss(context.getTo(), net.minecraft.core.Direction.UP, BlockPos.containing(context.getTo().x, context.getTo().y, context.getTo().z)); }
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) { return List.of(); }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return List.of(); }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) { return List.of(); }
    public boolean addFreshEntity(Entity entity) { return false; }
    public boolean removeBlock(BlockPos pos, boolean moving) { return setBlock(pos, Blocks.AIR.defaultBlockState(), 3); }
    public boolean destroyBlock(BlockPos pos, boolean drop) { return removeBlock(pos, false); }
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}
    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean delayed) {}
    public void levelEvent(Player except, int type, BlockPos pos, int data) {}
    public void levelEvent(int type, BlockPos pos, int data) { levelEvent(null, type, pos, data); }
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public DamageSources damageSources() { return new DamageSources(); }
    /**
     * A fixed 15 for every layer and position, whereas Minecraft reads the stored light.
     */
    public int getBrightness(LightLayer layer, BlockPos pos) { return 15; }
    public Player getNearestPlayer(double x, double y, double z, double distance, boolean creative) { return null; }
    public boolean isDay() { return true; }
    public boolean isRaining() { return false; }
    public boolean canSeeSky(BlockPos pos) { return true; }
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }
    public int getSeaLevel() { return 63; }
    public net.minecraft.world.level.border.WorldBorder getWorldBorder() { return new net.minecraft.world.level.border.WorldBorder(); }
    /** What an explosion of the level does to blocks. */
    public enum ExplosionInteraction { TNT }
    /**
     * Returns a new Explosion without touching any block or entity, unlike Minecraft.
     */
    public Explosion explode(net.minecraft.world.entity.Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) { return new Explosion(); }
    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> getBiome(BlockPos pos) { return net.minecraft.core.Holder.direct(new net.minecraft.world.level.biome.Biome()); }
    public net.minecraft.world.level.material.FluidState getFluidState(BlockPos pos) { return net.minecraft.world.level.material.FluidState.EMPTY; }
}

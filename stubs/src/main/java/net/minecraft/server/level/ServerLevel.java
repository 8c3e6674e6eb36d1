// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.server.level;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.end.EndDragonFight;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }

    /**
     * Does nothing here, unlike Minecraft, which changes the weather.
     */
    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {}

    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final DamageSources damageSources = new DamageSources();

    /**
     * Always empty here, where Minecraft lists the players in this level.
     */
    public List<ServerPlayer> players() { return List.of(); }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public DamageSources damageSources() { return damageSources; }
    public Difficulty getDifficulty() { return Difficulty.NORMAL; }
    public EndDragonFight getDragonFight() { return null; }
    /**
     * Hands back a new empty chunk on every call, never a loaded one as Minecraft does.
     */
    public LevelChunk getChunk(int x, int z) { return new LevelChunk(); }
    /**
     * Both lookups by id always give null here.
     */
    public Entity getEntity(UUID id) { return null; }
    public Entity getEntity(int id) { return null; }
    /**
     * Searches the whole server's player list rather than only this level, as Minecraft does.
     */
    public ServerPlayer getPlayerByUUID(UUID id) { return getServer().getPlayerList().getPlayer(id); }
    public <T extends Entity> List<T> getEntities(EntityType<T> type, Predicate<? super T> filter) { return List.of(); }
    public void gameEvent(Holder<GameEvent> event, BlockPos pos, GameEvent.Context context) {}
    public void scheduleTick(BlockPos pos, Block block, int delay) {}
    /**
     * Sends nothing and always reports 0, where Minecraft counts the players it sent particles to.
     */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) { return 0; }

    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) { return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ()); }
    private final WorldBorder worldBorder = new WorldBorder();
    private final ServerChunkCache chunkSource = new ServerChunkCache();
    @Override public ServerLevel getLevel() { return this; }
    /**
     * The seed is fixed at 0 and the spawn at the origin.
     */
    @Override public long getSeed() { return 0; }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    public LevelChunk getChunk(BlockPos pos) { return getChunkAt(pos); }
    public BlockPos getSharedSpawnPos() { return BlockPos.ZERO; }
    public boolean setChunkForced(int x, int z, boolean forced) { return false; }
    @Override public WorldBorder getWorldBorder() { return worldBorder; }
    public void tickNonPassenger(Entity entity) {}
    public void tickPassenger(Entity vehicle, Entity passenger) {}
}

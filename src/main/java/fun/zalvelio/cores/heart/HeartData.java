/*
 * Per-level saved data holding Heart cooldown end times and cover block positions, both keyed by
 * BlockPos packed into a long. of() returns the instance kept in the level's data storage under
 * one name, loading or creating it on first use. Every change that alters state calls setDirty so
 * the game writes it on the next save. Cooldowns are saved as two parallel long arrays, and
 * expired ones are only removed when queried.
 */
package fun.zalvelio.cores.heart;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.saveddata.SavedData;

/** Сохраняемые для мира перезарядки Сердец и позиции блоков покрытия. */
public final class HeartData extends SavedData {

    private static final String NAME = "trcores_heart";

    /**
     * Maps a packed position to the game time at which its cooldown ends.
     */
    private final Map<Long, Long> cooldowns = new HashMap<>();
    private final Set<Long> covers = new HashSet<>();

    static HeartData of(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new Factory<>(HeartData::new, HeartData::load), NAME);
    }

    private static HeartData load(CompoundTag tag, HolderLookup.Provider registries) {
        HeartData data = new HeartData();
        long[] pos = tag.getLongArray("cooldown_pos");
        long[] until = tag.getLongArray("cooldown_until");
        // The arrays are paired by index. If their lengths differ, the extra entries are dropped,
        // and a missing tag yields an empty array and so an empty map.
        for (int i = 0; i < Math.min(pos.length, until.length); i++) {
            data.cooldowns.put(pos[i], until[i]);
        }

        for (long cover : tag.getLongArray("covers")) {
            data.covers.add(cover);
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        long[] pos = new long[cooldowns.size()];
        long[] until = new long[cooldowns.size()];
        // Both arrays are filled in one pass over the entries, so index i always pairs a key with
        // its value, as load expects.
        int i = 0;
        for (Map.Entry<Long, Long> entry : cooldowns.entrySet()) {
            pos[i] = entry.getKey();
            until[i++] = entry.getValue();
        }
        tag.putLongArray("cooldown_pos", pos);
        tag.putLongArray("cooldown_until", until);
        tag.putLongArray("covers", covers.stream().mapToLong(Long::longValue).toArray());
        return tag;
    }

    /** Оставшиеся тики перезарядки; истёкшая запись удаляется. */
    long cooldownLeft(BlockPos pos, long now) {
        Long until = cooldowns.get(pos.asLong());
        // Example: until 1200 at now 1000 returns 200. At now 1200 it returns 0 and the entry is
        // removed, because until <= now.
        if (until == null || until <= now) {
            if (until != null) {
                cooldowns.remove(pos.asLong());
                setDirty();
            }
            return 0L;
        }
        return until - now;
    }

    void clearCooldowns() {
        cooldowns.clear();
        setDirty();
    }

    void rest(BlockPos pos, long until) {
        // Overwrites any cooldown already stored for this position.
        cooldowns.put(pos.asLong(), until);
        setDirty();
    }

    void addCover(BlockPos pos) {
        // Set.add returns false for a duplicate, so nothing is marked dirty then.
        if (covers.add(pos.asLong())) setDirty();
    }

    void removeCover(BlockPos pos) {
        if (covers.remove(pos.asLong())) setDirty();
    }

    void clearCovers(ServerLevel level) {
        if (covers.isEmpty()) return;

        for (long packed : covers) {
            BlockPos pos = BlockPos.of(packed);
            // Only positions in loaded chunks that still hold a cover are set to air; flag 3
            // updates neighbours and sends the change to clients. Positions skipped here are
            // forgotten anyway once the set is cleared.
            if (level.isLoaded(pos) && level.getBlockState(pos).getBlock() instanceof HeartCoverBlock) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            }
        }
        covers.clear();
        setDirty();
    }
}

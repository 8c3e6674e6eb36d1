/*
 * Holds a player's activated core positions as an insertion-ordered set, so repeated adds are
 * refused and the saved list keeps activation order. The codec writes the set as a list copy and
 * reads a list back into a fresh set.
 */
package fun.zalvelio.cores.activation;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.GlobalPos;

/** Player attachment: the core positions this player has activated, in every dimension. */
public final class ActivatedCores {
    /** Saved as a plain position list, like CoreUnlocks.Unlocked; duplicates collapse on load. */
    public static final Codec<ActivatedCores> CODEC = GlobalPos.CODEC.listOf()
        .xmap(l -> new ActivatedCores(new LinkedHashSet<>(l)), a -> new ArrayList<>(a.cores));
    private final Set<GlobalPos> cores;

    public ActivatedCores() {
        this(new LinkedHashSet<>());
    }

    private ActivatedCores(Set<GlobalPos> cores) {
        // The set is kept as given rather than copied; the codec passes in a new LinkedHashSet
        // built from the decoded list.
        this.cores = cores;
    }

    /** {@code true} only when the position was not activated before. */
    public boolean add(GlobalPos pos) {
        return cores.add(pos);
    }

    /** {@code true} when the position was activated and is now forgotten. */
    public boolean remove(GlobalPos pos) {
        return cores.remove(pos);
    }

    /** Forgets every position; returns how many there were. */
    public int clear() {
        int n = cores.size();
        cores.clear();
        return n;
    }
}

// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.server;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;

/** A player's advancement progress. */
public class PlayerAdvancements {
    private final java.util.Map<AdvancementHolder, AdvancementProgress> progress = new java.util.HashMap<>();

    public AdvancementProgress getOrStartProgress(AdvancementHolder advancement) {
        return progress.computeIfAbsent(advancement, a -> new AdvancementProgress());
    }

    /**
     * Only marks the criterion, unlike Minecraft, which also hands out rewards and announces
     * completion.
     */
    public boolean award(AdvancementHolder advancement, String criterion) {
        return getOrStartProgress(advancement).grant(criterion);
    }
    public boolean revoke(AdvancementHolder advancement, String criterion) { return getOrStartProgress(advancement).revoke(criterion); }
}

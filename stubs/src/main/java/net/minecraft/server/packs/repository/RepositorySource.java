// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.server.packs.repository;

import java.util.function.Consumer;

/** Offers packs to the pack repository. */
@FunctionalInterface
public interface RepositorySource {
    void loadPacks(Consumer<Pack> onLoad);
}

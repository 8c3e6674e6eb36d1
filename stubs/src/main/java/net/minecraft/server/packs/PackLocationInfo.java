// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.server.packs;

import java.util.Optional;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.PackSource;

/** A pack's id, title and source. */
public record PackLocationInfo(String id, Component title, PackSource source, Optional<?> knownPackInfo) {}

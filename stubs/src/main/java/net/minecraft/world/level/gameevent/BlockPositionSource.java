// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.BlockPos;

public record BlockPositionSource(BlockPos pos) implements PositionSource {}

// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;

/** A block position argument; the parsed value here is the position itself. */
public final class BlockPosArgument implements ArgumentType<BlockPos> {
    private BlockPosArgument() {}

    public static BlockPosArgument blockPos() { return new BlockPosArgument(); }

    public static BlockPos getBlockPos(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, BlockPos.class);
    }

    /**
     * No checks here; Minecraft fails on unloaded or out-of-world positions.
     */
    public static BlockPos getLoadedBlockPos(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return getBlockPos(context, name);
    }
}

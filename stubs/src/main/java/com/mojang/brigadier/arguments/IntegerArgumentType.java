// Stand-in for Minecraft (brigadier): only what this project calls; no game logic.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public final class IntegerArgumentType implements ArgumentType<Integer> {
    /**
     * Kept but never checked here; Brigadier rejects parsed values outside them.
     */
    private final int min, max;

    private IntegerArgumentType(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public static IntegerArgumentType integer() { return integer(Integer.MIN_VALUE); }
    public static IntegerArgumentType integer(int min) { return integer(min, Integer.MAX_VALUE); }
    public static IntegerArgumentType integer(int min, int max) { return new IntegerArgumentType(min, max); }


    public static int getInteger(CommandContext<?> context, String name) { return context.getArgument(name, Integer.class); }
}

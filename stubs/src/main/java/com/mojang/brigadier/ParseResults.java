// Stand-in for Minecraft (brigadier): only what this project calls; no game logic.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;

public class ParseResults<S> {
    private final CommandContext<S> context;

    public ParseResults(CommandContext<S> context) { this.context = context; }

    public CommandContext<S> getContext() { return context; }
}

// Stand-in for Minecraft (brigadier): only what this project calls; no game logic.
package com.mojang.brigadier.exceptions;

/** A command that could not be parsed or run. */
public class CommandSyntaxException extends Exception {
    /**
     * Brigadier's takes an exception type and message instead.
     */
    public CommandSyntaxException(String message) { super(message); }
}

// Stand-in for Minecraft (brigadier): only what this project calls; no game logic.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

/** A node of the command tree: a literal or an argument, its children, and what runs when it ends a command. */
public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private final Command<S> command;
    private final Predicate<S> requirement;

    protected CommandNode(Command<S> command, Predicate<S> requirement) {
        this.command = command;
        this.requirement = requirement;
    }

    public abstract String getName();

    public Command<S> getCommand() { return command; }

    public Predicate<S> getRequirement() { return requirement; }

    public boolean canUse(S source) { return requirement.test(source); }

    public Collection<CommandNode<S>> getChildren() { return children.values(); }

    public CommandNode<S> getChild(String name) { return children.get(name); }

    /** Adds a child; a child of the same name gets the new one's children merged in. */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> old = children.get(node.getName());
        // Unlike brigadier, a merged duplicate keeps its old command even when the new node brings
        // one.
        if (old == null) children.put(node.getName(), node);
        else node.getChildren().forEach(old::addChild);
    }
}

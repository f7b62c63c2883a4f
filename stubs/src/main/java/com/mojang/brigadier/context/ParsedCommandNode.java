// Stand-in for Brigadier's ParsedCommandNode: only the members this mod calls.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

/**
 * Brigadier keeps one StringRange; this stub keeps two ints.
 */
public class ParsedCommandNode<S> {
    private final CommandNode<S> node;
    private final int start;
    private final int end;

    public ParsedCommandNode(CommandNode<S> node, int start, int end) {
        this.node = node;
        this.start = start;
        this.end = end;
    }

    public CommandNode<S> getNode() {
        return node;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}

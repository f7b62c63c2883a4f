// Stand-in for Brigadier's LiteralCommandNode: only the members this mod calls.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement, CommandNode<S> redirect) {
        super(command, requirement, redirect);
        this.literal = literal;
    }

    public String getLiteral() {
        return literal;
    }

    @Override
    public String getName() {
        return literal;
    }

    /** Whether the reader stands on this literal, followed by a space or the end of the line. */
    public boolean matches(StringReader reader) {
        if (!reader.canRead(literal.length())) return false;
        int start = reader.getCursor();
        int end = start + literal.length();
        if (!reader.getString().substring(start, end).equals(literal)) return false;
        return end == reader.getString().length() || reader.getString().charAt(end) == ' ';
    }

    @Override
    public void parse(StringReader reader, CommandContextBuilder<S> context) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (!matches(reader)) {
            throw new CommandSyntaxException("Expected literal " + literal, reader.getString(), start);
        }
        reader.setCursor(start + literal.length());
        context.withNode(this, start, reader.getCursor());
    }
}

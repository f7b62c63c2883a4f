// Stand-in for Brigadier's ParsedArgument: only the members this mod calls.
package com.mojang.brigadier.context;

/** The value one argument node read from the typed line. */
public class ParsedArgument<S, T> {
    private final T result;

    public ParsedArgument(T result) {
        this.result = result;
    }

    public T getResult() {
        return result;
    }
}

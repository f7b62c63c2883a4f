// Stand-in for Brigadier's Suggestions: the completions offered for the argument being typed.
package com.mojang.brigadier.suggestion;

import java.util.List;

public class Suggestions {
    private final int start;
    private final List<String> list;

    public Suggestions(int start, List<String> list) {
        this.start = start;
        this.list = List.copyOf(list);
    }

    /** Where in the line the suggested text would go. */
    public int getStart() {
        return start;
    }

    public List<String> getList() {
        return list;
    }
}

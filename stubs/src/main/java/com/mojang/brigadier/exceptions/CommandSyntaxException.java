// Stand-in for Brigadier's CommandSyntaxException: only the members this mod calls.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.input = input;
        this.cursor = cursor;
    }

    /** The message, followed by where in the typed line it went wrong (when known). */
    @Override
    public String getMessage() {
        String message = super.getMessage();
        if (input == null || cursor < 0) return message;
        int at = Math.min(cursor, input.length());
        int from = Math.max(0, at - 10);
        return message + " at position " + at + ": " + (from > 0 ? "..." : "") + input.substring(from, at) + "<--[HERE]";
    }
}

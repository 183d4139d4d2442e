// Stand-in for Brigadier's CommandSyntaxException (the game is not available here): only what the mod
// calls and the command parser needs.
package com.mojang.brigadier.exceptions;

/** A parse error at a position of the input; getMessage() shows it like "... at position 9: wdl range<--[HERE]". */
public class CommandSyntaxException extends Exception {
    private static final int CONTEXT = 10;

    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message);
        this.input = input;
        this.cursor = cursor;
    }

    public int getCursor() {
        return cursor;
    }

    @Override
    public String getMessage() {
        int from = Math.max(0, cursor - CONTEXT);
        return super.getMessage() + " at position " + cursor + ": "
                + (from > 0 ? "..." : "") + input.substring(from, cursor) + "<--[HERE]";
    }
}

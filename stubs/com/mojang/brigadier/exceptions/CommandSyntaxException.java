// Stand-in for Brigadier (Minecraft 1.20.1): only the members this mod calls.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.Message;

/** A bad command line: a short message, and where in the input it went wrong (cursor -1 if unknown). */
public class CommandSyntaxException extends Exception {
    public static final int CONTEXT_AMOUNT = 10;
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(CommandExceptionType type, Message message) { this(type, message, null, -1); }
    public CommandSyntaxException(CommandExceptionType type, Message message, String input, int cursor) {
        super(message.getString(), null, false, false);
        this.message = message; this.input = input; this.cursor = cursor;
    }

    /** A syntax error with a plain message (stand-in convenience). */
    public static CommandSyntaxException of(String message) { return new CommandSyntaxException(new SimpleCommandExceptionType(new LiteralMessage(message)), new LiteralMessage(message)); }

    @Override public String getMessage() {
        String context = getContext();
        return context == null ? message.getString() : message.getString() + " at position " + cursor + ": " + context;
    }
    public Message getRawMessage() { return message; }
    /** The input near the error, e.g. "...rfare foo<--[HERE]", or null. */
    public String getContext() {
        if (input == null || cursor < 0) return null;
        int c = Math.min(input.length(), cursor);
        StringBuilder out = new StringBuilder();
        if (c > CONTEXT_AMOUNT) out.append("...");
        out.append(input, Math.max(0, c - CONTEXT_AMOUNT), c);
        return out.append("<--[HERE]").toString();
    }
}

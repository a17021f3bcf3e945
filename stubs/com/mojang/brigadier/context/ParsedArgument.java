// Stand-in for Brigadier (Minecraft 1.20.1): only the members this mod calls.
package com.mojang.brigadier.context;

public class ParsedArgument<S, T> {
    private final T result;

    /**
     * Start and end are dropped; Brigadier keeps a range.
     */
    public ParsedArgument(int start, int end, T result) { this.result = result; }

    public T getResult() { return result; }
}

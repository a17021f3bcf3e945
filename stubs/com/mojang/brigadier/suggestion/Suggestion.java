// Stand-in for Brigadier (Minecraft 1.20.1): only the members this mod calls.
package com.mojang.brigadier.suggestion;

public class Suggestion {
    private final String text;

    public Suggestion(int start, String text) { this.text = text; }

    /**
     * Gives only the text; Brigadier's toString also lists range and tooltip.
     */
    @Override public String toString() { return text; }
}

// Stand-in for Brigadier (Minecraft 1.20.1): only the members this mod calls.
package com.mojang.brigadier.suggestion;

import java.util.List;

public class Suggestions {
    /**
     * The list is dropped; Brigadier's Suggestions keeps it.
     */
    public Suggestions(List<Suggestion> suggestions) {}
}

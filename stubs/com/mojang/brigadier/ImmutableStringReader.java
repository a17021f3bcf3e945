// Stand-in for Brigadier (Minecraft 1.20.1): only the members this mod calls.
package com.mojang.brigadier;

public interface ImmutableStringReader {
    String getString();
    int getCursor();
    default String getRemaining() { return getString().substring(getCursor()); }
    default boolean canRead(int length) { return getCursor() + length <= getString().length(); }
    default boolean canRead() { return canRead(1); }
    default char peek() { return getString().charAt(getCursor()); }
}

// Stand-in for Brigadier (Minecraft 1.20.1): only the members this mod calls.
package com.mojang.brigadier;

public interface Message {
    String getString();
}

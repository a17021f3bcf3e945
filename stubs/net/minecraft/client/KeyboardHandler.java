// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.client;

/** Keeps the clipboard text in memory. */
public class KeyboardHandler {
    /**
     * Held in memory only, unlike Minecraft, which reads and writes the system clipboard.
     */
    private String clipboard = "";

    public void m_90911_(String text) { clipboard = text == null ? "" : text; }
    public String m_90876_() { return clipboard; }
}

// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.client.gui.components.toasts;

public interface Toast {
    /** The text the toast draws. */
    String text();
}

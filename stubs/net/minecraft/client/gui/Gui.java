// Stand-in for Minecraft 1.20.1: only the members this mod calls (the in-game HUD; nothing is drawn).
package net.minecraft.client.gui;

public class Gui {
}

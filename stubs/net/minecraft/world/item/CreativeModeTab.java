// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.item;

/** A creative inventory tab (nothing is displayed on a server). */
public class CreativeModeTab {
}

// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

/** f_278463_: can be opened by hand. */
public record BlockSetType(String name, boolean f_278463_) {
}

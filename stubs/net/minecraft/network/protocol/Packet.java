// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.network.protocol;

/** A game packet; here only a value handed to a connection. */
public interface Packet<T> {
}

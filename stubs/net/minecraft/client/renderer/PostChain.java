// Stand-in for Minecraft 1.20.1: only the members this mod calls. A post effect that is never applied.
package net.minecraft.client.renderer;

public class PostChain {
}

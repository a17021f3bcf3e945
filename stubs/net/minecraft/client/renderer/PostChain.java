// Stand-in for Minecraft 1.20.1: only the members this mod calls. A post effect that is never applied.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public class PostChain {
    private final ResourceLocation location;

    public PostChain(ResourceLocation location) { this.location = location; }
}

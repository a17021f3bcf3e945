// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.server.packs.resources;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** No resource packs are loaded: every lookup is empty. */
public interface ResourceManager {
    /**
     * Always empty here; the game returns the resource a loaded pack holds.
     */
    default Optional<Resource> m_213713_(ResourceLocation location) {return Optional.empty();}
}

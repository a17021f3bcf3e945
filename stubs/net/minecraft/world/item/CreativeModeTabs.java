// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class CreativeModeTabs {
    /** combat */
    public static final ResourceKey<CreativeModeTab> f_256797_ = key("combat");
    /** spawn_eggs */
    public static final ResourceKey<CreativeModeTab> f_256791_ = key("spawn_eggs");
    /** tools_and_utilities */
    public static final ResourceKey<CreativeModeTab> f_256869_ = key("tools_and_utilities");

    private static ResourceKey<CreativeModeTab> key(String name) {
        return ResourceKey.m_135785_(Registries.f_279569_, new ResourceLocation("minecraft", name));
    }
}

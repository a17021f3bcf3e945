// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.nbt;

import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class NbtUtils {
    private NbtUtils() {}

    /** The default state of the block named by "Name" (registry, then the vanilla Blocks); air when unknown. Properties are ignored. */
    public static BlockState m_247651_(HolderGetter<Block> blocks, CompoundTag tag) {
        if (!tag.m_128425_("Name", Tag.TAG_STRING)) return Blocks.f_50016_.m_49966_();
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("Name"));
        // An invalid name gives air here; Minecraft's new ResourceLocation would throw instead.
        if (id == null) return Blocks.f_50016_.m_49966_();
        return blocks.m_254902_(ResourceKey.m_135785_(Registries.f_256747_, id))
                .map(holder -> holder.m_203334_().m_49966_())
                .orElseGet(() -> {
                    Block vanilla = Blocks.byId(id.toString());
                    return (vanilla == null ? Blocks.f_50016_ : vanilla).m_49966_();
                });
    }
}

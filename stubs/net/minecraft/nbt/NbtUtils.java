// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.nbt;

import java.util.UUID;
import net.minecraft.core.BlockPos;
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
        if (id == null) return Blocks.f_50016_.m_49966_();
        return blocks.m_254902_(ResourceKey.m_135785_(Registries.f_256747_, id))
                .map(holder -> holder.m_203334_().m_49966_())
                .orElseGet(() -> {
                    Block vanilla = Blocks.byId(id.toString());
                    return (vanilla == null ? Blocks.f_50016_ : vanilla).m_49966_();
                });
    }
    public static BlockState readBlockState(HolderGetter<Block> blocks, CompoundTag tag) { return m_247651_(blocks, tag); }

    public static IntArrayTag m_129226_(UUID id) {
        long hi = id.getMostSignificantBits(), lo = id.getLeastSignificantBits();
        return new IntArrayTag(new int[]{(int) (hi >> 32), (int) hi, (int) (lo >> 32), (int) lo});
    }
    public static IntArrayTag createUUID(UUID id) { return m_129226_(id); }
    public static UUID m_129233_(Tag tag) {
        if (!(tag instanceof IntArrayTag a) || a.size() != 4) throw new IllegalArgumentException("Expected UUID-Tag to be of type IntArray with length 4");
        int[] v = a.m_128648_();
        return new UUID((long) v[0] << 32 | v[1] & 0xFFFFFFFFL, (long) v[2] << 32 | v[3] & 0xFFFFFFFFL);
    }
    public static UUID loadUUID(Tag tag) { return m_129233_(tag); }

    public static CompoundTag m_129224_(BlockPos pos) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("X", pos.m_123341_()); tag.m_128405_("Y", pos.m_123342_()); tag.m_128405_("Z", pos.m_123343_());
        return tag;
    }
    public static CompoundTag writeBlockPos(BlockPos pos) { return m_129224_(pos); }
    public static BlockPos m_129239_(CompoundTag tag) { return new BlockPos(tag.m_128451_("X"), tag.m_128451_("Y"), tag.m_128451_("Z")); }
    public static BlockPos readBlockPos(CompoundTag tag) { return m_129239_(tag); }
}

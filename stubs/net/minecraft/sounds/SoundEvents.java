// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvents {
    public static final SoundEvent f_11847_ = SoundEvent.m_262824_(new ResourceLocation("entity.player.levelup"));
    public static final SoundEvent f_12512_ = SoundEvent.m_262824_(new ResourceLocation("block.note_block.pling"));
}

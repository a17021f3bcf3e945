// Stand-in for TacZ: only the members this mod calls.
package com.tacz.guns.init;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public final class ModSounds {
    private static final SoundEvent GUN_SOUND = SoundEvent.m_262824_(new ResourceLocation("tacz", "gun"));
    public static final Supplier<SoundEvent> GUN = () -> GUN_SOUND;

    private ModSounds() {}
}

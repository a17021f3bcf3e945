// Stand-in for TacZ: only the members this mod calls.
package com.tacz.guns.sound;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class SoundManager {
    public static final String SHOOT_3P_SOUND = "shoot_3p";
    public static final String SILENCE_3P_SOUND = "silence_3p";

    private SoundManager() {}

    /** Broadcasts a gun sound to nearby players; the stand-in plays no sound. */
    public static void sendSoundToNearby(LivingEntity shooter, int distance, ResourceLocation soundId,
            ResourceLocation gunId, String soundName, float volume, float pitch) {
    }
}

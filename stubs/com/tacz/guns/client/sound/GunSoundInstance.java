// Stand-in for TacZ: only the members this mod calls.
package com.tacz.guns.client.sound;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

/** A gun sound bound to an entity's position; it plays the sound resource it is given. */
public class GunSoundInstance extends AbstractTickableSoundInstance {
    private final ResourceLocation registryName;

    public GunSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch, Entity entity,
            int soundDistance, ResourceLocation registryName, boolean mono, boolean looping) {
        super(sound, source, RandomSource.m_216327_());
        this.f_119573_ = volume;
        this.f_119574_ = pitch;
        this.f_119575_ = entity.m_20185_();
        this.f_119576_ = entity.m_20186_();
        this.f_119577_ = entity.m_20189_();
        this.f_119578_ = looping;
        this.registryName = registryName;
    }

    @Override public String toString() { return String.valueOf(registryName); }

    public void m_7788_() {
    }

    public void setStop() {
        m_119609_();
    }
}

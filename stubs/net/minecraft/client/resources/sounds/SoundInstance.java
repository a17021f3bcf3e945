// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundSource;

public interface SoundInstance {
    SoundSource m_8070_();
    boolean m_7775_();
    boolean m_7767_();
    boolean m_7784_();

    enum Attenuation { NONE, LINEAR }
}

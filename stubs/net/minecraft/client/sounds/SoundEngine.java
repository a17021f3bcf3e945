// Stand-in for Minecraft 1.20.1: only the members this mod calls (a mixin target; no audio device).
package net.minecraft.client.sounds;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

public class SoundEngine {
    private final Map<SoundInstance, ChannelAccess.ChannelHandle> f_120226_ = new HashMap<>();

    public void m_120312_(SoundInstance sound) {}
    public void m_120276_(SoundInstance sound, int delay) {}
    public void m_120282_(TickableSoundInstance sound) {}
    public void m_120302_(boolean paused) {}
    public void m_120304_() {}
    public void m_120311_() { f_120226_.clear(); }
}

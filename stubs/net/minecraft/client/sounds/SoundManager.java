// Stand-in for Minecraft 1.20.1: only the members this mod calls. Sounds are kept as playing until stopped and printed; none is heard.
package net.minecraft.client.sounds;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

public class SoundManager {
    private final Set<SoundInstance> playing = new LinkedHashSet<>();

    public void m_120367_(SoundInstance sound) {
        if (sound != null && sound.m_7784_() && playing.add(sound)) print(sound, "started");
    }

    public void m_120399_(SoundInstance sound) { if (playing.remove(sound)) print(sound, "stopped"); }

    /** A client tick: playing tickable sounds tick; stopped ones end. */
    public void tick() {
        for (SoundInstance sound : List.copyOf(playing)) {
            if (sound instanceof TickableSoundInstance tickable) {
                tickable.m_7788_();
                m_120403_(sound);
            }
        }
    }

    private static void print(SoundInstance sound, String what) { net.minecraft.client.main.Main.print("sound " + sound + " " + what); }

    public boolean m_120403_(SoundInstance sound) {
        if (sound instanceof TickableSoundInstance tickable && tickable.m_7801_()) m_120399_(sound);
        return playing.contains(sound);
    }
}

// Stand-in for Forge 47: only the members this mod calls.
package net.minecraftforge.client.event.sound;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraftforge.eventbus.api.Event;

/** Posted before a sound plays; setting the sound to null drops it. */
public class PlaySoundEvent extends Event {
    /**
     * Starts null until set here; Forge's event carries the sound being played.
     */
    private SoundInstance sound;

    public SoundInstance getSound() { return sound; }
    public void setSound(SoundInstance sound) { this.sound = sound; }
}

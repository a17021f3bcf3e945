// Stand-in for Forge 47: only the members this mod calls.
package net.minecraftforge.client.event.sound;

import net.minecraftforge.eventbus.api.Event;

public class SoundEngineLoadEvent extends Event {
}

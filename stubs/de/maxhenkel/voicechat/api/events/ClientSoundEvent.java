// Stand-in for Simple Voice Chat API: only the members this mod calls.
package de.maxhenkel.voicechat.api.events;

/** A frame of the local player's microphone audio about to be sent. */
public interface ClientSoundEvent {
    boolean isWhispering();

    void cancel();
}

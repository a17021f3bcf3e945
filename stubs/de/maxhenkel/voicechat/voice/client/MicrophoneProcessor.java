// Stand-in for Simple Voice Chat (client): only the members this mod calls.
package de.maxhenkel.voicechat.voice.client;

/** Decides when the local microphone transmits; the stand-in has no microphone. */
public class MicrophoneProcessor {
}

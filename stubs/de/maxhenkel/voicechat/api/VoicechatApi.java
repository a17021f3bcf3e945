// Stand-in for Simple Voice Chat API: only the members this mod calls.
package de.maxhenkel.voicechat.api;

/** The voice chat API a plugin is initialized with. */
public interface VoicechatApi {
}

// Stand-in for Simple Voice Chat API: only the members this mod calls.
package de.maxhenkel.voicechat.api;

/** A player's connection to the voice server. */
public interface VoicechatConnection {
    ServerPlayer getPlayer();
}

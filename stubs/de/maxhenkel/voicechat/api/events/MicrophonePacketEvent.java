// Stand-in for Simple Voice Chat API: only the members this mod calls.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

/** A microphone packet received by the voice server. */
public interface MicrophonePacketEvent {
    /** The sender, or null when the packet does not come from a player. */
    VoicechatConnection getSenderConnection();

    MicrophonePacket getPacket();

    VoicechatServerApi getVoicechat();

    void cancel();
}

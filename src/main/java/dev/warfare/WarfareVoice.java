package dev.warfare;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

/**
 * Routes every player's microphone packets through {@link VoiceRouting}: squad radio as static
 * sound in the "warfare_squad" category, proximity as located sound at the speaker in
 * "wf_proximity". The server thread publishes the peers every tick; the voice chat thread reads
 * the latest copy.
 */
public final class WarfareVoice {
    /**
     * These fields are written by the server thread and read by the voice chat thread. Volatile
     * makes a new reference visible across threads.
     */
    private static volatile VoiceSettings settings = VoiceSettings.DEFAULT;
    private static volatile Map<UUID, VoiceRouting.Peer> peers = Map.of();

    static void configure(VoiceSettings next) { settings = next; }

    static VoiceSettings settings() { return settings; }

    /**
     * Map.copyOf gives an immutable snapshot, so later changes to the caller's map never reach the
     * voice thread.
     */
    static void publish(Map<UUID, VoiceRouting.Peer> next) { peers = Map.copyOf(next); }

    /** Nobody is heard until the next publish. */
    static void clear() { peers = Map.of(); }

    /**
     * Simple Voice Chat's own delivery is cancelled for every player packet. Each route gets its own
     * audio channel id from the speaker's session, so a rejoin starts fresh streams on listeners.
     */
    static void microphone(MicrophonePacketEvent event) {
        VoicechatConnection connection = event.getSenderConnection();
        // Packets without a sender connection are left uncancelled.
        if (connection == null) return;
        // Delivery is cancelled before the peer lookup, so a player missing from the snapshot is
        // heard by no one.
        event.cancel();
        // The volatile field is read once, so the lookup and the routing use the same snapshot.
        Map<UUID, VoiceRouting.Peer> current = peers;
        VoiceRouting.Peer speaker = current.get(connection.getPlayer().getUuid());
        if (speaker == null) return;
        VoicechatServerApi api = event.getVoicechat();
        MicrophonePacket packet = event.getPacket();
        for (VoiceRouting.Route route : VoiceRouting.routes(speaker, current.values(), settings, packet.isWhispering())) {
            VoicechatConnection listener = api.getConnectionOf(route.listener());
            // A listener without a voice chat connection is skipped.
            if (listener == null) continue;
            if (route.radio()) api.sendStaticSoundPacketTo(listener, packet.staticSoundPacketBuilder()
                    .channelId(radioChannel(speaker.session())).category("warfare_squad").build());
            else api.sendLocationalSoundPacketTo(listener, packet.locationalSoundPacketBuilder()
                    .channelId(speaker.session()).position(api.createPosition(speaker.x(), speaker.y(), speaker.z()))
                    .distance(route.distance()).category("wf_proximity").build());
        }
    }

    /**
     * The channel is a name-based UUID of the session, so it is the same for every packet of one
     * session. It also differs from the session id used for proximity, keeping radio and proximity
     * streams apart.
     */
    private static UUID radioChannel(UUID session) {
        return UUID.nameUUIDFromBytes(("warfare-radio:" + session).getBytes(StandardCharsets.UTF_8));
    }

    private WarfareVoice() {}
}

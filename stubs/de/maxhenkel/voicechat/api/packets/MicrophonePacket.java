// Stand-in for Simple Voice Chat API: only the members this mod calls.
package de.maxhenkel.voicechat.api.packets;

/** Encoded audio from a player's microphone. */
public class MicrophonePacket {
    private final byte[] opusEncodedData;
    private final boolean whispering;

    public MicrophonePacket(byte[] opusEncodedData, boolean whispering) {
        this.opusEncodedData = opusEncodedData;
        this.whispering = whispering;
    }

    public boolean isWhispering() {
        return whispering;
    }

    public StaticSoundPacket.Builder staticSoundPacketBuilder() {
        return new StaticSoundPacket.Builder(opusEncodedData);
    }

    public LocationalSoundPacket.Builder locationalSoundPacketBuilder() {
        return new LocationalSoundPacket.Builder(opusEncodedData);
    }
}

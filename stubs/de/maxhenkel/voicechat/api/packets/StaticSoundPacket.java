// Stand-in for Simple Voice Chat API: only the members this mod calls.
package de.maxhenkel.voicechat.api.packets;

import java.util.UUID;

/** Audio heard at the same volume everywhere. */
public record StaticSoundPacket(UUID channelId, String category, byte[] opusEncodedData) {
    public static final class Builder {
        private final byte[] data;
        private UUID channelId;
        private String category;

        Builder(byte[] data) {
            this.data = data;
        }

        public Builder channelId(UUID channelId) {
            this.channelId = channelId;
            return this;
        }

        public Builder category(String category) {
            this.category = category;
            return this;
        }

        public StaticSoundPacket build() {
            return new StaticSoundPacket(channelId, category, data);
        }
    }
}

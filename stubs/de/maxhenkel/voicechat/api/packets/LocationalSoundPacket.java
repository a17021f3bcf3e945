// Stand-in for Simple Voice Chat API: only the members this mod calls.
package de.maxhenkel.voicechat.api.packets;

import de.maxhenkel.voicechat.api.Position;

import java.util.UUID;

/** Audio heard from a position, up to a distance. */
public record LocationalSoundPacket(UUID channelId, String category, Position position, float distance,
        byte[] opusEncodedData) {
    public static final class Builder {
        private final byte[] data;
        private UUID channelId;
        private String category;
        private Position position;
        private float distance;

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

        public Builder position(Position position) {
            this.position = position;
            return this;
        }

        public Builder distance(float distance) {
            this.distance = distance;
            return this;
        }

        public LocationalSoundPacket build() {
            return new LocationalSoundPacket(channelId, category, position, distance, data);
        }
    }
}

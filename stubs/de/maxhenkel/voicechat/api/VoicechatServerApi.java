// Stand-in for Simple Voice Chat API: only the members this mod calls.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.packets.LocationalSoundPacket;
import de.maxhenkel.voicechat.api.packets.StaticSoundPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The voice server: keeps the volume categories plugins register, the players' voice connections
 * (none unless connected) and the sound packets sent to them.
 */
public class VoicechatServerApi {
    private final List<VolumeCategory> categories = new ArrayList<>();
    private final Map<UUID, VoicechatConnection> connections = new HashMap<>();
    private final List<Sent> sent = new ArrayList<>();

    public void registerVolumeCategory(VolumeCategory category) {
        categories.removeIf(existing -> existing.id().equals(category.id()));
        categories.add(category);
    }

    public VolumeCategory.Builder volumeCategoryBuilder() {
        return new VolumeCategory.Builder();
    }

    public VoicechatConnection getConnectionOf(UUID player) {
        return connections.get(player);
    }

    public Position createPosition(double x, double y, double z) {
        return new Position(x, y, z);
    }

    public void sendStaticSoundPacketTo(VoicechatConnection receiver, StaticSoundPacket packet) {
        sent.add(new Sent(receiver, packet));
    }

    public void sendLocationalSoundPacketTo(VoicechatConnection receiver, LocationalSoundPacket packet) {
        sent.add(new Sent(receiver, packet));
    }

    private record Sent(VoicechatConnection receiver, Object packet) {}

    public record VolumeCategory(String id, String name, String description) {
        public static final class Builder {
            private String id = "", name = "", description = "";

            public Builder setId(String id) {
                this.id = id;
                return this;
            }

            public Builder setName(String name) {
                this.name = name;
                return this;
            }

            public Builder setDescription(String description) {
                this.description = description;
                return this;
            }

            public VolumeCategory build() {
                return new VolumeCategory(id, name, description);
            }
        }
    }
}

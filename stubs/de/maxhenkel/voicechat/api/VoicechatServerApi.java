// Stand-in for Simple Voice Chat API: only the members this mod calls.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.packets.LocationalSoundPacket;
import de.maxhenkel.voicechat.api.packets.StaticSoundPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/**
 * The voice server: keeps the volume categories plugins register; every online player is
 * connected; each sound packet sent to a player prints as one line, {@code voice to <name>: static|locational <category>}.
 */
public class VoicechatServerApi implements VoicechatApi {
    private final MinecraftServer server;
    private final List<VolumeCategory> categories = new ArrayList<>();

    public VoicechatServerApi(MinecraftServer server) {
        this.server = server;
    }

    public void registerVolumeCategory(VolumeCategory category) {
        categories.removeIf(existing -> existing.id().equals(category.id()));
        categories.add(category);
    }

    public VolumeCategory.Builder volumeCategoryBuilder() {
        return new VolumeCategory.Builder();
    }

    public VoicechatConnection getConnectionOf(UUID player) {
        net.minecraft.server.level.ServerPlayer online = server.m_6846_().m_11259_(player);
        return online == null ? null : new Connection(online);
    }

    public Position createPosition(double x, double y, double z) {
        return new Position(x, y, z);
    }

    public void sendStaticSoundPacketTo(VoicechatConnection receiver, StaticSoundPacket packet) {
        // Nothing reaches the receiver's client in this stub, unlike Simple Voice Chat, which
        // sends the packet's audio to that player.
        System.out.println("voice to " + ((Connection) receiver).player().m_6302_() + ": static " + packet.category());
    }

    public void sendLocationalSoundPacketTo(VoicechatConnection receiver, LocationalSoundPacket packet) {
        System.out.println("voice to " + ((Connection) receiver).player().m_6302_() + ": locational " + packet.category());
    }

    private record Connection(net.minecraft.server.level.ServerPlayer player) implements VoicechatConnection {
        @Override
        public ServerPlayer getPlayer() {
            return player::m_20148_;
        }
    }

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

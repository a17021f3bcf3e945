/*
 * Wraps the mod's network channel for client code: receivers get each packet together with a
 * Context holding the client instance, canSend checks that the server side has the channel, and
 * send passes a packet to the server.
 */
package dev.warfare.drone.client;

import dev.warfare.drone.DroneNetwork;

import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;

/** Small typed client-side wrapper around the mod's network channel. */
public final class DroneClientNetwork {
    public record Context(Minecraft client) {}

    private DroneClientNetwork() {
    }

    public static <T extends DroneNetwork.Packet> void registerGlobalReceiver(
            DroneNetwork.Type<T> type, BiConsumer<T, Context> handler) {
        // A new Context is built for every packet received.
        DroneNetwork.registerClientReceiver(type, packet -> handler.accept(packet, new Context(Minecraft.m_91087_())));
    }

    public static boolean canSend(DroneNetwork.Type<?> type) {
        ClientPacketListener listener = Minecraft.m_91087_().m_91403_();
        // Returns false whenever there is no connection listener.
        return listener != null && DroneNetwork.CHANNEL.isRemotePresent(listener.m_104910_());
    }

    public static void send(DroneNetwork.Packet packet) {
        DroneNetwork.CHANNEL.sendToServer(packet);
    }
}

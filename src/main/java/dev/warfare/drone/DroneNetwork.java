/*
 * Wraps a single Forge SimpleChannel. During setup, codecs and receivers are collected into static
 * maps, and then finishRegistration turns each codec into a channel message whose id comes from
 * insertion order. Each type's direction is fixed at that moment by whether it has a server
 * receiver, so every server receiver must be registered first. Client receivers are looked up when
 * a packet arrives, so they can be added later.
 */
package dev.warfare.drone;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** Small Forge packet registry with separate server and client receivers. */
public final class DroneNetwork {
	private static final String PROTOCOL = "dronecraft-forge-1";
	public record Type<T extends Packet>(ResourceLocation id, Class<T> packetClass) {
	}
	public interface Packet { Type<? extends Packet> type(); }
	public record Context(ServerPlayer player) {}
	/**
	 * Both accept checks compare with PROTOCOL, so a peer reporting a different string is refused.
	 */
	public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
			DroneCraft.id("network"), () -> PROTOCOL,
			PROTOCOL::equals, PROTOCOL::equals);

	/**
	 * Insertion order determines the ids, so client and server get matching ids only if they
	 * register the same types in the same order.
	 */
	private static final Map<Type<?>, StreamCodec<FriendlyByteBuf, ?>> CODECS = new LinkedHashMap<>();
	private static final Map<Type<?>, BiConsumer<?, Context>> SERVER = new HashMap<>();
	private static final Map<Type<?>, Consumer<?>> CLIENT = new HashMap<>();

	private DroneNetwork() {
	}

	public static <T extends Packet> void register(Type<T> type, StreamCodec<FriendlyByteBuf, T> codec) {
		CODECS.put(type, codec);
	}

	public static <T extends Packet> void registerGlobalReceiver(Type<T> type, BiConsumer<T, Context> receiver) {
		SERVER.put(type, receiver);
	}

	public static <T extends Packet> void registerClientReceiver(Type<T> type, Consumer<T> receiver) {
		CLIENT.put(type, receiver);
	}

	public static void finishRegistration() {
		int id = 0;
		for (var entry : CODECS.entrySet()) registerMessage(entry.getKey(), entry.getValue(), id++);
	}

	/** Packets with a server receiver travel to the server, all others to the client. */
	@SuppressWarnings("unchecked")
	private static <T extends Packet> void registerMessage(Type<T> type, StreamCodec<FriendlyByteBuf, ?> raw, int id) {
		var codec = (StreamCodec<FriendlyByteBuf, T>) raw;
		boolean server = SERVER.containsKey(type);
		var direction = server ? NetworkDirection.PLAY_TO_SERVER : NetworkDirection.PLAY_TO_CLIENT;
		CHANNEL.messageBuilder(type.packetClass(), id, direction)
				.encoder((packet, buffer) -> codec.encode(buffer, packet))
				.decoder(codec::decode)
				.consumerNetworkThread((packet, contextSupplier) -> {
					NetworkEvent.Context context = contextSupplier.get();
					// Handling moves onto the main thread. Server-bound packets with no sender and
					// client-bound packets with no receiver are dropped without error.
					context.enqueueWork(() -> {
						if (server) {
							var player = context.getSender();
							if (player != null) ((BiConsumer<T, Context>) SERVER.get(type)).accept(packet, new Context(player));
						} else {
							var receiver = (Consumer<T>) CLIENT.get(type);
							if (receiver != null) receiver.accept(packet);
						}
					});
					// Marked handled at once, while the queued work runs later.
					context.setPacketHandled(true);
				})
				.add();
	}

	public static boolean canSend(ServerPlayer player, Type<?> type) {
		// Tests whether this channel is present on the player's remote connection.
		return CHANNEL.isRemotePresent(player.f_8906_.f_9742_);
	}

	public static void send(ServerPlayer player, Packet packet) {
		CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
	}
}

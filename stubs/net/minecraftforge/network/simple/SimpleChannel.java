// Stand-in for Forge 47: messages go through their encoder and decoder (proving the codec) and
// reach the receiving side's handler in this process at that side's next tick.
package net.minecraftforge.network.simple;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    /**
     * Which players have a client attached in this process. A message to such a player runs the
     * message's client handler; to any other player it is printed as {@code to <name>: <message>}.
     */
    public static volatile Predicate<ServerPlayer> clientAttached = player -> false;
    /** The player whose client sends {@link #sendToServer} messages (their sender); the start sets it. */
    public static volatile ServerPlayer clientPlayer;

    private static final List<SimpleChannel> CHANNELS = new CopyOnWriteArrayList<>();
    /** Messages on their way to the server and to the client, handled when that side next ticks. */
    private static final Queue<Runnable> TO_SERVER = new ConcurrentLinkedQueue<>(), TO_CLIENT = new ConcurrentLinkedQueue<>();

    private record Message<M>(Class<M> type, int id, NetworkDirection direction, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler, boolean mainThread) {
    }

    private final ResourceLocation name;
    private final Map<Class<?>, Message<?>> messages = new LinkedHashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
        CHANNELS.add(this);
    }

    /** Every channel created so far, for the start to find a message type by name. */
    public static List<SimpleChannel> channels() {
        return List.copyOf(CHANNELS);
    }

    public synchronized Set<Class<?>> messageTypes() {
        return Set.copyOf(messages.keySet());
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, id, direction);
    }

    private synchronized void add(Message<?> message) {
        for (Message<?> other : messages.values())
            if (other.id() == message.id()) throw new IllegalArgumentException("Duplicate message id " + message.id() + " on channel " + name);
        if (messages.putIfAbsent(message.type(), message) != null)
            throw new IllegalArgumentException("Duplicate message " + message.type().getName() + " on channel " + name);
    }

    @SuppressWarnings("unchecked")
    private synchronized <M> Message<M> message(M value) {
        for (Class<?> type = value.getClass(); type != null; type = type.getSuperclass()) {
            Message<?> message = messages.get(type);
            if (message != null) return (Message<M>) message;
        }
        throw new IllegalArgumentException("Unregistered message " + value.getClass().getName() + " on channel " + name);
    }

    /** Encodes into a fresh buffer and decodes again, as the wire would. */
    private static <M> M roundTrip(Message<M> message, M value) {
        if (message.encoder() == null || message.decoder() == null) return value;
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        message.encoder().accept(value, buffer);
        return message.decoder().apply(buffer);
    }

    private static <M> void handle(Message<M> message, M value, NetworkDirection direction, ServerPlayer sender) {
        if (message.handler() == null) return;
        NetworkEvent.Context context = new NetworkEvent.Context(direction, sender);
        message.handler().accept(value, () -> context);
        if (message.mainThread()) context.setPacketHandled(true);
    }

    /** Handles the messages that reached that side before its tick; the start calls it as each side's tick begins. */
    public static void receive(Dist side) {
        Queue<Runnable> queue = side == Dist.CLIENT ? TO_CLIENT : TO_SERVER;
        for (int count = queue.size(); count > 0; count--) queue.remove().run();
    }

    public <M> void send(PacketDistributor.PacketTarget target, M value) {
        Message<M> message = message(value);
        for (ServerPlayer player : target.players()) {
            M received = roundTrip(message, value);
            if (!clientAttached.test(player)) System.out.println("to " + player.m_36316_().getName() + ": " + String.valueOf(received).replace("\n", "\\n"));
            else TO_CLIENT.add(() -> {
                // Every client handler runs through the client's executor here, even one added
                // with consumerNetworkThread, which Forge calls on the network thread.
                if (clientAttached.test(player)) Minecraft.m_91087_().execute(() -> handle(message, received, NetworkDirection.PLAY_TO_CLIENT, null));
            });
        }
    }

    public <M> void sendToServer(M value) {
        Message<M> message = message(value);
        if (message.direction() == NetworkDirection.PLAY_TO_CLIENT)
            throw new IllegalArgumentException(value.getClass().getSimpleName() + " only travels to the client");
        M received = roundTrip(message, value);
        ServerPlayer sender = clientPlayer;
        TO_SERVER.add(() -> {
            try {
                handle(message, received, NetworkDirection.PLAY_TO_SERVER, sender);
            } catch (RuntimeException e) {
                System.err.println("Error handling " + value.getClass().getSimpleName() + " from " + (sender == null ? "no player" : sender.m_36316_().getName()) + ":");
                e.printStackTrace();
            }
        });
    }

    /** True when the other end has this channel: both sides run the same code here. */
    public boolean isRemotePresent(Object connection) {
        // Forge checks whether the connection announced this channel during login.
        return connection != null;
    }

    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int id;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> handler;
        private boolean mainThread;

        MessageBuilder(SimpleChannel channel, Class<M> type, int id, NetworkDirection direction) {
            this.channel = channel;
            this.type = type;
            this.id = id;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        /** The handler runs on the main thread; the packet is then marked handled. */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            this.handler = handler;
            this.mainThread = true;
            return this;
        }

        public MessageBuilder<M> consumerNetworkThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            this.handler = handler;
            this.mainThread = false;
            return this;
        }

        public void add() {
            channel.add(new Message<>(type, id, direction, encoder, decoder, handler, mainThread));
        }
    }
}

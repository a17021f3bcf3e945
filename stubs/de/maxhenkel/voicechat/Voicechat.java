// Stand-in for Simple Voice Chat: the mod's entry; loads the voice chat plugins and hands them the voice server's events.
package de.maxhenkel.voicechat;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/**
 * When the server has started, the voice server starts: every {@code @ForgeVoicechatPlugin} class is created,
 * initialized and registers its events, then the server-started event goes out. {@link #microphone} is a player's
 * microphone packet arriving, handed to the plugins' listeners.
 */
@Mod("voicechat")
public final class Voicechat {
    private static final Map<Class<?>, List<Consumer<Object>>> LISTENERS = new HashMap<>();
    private static VoicechatServerApi api;

    public Voicechat() {
        MinecraftForge.EVENT_BUS.addListener((ServerStartedEvent event) -> start(new VoicechatServerApi(event.getServer())));
    }

    private static void start(VoicechatServerApi server) {
        api = server;
        LISTENERS.clear();
        EventRegistration registration = new EventRegistration() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> void registerEvent(Class<T> type, Consumer<T> listener) {
                LISTENERS.computeIfAbsent(type, key -> new ArrayList<>()).add((Consumer<Object>) listener);
            }
        };
        for (Class<?> type : ModList.get().annotated(ForgeVoicechatPlugin.class)) {
            try {
                VoicechatPlugin plugin = (VoicechatPlugin) type.getDeclaredConstructor().newInstance();
                plugin.initialize(server);
                plugin.registerEvents(registration);
                System.out.println("Loaded voice chat plugin " + plugin.getPluginId());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot load voice chat plugin " + type.getName(), e);
            }
        }
        post(VoicechatServerStartedEvent.class, (VoicechatServerStartedEvent) () -> server);
    }

    /** The microphone packet the player's client sends, whispering or not; the plugins may cancel its own delivery. */
    public static void microphone(ServerPlayer player, boolean whispering) {
        VoicechatConnection sender = api.getConnectionOf(player.m_20148_());
        MicrophonePacket packet = new MicrophonePacket(new byte[0], whispering);
        post(MicrophonePacketEvent.class, new MicrophonePacketEvent() {
            @Override public VoicechatConnection getSenderConnection() { return sender; }
            @Override public MicrophonePacket getPacket() { return packet; }
            @Override public VoicechatServerApi getVoicechat() { return api; }
            /** Simple Voice Chat's own delivery, which cancelling stops, is not modelled. */
            @Override public void cancel() {}
        });
    }

    private static <T> void post(Class<T> type, T event) {
        for (Consumer<Object> listener : LISTENERS.getOrDefault(type, List.of())) listener.accept(event);
    }
}

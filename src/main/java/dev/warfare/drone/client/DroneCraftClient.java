/*
 * Wires up the client side of the drone mod: registers renderer, model and event listeners, and
 * network receivers for views, target marks, race editor, lobby and race status. A View packet
 * stores an entity id as pending; each client tick looks that entity up, opening or switching the
 * flight screen once it exists and giving up after 100 ticks. Logging out clears race status, the
 * pending view, drone audio and the flight screen.
 */
package dev.warfare.drone.client;

import dev.warfare.drone.DroneCraft;
import dev.warfare.drone.DroneEntity;
import dev.warfare.drone.DronePackets;
import dev.warfare.drone.DroneVariant;
import dev.warfare.drone.RacePackets;

import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public final class DroneCraftClient {
    /**
     * Null when the latest status packet had an empty lobby; raceStatusReceived holds the
     * System.nanoTime() of the latest status packet.
     */
    public static RacePackets.Status raceStatus;
    public static long raceStatusReceived;
    /**
     * Entity id of the drone to view once it exists on the client; -1 means none.
     */
    private static int pending = -1;
    /** Ticks spent waiting for the pending drone to appear; gives up after 100 (about five seconds). */
    private static int waitTicks;

    /** Forgets any pending drone view. */
    public static void cancelPending() {
        pending = -1;
        waitTicks = 0;
    }

    /**
     * Registration listeners go on the mod bus, while tick, logout and name tag handling go on the
     * global Forge bus.
     */
    public static void register() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        modBus.addListener(DroneCraftClient::setup);
        modBus.addListener(DroneCraftClient::renderers);
        modBus.addListener(DroneCraftClient::models);
        IEventBus forgeBus = MinecraftForge.EVENT_BUS;
        forgeBus.addListener(DroneCraftClient::tick);
        forgeBus.addListener(DroneCraftClient::logout);
        // LOWEST priority makes this run after listeners at higher priorities.
        forgeBus.addListener(EventPriority.LOWEST, DroneCraftClient::nameTag);
    }

    private static void nameTag(RenderNameTagEvent event) {
        // Hide name tags while the flight screen is open.
        if (Minecraft.m_91087_().f_91080_ instanceof DroneScreen) event.setResult(Event.Result.DENY);
    }

    private static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(DroneCraft.DRONE, DroneRenderer::new);
    }

    private static void models(ModelEvent.RegisterAdditional event) {
        // Every kind and colour pair gets its own body model, plus the two gimbal models below.
        for (DroneVariant.Kind kind : DroneVariant.Kind.values()) {
            for (DroneVariant.Color color : DroneVariant.Color.values()) {
                event.register(DroneCraft.id("item/" + new DroneVariant(kind, color).bodyModel()));
            }
        }
        event.register(DroneCraft.id("item/camera_gimbal"));
        event.register(DroneCraft.id("item/thermal_gimbal"));
    }

    private static void setup(FMLClientSetupEvent event) {
        // enqueueWork defers receiver registration to the main thread.
        event.enqueueWork(DroneCraftClient::initialize);
    }

    private static void initialize() {
        DroneClientNetwork.registerGlobalReceiver(DronePackets.View.TYPE, (packet, context) -> {
            Minecraft client = context.client();
            // A negative id with the flight screen open closes it at once; with no screen open a
            // negative pending id is ignored by tick.
            pending = packet.entityId();
            waitTicks = 0;
            if (client.f_91080_ instanceof DroneScreen screen) {
                if (pending < 0) client.m_91152_(null); else screen.prepareSwitch();
            }
        });
        DroneClientNetwork.registerGlobalReceiver(DronePackets.TargetMarked.TYPE, (packet, context) -> {
            if (context.client().f_91080_ instanceof DroneScreen screen) screen.targetMarked(packet);
        });
        DroneClientNetwork.registerGlobalReceiver(DronePackets.TargetCleared.TYPE, (packet, context) -> {
            if (context.client().f_91080_ instanceof DroneScreen screen) screen.targetCleared(packet);
        });
        DroneClientNetwork.registerGlobalReceiver(RacePackets.Editor.TYPE,
                (packet, context) -> context.client().m_91152_(new CourseEditorScreen(packet)));
        DroneClientNetwork.registerGlobalReceiver(RacePackets.Menu.TYPE,
                (packet, context) -> context.client().m_91152_(new RaceLobbyScreen(packet)));
        DroneClientNetwork.registerGlobalReceiver(RacePackets.Status.TYPE, (packet, context) -> {
            // An empty lobby clears the status, so null means no race to show.
            raceStatus = packet.lobby().isEmpty() ? null : packet;
            raceStatusReceived = System.nanoTime();
        });
    }

    private static void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase runs, so this work happens once per client tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft client = Minecraft.m_91087_();
        // Audio updates every tick, before the pending-view check can return early.
        DroneAudio.tick(client);
        if (pending < 0 || client.f_91073_ == null || client.f_91074_ == null) return;
        // The pending id is cleared once found, so the screen is opened or switched only once per
        // View packet.
        if (client.f_91073_.m_6815_(pending) instanceof DroneEntity drone) {
            pending = -1;
            if (client.f_91080_ instanceof DroneScreen screen) screen.switchDrone(drone);
            else client.m_91152_(new DroneScreen(drone));
        } else if (++waitTicks > 100) {
            pending = -1;
            if (client.f_91080_ instanceof DroneScreen screen) screen.closeAutomatically();
            else DroneScreen.sendStop();
        }
    }

    private static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        Minecraft client = Minecraft.m_91087_();
        // Also reset so a later connection starts with no race status or pending view.
        raceStatus = null;
        pending = -1;
        DroneAudio.clear(client);
        // Close the flight screen and put the camera back on the player.
        if (client.f_91080_ instanceof DroneScreen) client.m_91152_(null);
        if (client.f_91074_ != null) client.m_91118_(client.f_91074_);
    }
}

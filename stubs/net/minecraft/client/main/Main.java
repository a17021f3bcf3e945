// Stand-in for Minecraft 1.20.1's client start: the client half of single-player, run by the server start (net.minecraft.server.Main DIR client).
package net.minecraft.client.main;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import dev.isxander.controlify.Controlify;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.simple.SimpleChannel;
import org.lwjgl.glfw.GLFW;

/**
 * The one client of the process, without a window: {@link #prepare()} before the mods are constructed, {@link #setup}
 * after common setup (client mod-bus events, title screen), {@link #attach} once the server runs, then
 * {@link #tick} each tick and {@link #handle} for the input lines {@code @<name> client|key|keydown|keyup|click|type|look|pad}.
 */
public final class Main {
    /**
     * Minecraft's own client Main only parses launch arguments and runs the windowed game loop;
     * every method of this class belongs to this windowless single-process client instead.
     */
    private static final Map<ResourceLocation, IGuiOverlay> OVERLAYS = new LinkedHashMap<>();
    private static MinecraftServer server;
    private static Function<String, ServerPlayer> login;
    /** The server player the client plays, once joined. */
    private static ServerPlayer player;
    private static String user = "Player";

    private Main() {}

    /** Before the mods are constructed: the client side, and LWJGL without its argument checks (there is no window). */
    public static void prepare() {
        FMLEnvironment.dist = Dist.CLIENT;
        System.setProperty("org.lwjgl.util.NoChecks", "true");
    }

    /** After common setup: the client mod-bus events of the mod, then the title screen opens. */
    public static void setup(IEventBus modBus, String modId) {
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.execute(() -> modBus.post(new FMLClientSetupEvent()));
        minecraft.execute(() -> modBus.post(new RegisterKeyMappingsEvent()));
        RegisterGuiOverlaysEvent overlays = new RegisterGuiOverlaysEvent(modId);
        minecraft.execute(() -> modBus.post(overlays));
        OVERLAYS.putAll(overlays.overlays());
        minecraft.execute(() -> modBus.post(new EntityRenderersEvent.RegisterLayerDefinitions()));
        minecraft.execute(() -> modBus.post(new EntityRenderersEvent.RegisterRenderers()));
        minecraft.execute(() -> modBus.post(new ModelEvent.RegisterAdditional()));
        minecraft.execute(Controlify::start);
        minecraft.execute(() -> minecraft.m_91152_(null));
    }

    /** The running server and how a name logs in on it. */
    public static void attach(MinecraftServer running, Function<String, ServerPlayer> logIn) {
        server = running;
        login = logIn;
    }

    /** One tick: the messages that reached the client, client tick start, controller, screen tick, server tick, the level's copies, render tick (the camera set up first), client tick end. */
    public static void tick(Runnable serverTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        SimpleChannel.receive(Dist.CLIENT);
        minecraft.execute(() -> MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START)));
        minecraft.execute(Controlify::tick);
        Screen screen = minecraft.f_91080_;
        if (screen != null) minecraft.execute(screen::m_86600_);
        serverTick.run();
        minecraft.execute(Main::mirror);
        if (minecraft.m_91288_() != null) minecraft.execute(() -> minecraft.f_91063_.m_109153_().setup(minecraft.m_91288_()));
        minecraft.execute(() -> MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START, 0.0F)));
        minecraft.execute(() -> MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END, 0.0F)));
        minecraft.execute(() -> MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END)));
        minecraft.execute(minecraft.m_91106_()::tick);
    }

    /** Runs a client line of player {@code name}; false when the line is not one. */
    public static boolean handle(String name, String line) {
        int space = line.indexOf(' ');
        String word = space < 0 ? line : line.substring(0, space);
        String rest = space < 0 ? "" : line.substring(space + 1).strip();
        if (!List.of("client", "key", "keydown", "keyup", "click", "type", "look", "pad").contains(word)) return false;
        Minecraft minecraft = Minecraft.m_91087_();
        // Before a client has joined, whoever uses the title screen is the user its Join joins as.
        if (word.equals("client") || player == null) user = name;
        if (word.equals("client")) {
            minecraft.execute(Main::join);
        } else if (player != null && !player.m_36316_().getName().equalsIgnoreCase(name)) {
            print(name + " has no client here; @" + name + " client joins as " + name);
        } else if (word.equals("look")) {
            minecraft.execute(Main::look);
        } else if (word.startsWith("key")) {
            minecraft.execute(() -> key(word, rest));
        } else if (word.equals("pad")) {
            String[] input = rest.split("\\s+");
            minecraft.execute(() -> {
                try {
                    Controlify.pad(input[0], input.length > 1 ? Float.parseFloat(input[1]) : 1.0F);
                } catch (IllegalArgumentException e) {
                    print(e.getMessage());
                }
            });
        } else {
            int equals = rest.indexOf('=');
            String label = word.equals("type") && equals >= 0 ? rest.substring(0, equals) : rest;
            minecraft.execute(() -> click(label, word.equals("type") ? rest.substring(equals + 1) : null));
        }
        return true;
    }

    /** The client joins the server as its user (a login): a client level and local player, the player's packets run here. */
    public static void join() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ != null) MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(minecraft.f_91074_));
        String name = user;
        ServerPlayer online = server.m_6846_().m_11255_(name);
        if (online != null) server.m_6846_().m_11286_(online);
        player = null;
        // The client level wraps the server's level object itself, where Minecraft builds it from
        // the login packet.
        minecraft.f_91073_ = new ClientLevel(server.m_129783_());
        LocalPlayer local = new LocalPlayer(minecraft.f_91073_, new GameProfile(net.minecraft.server.Main.uuid(name), name),
                new ClientPacketListener(new Connection(), () -> player));
        minecraft.f_91074_ = local;
        minecraft.f_91072_ = new MultiPlayerGameMode(local.f_108617_);
        minecraft.m_91152_(null);
        SimpleChannel.clientAttached = joining -> joining.m_20148_().equals(local.m_20148_());
        player = login.apply(name);
        local.setId(player.m_19879_());
        SimpleChannel.clientPlayer = player;
        mirror();
    }

    /** The local player follows the server player: position, dimension, health (death opens the death screen), operator level, inventory. */
    private static void mirror() {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer local = minecraft.f_91074_;
        if (player == null || local == null) return;
        if (!(minecraft.f_91073_ != null && minecraft.f_91073_.server() == player.m_9236_())) {
            minecraft.f_91073_ = new ClientLevel(player.m_9236_());
            local.m_284535_(minecraft.f_91073_);
        }
        local.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), player.m_146909_());
        boolean alive = local.m_6084_();
        local.m_21153_(player.m_21223_());
        local.setPermissionLevel(server.m_6846_().permissionLevel(player.m_20148_()));
        Inventory from = player.m_150109_(), to = local.m_150109_();
        // The inventory is copied slot by slot each tick instead of synced by packets; each stack
        // is copied, so the client's stacks are not the server's.
        for (int slot = 0; slot < from.m_6643_(); slot++) to.m_6836_(slot, from.m_8020_(slot).m_41777_());
        to.f_35977_ = from.f_35977_;
        // The death screen opens only when the local player goes from alive to dead, so a player
        // who stays dead does not reopen it each tick.
        if (alive && local.m_21224_()) minecraft.m_91152_(new DeathScreen(null, false));
        minecraft.f_91073_.follow(local);
        minecraft.f_91073_.tick();
    }

    /** The respawn request the local player sends. */
    public static void respawn() {
        if (player != null) server.m_6846_().m_11236_(player, false);
    }

    /**
     * One press of a key (down, then up), or a held key going down or up: a mapping by name, bound or not, or a key by
     * its GLFW name ({@code w}, {@code space}, {@code left_control}, {@code up}, {@code f5}, {@code escape}). The key is
     * held for polling while down and goes to the open screen's key pressed and released; with no screen open, the
     * mapping (or each mapping bound to the key) is clicked.
     */
    private static void key(String action, String name) {
        Minecraft minecraft = Minecraft.m_91087_();
        Screen screen = minecraft.f_91080_;
        KeyMapping named = KeyMapping.all().get(name);
        int code = named != null ? named.getKey().m_84873_() : glfwKey(name);
        if (named == null && code < 0) {
            print("no key mapping or key " + name + "; mappings: " + String.join(", ", KeyMapping.all().keySet())
                    + "; keys by GLFW name, e.g. w, space, left_control, up, f5, escape, enter");
            return;
        }
        Controlify.keyboard();
        boolean down = !action.equals("keyup"), up = !action.equals("keydown");
        // Key press comes before the screen's key pressed and release after its key released, so
        // polling sees the key held inside both.
        if (code >= 0 && down) InputConstants.press(code, true);
        if (screen != null && code >= 0 && down) screen.m_7933_(code, 0, 0);
        if (screen != null && code >= 0 && up) screen.m_7920_(code, 0, 0);
        if (code >= 0 && up) InputConstants.press(code, false);
        for (KeyMapping mapping : named != null ? List.of(named) : KeyMapping.all().values()) {
            if (named == null && mapping.getKey().m_84873_() != code) continue;
            if (down && screen == null) mapping.click();
            if (!action.equals("key")) mapping.m_7249_(down);
        }
    }

    /** The GLFW key code of a key name ({@code left_control} is GLFW_KEY_LEFT_CONTROL), or -1. */
    private static int glfwKey(String name) {
        try {
            return name.matches("[a-z0-9_]+") ? GLFW.class.getField("GLFW_KEY_" + name.toUpperCase(Locale.ROOT)).getInt(null) : -1;
        } catch (ReflectiveOperationException e) {
            return -1;
        }
    }

    /** Presses the open screen's widget with that label where it is drawn; with text, fills that text field. */
    private static void click(String label, String text) {
        Minecraft minecraft = Minecraft.m_91087_();
        Screen screen = minecraft.f_91080_;
        if (screen == null) {
            print("no screen open");
            return;
        }
        screen.m_88315_(new GuiGraphics(), -1, -1, 0.0F);
        for (GuiEventListener child : List.copyOf(screen.m_6702_())) {
            if (!(child instanceof AbstractWidget widget) || !widget.f_93624_ || !widget.m_6035_().getString().equals(label)) continue;
            if (text != null && !(widget instanceof EditBox)) continue;
            var centre = widget.centre();
            boolean pressed = screen.m_6375_(centre.x, centre.y, 0);
            screen.m_6348_(centre.x, centre.y, 0);
            if (!pressed) print("click " + label + " refused by " + screen.getClass().getSimpleName());
            else if (text != null) ((EditBox) widget).m_94144_(text);
            return;
        }
        print("no " + (text != null ? "text field " : "widget ") + label + " on " + screen.getClass().getSimpleName() + " " + screen.labels());
    }

    /** Draws one frame of the open screen, or the HUD, and prints the text drawn. */
    private static void look() {
        Minecraft minecraft = Minecraft.m_91087_();
        GuiGraphics graphics = new GuiGraphics();
        int width = minecraft.m_91268_().m_85445_(), height = minecraft.m_91268_().m_85446_();
        if (minecraft.f_91080_ != null) {
            minecraft.f_91080_.m_88315_(graphics, -1, -1, 0.0F);
            print("look " + minecraft.f_91080_.getClass().getSimpleName() + ": " + String.join(" | ", graphics.text()));
            return;
        }
        if (!MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Pre(graphics))) {
            for (Map.Entry<ResourceLocation, IGuiOverlay> overlay : OVERLAYS.entrySet()) {
                NamedGuiOverlay named = new NamedGuiOverlay(overlay.getKey(), overlay.getValue());
                if (!MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Pre(named)))
                    overlay.getValue().render(new ForgeGui(), graphics, 0.0F, width, height);
            }
            MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics));
        }
        print("look HUD: " + String.join(" | ", graphics.text()));
    }

    /** Prints a line of the client: {@code client <name>: <text>}. */
    public static void print(String text) {
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        System.out.println("client" + (local == null ? "" : " " + local.m_36316_().getName()) + ": " + text);
    }
}

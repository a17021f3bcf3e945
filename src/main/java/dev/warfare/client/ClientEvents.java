/*
 * Registers the client's key bindings, soldier renderer, HUD overlays and config screen, and
 * through the nested Ticks class reacts to input, render, HUD, fog and tick events. Much of the
 * behaviour turns on EquipmentControls.deployed() and ClientState: while deployed, parts of the
 * vanilla HUD are hidden, terrain fog is pushed out and recoloured, and attack presses on ammo
 * piles become block-break packets. At the end of each client tick, queued key presses are drained
 * into network actions, menus or HUD toggles. On logout the reset or clear method of each client
 * module is called.
 */
package dev.warfare.client;

import com.atsuishio.superbwarfare.item.gun.GunItem;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.shaders.FogShape;
import com.tacz.guns.api.item.IGun;

import dev.warfare.ClassEquipment;
import dev.warfare.LiveWorldCycle;
import dev.warfare.Network;
import dev.warfare.SoldierEntity;
import dev.warfare.drone.client.DroneScreen;

import ichttt.mods.firstaid.api.CapabilityExtendedHealthSystem;

import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.lwjgl.glfw.GLFW;

/**
 * Mod-bus subscriber for the client dist only, so these methods run once during loading; Ticks has
 * no bus argument and so listens on the game bus.
 */
@Mod.EventBusSubscriber(modid = "warfare", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ClientEvents {
    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // enqueueWork defers VersionCheck.start until after the parallel setup phase, onto the
        // main thread.
        event.enqueueWork(VersionCheck::start);
        // Gives the mod list a config button that opens DisplaySettingsScreen, returning to the
        // calling screen as its parent.
        ModLoadingContext.get().registerExtensionPoint(
                ConfigScreenHandler.ConfigScreenFactory.class,
                () -> new ConfigScreenHandler.ConfigScreenFactory(
                        (minecraft, parent) -> new DisplaySettingsScreen(parent)
                )
        );
    }

    /**
     * GLFW_KEY_UNKNOWN leaves this binding unassigned until the player picks a key.
     */
    public static final KeyMapping EJECT_BOTS = key("eject_bots", GLFW.GLFW_KEY_UNKNOWN);
    /**
     * NEXT, HUD and MENU use the three-argument constructor, so unlike the mappings built by key()
     * they do not get the IN_GAME conflict context.
     */
    public static final KeyMapping NEXT = new KeyMapping(
            "key.warfare.objective",
            GLFW.GLFW_KEY_N,
            "key.categories.warfare"
    );
    public static final KeyMapping HUD = new KeyMapping(
            "key.warfare.hud",
            GLFW.GLFW_KEY_J,
            "key.categories.warfare"
    );
    public static final KeyMapping MENU = new KeyMapping(
            "key.warfare.menu",
            GLFW.GLFW_KEY_M,
            "key.categories.warfare"
    );
    public static final KeyMapping EQUIPMENT = key("equipment", GLFW.GLFW_KEY_U);
    public static final KeyMapping BANDAGE = key("bandage", GLFW.GLFW_KEY_B);
    public static final KeyMapping PLASTER = key("plaster", GLFW.GLFW_KEY_COMMA);
    public static final KeyMapping MORPHINE = key("morphine", GLFW.GLFW_KEY_K);
    public static final KeyMapping SWAP = key("swap", GLFW.GLFW_KEY_X);
    public static final KeyMapping USE = key("use", GLFW.GLFW_KEY_Y);

    /**
     * Builds the translation key from the name, so "bandage" becomes "key.warfare.bandage", in the
     * warfare category and limited to the IN_GAME conflict context.
     */
    private static KeyMapping key(String name, int key) {
        return new KeyMapping(
                "key.warfare." + name,
                KeyConflictContext.IN_GAME,
                InputConstants.Type.KEYSYM.m_84895_(key),
                "key.categories.warfare"
        );
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(SoldierEntity.TYPE.get(), SoldierRenderer::new);
    }

    @SubscribeEvent
    public static void register(RegisterKeyMappingsEvent event) {
        // A mapping left out of this array is never registered with the game, so its presses are
        // never queued for the tick handler.
        for (KeyMapping binding : new KeyMapping[]{
                EJECT_BOTS, MENU, NEXT, HUD, EQUIPMENT, BANDAGE, PLASTER, MORPHINE, SWAP, USE
        }) {
            event.register(binding);
        }
    }

    @SubscribeEvent
    public static void overlays(RegisterGuiOverlaysEvent event) {
        // Both overlays are drawn above every vanilla overlay; the lambdas ignore gui, tick and
        // size and draw from their own module state.
        event.registerAboveAll("objectives", (gui, graphics, tick, width, height) -> Hud.render(graphics));
        event.registerAboveAll("scoreboard", (gui, graphics, tick, width, height) -> TabScoreboard.render(graphics));
    }

    @Mod.EventBusSubscriber(modid = "warfare", value = Dist.CLIENT)
    public static final class Ticks {
        /**
         * HIGHEST priority runs this before lower-priority listeners, so cancelling here stops the
         * vanilla attack. Every guard must pass: an attack press, f_91080_ null, deployed, all
         * client objects present, ADVENTURE game mode, and the hit result a block that
         * ClassEquipment.isPile accepts.
         */
        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public static void breakAmmoPile(InputEvent.InteractionKeyMappingTriggered event) {
            var minecraft = Minecraft.m_91087_();
            if (!event.isAttack()
                    || minecraft.f_91080_ != null
                    || !EquipmentControls.deployed()
                    || minecraft.f_91074_ == null
                    || minecraft.f_91073_ == null
                    || minecraft.m_91403_() == null
                    || minecraft.f_91072_ == null
                    || minecraft.f_91072_.m_105295_() != GameType.ADVENTURE
                    || !(minecraft.f_91077_ instanceof BlockHitResult result)
                    || !ClassEquipment.isPile(minecraft.f_91073_.m_8055_(result.m_82425_()))) {
                return;
            }
            var weapon = minecraft.f_91074_.m_21205_().m_41720_();
            // Holding a gun from either gun library keeps the normal attack path, so firing at a
            // pile is not turned into breaking it.
            if (weapon instanceof IGun || weapon instanceof GunItem) {
                return;
            }
            // After cancelling, a START_DESTROY_BLOCK packet for the targeted position and face is
            // sent directly, since adventure mode otherwise blocks breaking, and m_6674_ is called
            // for the main hand.
            event.setCanceled(true);
            minecraft.m_91403_().m_104955_(new ServerboundPlayerActionPacket(
                    ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK,
                    result.m_82425_(),
                    result.m_82434_()
            ));
            minecraft.f_91074_.m_6674_(InteractionHand.MAIN_HAND);
        }

        @SubscribeEvent
        public static void vehiclePlayers(RenderPlayerEvent.Pre event) {
            // Players that CharacterVisibility reports as vehicle passengers are not rendered.
            if (CharacterVisibility.vehiclePassenger(event.getEntity())) {
                event.setCanceled(true);
            }
        }

        @SubscribeEvent
        public static void vehicleSoldiers(RenderLivingEvent.Pre<?, ?> event) {
            // Same check for every living entity, which covers soldiers that the player-only event
            // above does not reach.
            if (CharacterVisibility.vehiclePassenger(event.getEntity())) {
                event.setCanceled(true);
            }
        }

        @SubscribeEvent
        public static void tick(TickEvent.ClientTickEvent event) {
            // ClientTickEvent fires in both START and END phases; these module ticks run only at
            // END, so once per tick.
            if (event.phase == TickEvent.Phase.END) {
                VersionCheck.tick();
                BattleSounds.tick();
                RespawnMap.clientTick();
                MapVoteScreen.clientTick();
            }
            var minecraft = Minecraft.m_91087_();
            // Called in both phases with a flag saying which one, so EquipmentControls can act at
            // the start and the end of a tick.
            EquipmentControls.tick(event.phase == TickEvent.Phase.START);
            // Key draining needs a player and happens only at END, so each press is handled once.
            if (event.phase != TickEvent.Phase.END || minecraft.f_91074_ == null) {
                return;
            }
            // Each m_90859_ call consumes one queued press, and the loop drains them all; presses
            // made while f_91080_ was non-null are therefore dropped rather than replayed later,
            // and two presses in one tick send two actions.
            while (EJECT_BOTS.m_90859_()) {
                if (minecraft.f_91080_ == null) {
                    Network.action(6);
                }
            }
            while (MENU.m_90859_()) {
                if (minecraft.f_91080_ == null) {
                    Network.action(4);
                }
            }
            while (EQUIPMENT.m_90859_()) {
                // The equipment menu opens only while deployed; otherwise the press is consumed
                // and ignored.
                if (minecraft.f_91080_ == null && EquipmentControls.deployed()) {
                    minecraft.m_91152_(new EquipmentMenu());
                }
            }
            while (BANDAGE.m_90859_()) {
                if (minecraft.f_91080_ == null) {
                    EquipmentControls.medical("bandage");
                }
            }
            while (PLASTER.m_90859_()) {
                if (minecraft.f_91080_ == null) {
                    EquipmentControls.medical("plaster");
                }
            }
            while (MORPHINE.m_90859_()) {
                if (minecraft.f_91080_ == null) {
                    EquipmentControls.medical("morphine");
                }
            }
            while (SWAP.m_90859_()) {
                if (minecraft.f_91080_ == null) {
                    EquipmentControls.swap();
                }
            }
            while (USE.m_90859_()) {
                if (minecraft.f_91080_ == null) {
                    EquipmentControls.useHeld();
                }
            }
            while (NEXT.m_90859_()) {
                if (minecraft.f_91080_ == null) {
                    Hud.cycle();
                }
            }
            while (HUD.m_90859_()) {
                if (minecraft.f_91080_ == null) {
                    // Flips the flag that firstAidOverlay also reads to hide the First Aid HUD.
                    Hud.enabled = !Hud.enabled;
                }
            }
        }

        /**
         * LOWEST priority appends after other handlers have set the content. For example, level 7
         * adds " [Lv 7]" in colour 0xd7ae66; a level of 0 or less adds nothing.
         */
        @SubscribeEvent(priority = EventPriority.LOWEST)
        public static void names(RenderNameTagEvent event) {
            if (event.getEntity() instanceof Player player) {
                int level = TabScoreboard.playerLevel(player.m_20148_());
                if (level > 0) {
                    event.setContent(event.getContent().m_6881_().m_7220_(
                            Component.m_237113_(" [Lv " + level + ']').m_130938_(
                                    style -> style.m_178520_(0xd7ae66)
                            )
                    ));
                }
            } else if (ClientState.friendlyIds.contains(event.getEntity().m_20148_())
                    || ClientState.enemyIds.contains(event.getEntity().m_20148_())) {
                // Non-player entities in either combatant set get DENY, which removes their
                // vanilla name tag.
                event.setResult(Event.Result.DENY);
            }
        }

        @SubscribeEvent
        public static void scoreboardScroll(InputEvent.MouseScrollingEvent event) {
            // While the custom scoreboard is visible, the wheel scrolls it, and cancelling stops
            // the game from also using the scroll.
            if (TabScoreboard.visible()) {
                TabScoreboard.scroll(event.getScrollDelta());
                event.setCanceled(true);
            }
        }

        @SubscribeEvent
        public static void matchOverlays(RenderGuiOverlayEvent.Pre event) {
            // The vanilla player list is suppressed whenever the custom scoreboard is visible.
            if (event.getOverlay().id().equals(VanillaGuiOverlay.PLAYER_LIST.id()) && TabScoreboard.visible()) {
                event.setCanceled(true);
                return;
            }
            // With a DroneScreen open, every overlay except warfare:objectives is cancelled,
            // vanilla ones included.
            if (Minecraft.m_91087_().f_91080_ instanceof DroneScreen) {
                var id = event.getOverlay().id();
                if (!id.m_135827_().equals("warfare") || !id.m_135815_().equals("objectives")) {
                    event.setCanceled(true);
                }
                return;
            }
            // The remaining hiding rules apply only while deployed.
            if (!EquipmentControls.deployed()) {
                return;
            }
            var player = Minecraft.m_91087_().f_91074_;
            // LobbyHudPolicy.vanilla decides from whether the player is in the LOBBY dimension and
            // from m_7500_; when it returns true, the vanilla HUD is kept.
            if (player != null && LobbyHudPolicy.vanilla(
                    player.m_9236_().m_46472_().equals(LiveWorldCycle.LOBBY),
                    player.m_7500_()
            )) {
                return;
            }
            var id = event.getOverlay().id().toString();
            // Otherwise these six vanilla survival overlays are hidden; all other overlays still
            // draw.
            if (Set.of(
                    "minecraft:hotbar",
                    "minecraft:item_name",
                    "minecraft:experience_bar",
                    "minecraft:armor_level",
                    "minecraft:food_level",
                    "minecraft:player_health"
            ).contains(id)) {
                event.setCanceled(true);
            }
        }

        @SubscribeEvent
        public static void firstAidOverlay(RenderGuiOverlayEvent.Pre event) {
            // Applies only to First Aid's hud overlay, and only with a state under 10 seconds old
            // that says deployed.
            if (!event.getOverlay().id().equals(new ResourceLocation("firstaid", "hud"))
                    || !ClientState.fresh()
                    || ClientState.state == null
                    || !ClientState.state.deployed()) {
                return;
            }
            var minecraft = Minecraft.m_91087_();
            if (minecraft.f_91074_ == null) {
                return;
            }
            // The HUD toggle being off or an open Menu hides the First Aid HUD outright.
            if (!Hud.enabled || minecraft.f_91080_ instanceof Menu) {
                event.setCanceled(true);
                return;
            }
            // Hide the First Aid HUD while every body part is at full health and not being healed.
            minecraft.f_91074_.getCapability(CapabilityExtendedHealthSystem.INSTANCE).ifPresent(health -> {
                boolean full = true;
                // One damaged part, or one with an active healer, is enough to keep the HUD shown.
                for (var part : health) {
                    if (part.currentHealth < part.getMaxHealth() || part.activeHealer != null) {
                        full = false;
                        break;
                    }
                }
                if (full) {
                    event.setCanceled(true);
                }
            });
        }

        @SubscribeEvent(priority = EventPriority.LOWEST)
        public static void fov(ViewportEvent.ComputeFov event) {
            // Only FOV derived from the configured value is recorded, clamped to 1–179, so 200
            // becomes 179.
            if (event.usedConfiguredFov()) {
                Hud.cameraFov = Mth.m_14008_(event.getFOV(), 1.0, 179.0);
            }
        }

        @SubscribeEvent
        public static void battlefieldFog(ViewportEvent.RenderFog event) {
            // Only terrain fog with the camera in FogType.NONE is changed while deployed; fluid
            // and other fog types keep their vanilla handling.
            if (!EquipmentControls.deployed() || event.getType() != FogType.NONE
                    || event.getMode() != net.minecraft.client.renderer.FogRenderer.FogMode.FOG_TERRAIN) {
                return;
            }
            var player = Minecraft.m_91087_().f_91074_;
            // A player with either of these two effects keeps the effect's own fog.
            if (player != null
                    && !player.m_21023_(MobEffects.f_19610_)
                    && !player.m_21023_(MobEffects.f_216964_)) {
                // Sets fog to start at 192 and end at 512 blocks in a cylinder; Forge applies
                // changed fog values only when the event is cancelled.
                event.setNearPlaneDistance(192.0f);
                event.setFarPlaneDistance(512.0f);
                event.setFogShape(FogShape.CYLINDER);
                event.setCanceled(true);
            }
        }

        @SubscribeEvent
        public static void battlefieldFogColor(ViewportEvent.ComputeFogColor event) {
            var player = Minecraft.m_91087_().f_91074_;
            // Mirrors the battlefieldFog conditions, but reads the fog type from the camera.
            if (!EquipmentControls.deployed()
                    || event.getCamera().m_167685_() != FogType.NONE
                    || player == null
                    || player.m_21023_(MobEffects.f_19610_)
                    || player.m_21023_(MobEffects.f_216964_)) {
                return;
            }
            // Partly desaturate the fog towards its luminance.
            float luminance = event.getRed() * 0.2126f
                    + event.getGreen() * 0.7152f
                    + event.getBlue() * 0.0722f;
            event.setRed(event.getRed() * 0.75f + luminance * 0.24f);
            event.setGreen(event.getGreen() * 0.75f + luminance * 0.255f);
            event.setBlue(event.getBlue() * 0.75f + luminance * 0.265f);
        }

        @SubscribeEvent
        public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
            // Clears the state of every client module on disconnect.
            CharacterVisibility.clear();
            BattleSounds.clear();
            EquipmentControls.cancel();
            ClientState.reset();
            MapVoteScreen.reset();
            RespawnMap.reset();
            Hud.reset();
        }
    }
}

/*
 * Mod entry point. The constructor wires registration, setup and creative-tab listeners on the mod
 * bus, registers game-event handlers, and hooks client code on the client only. The registry
 * callbacks fill the static DRONE, DRONE_ITEMS, DRONE_ITEM, REMOTE and MULTI_REMOTE fields, which
 * are unset before that, so nothing may read them earlier. Common setup then registers every
 * packet codec and server receiver and finally seals the channel.
 */
package dev.warfare.drone;

import dev.warfare.Messages;
import dev.warfare.drone.client.DroneCraftClient;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.RegisterEvent;

import org.slf4j.LoggerFactory;

public final class DroneCraft {
	public static final String MODID = "warfare";

	public static EntityType<DroneEntity> DRONE;
	/**
	 * Starts as an empty map, so droneItem called with a non-null variant before item registration
	 * returns null instead of throwing.
	 */
	public static Map<DroneVariant, Item> DRONE_ITEMS = Map.of();
	public static Item DRONE_ITEM;
	public static Item REMOTE;
	public static Item MULTI_REMOTE;

	public DroneCraft() {
		IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();
		modEventBus.addListener(DroneCraft::registerContent);
		modEventBus.addListener(this::commonSetup);
		modEventBus.addListener(DroneCraft::creativeItems);
		MinecraftForge.EVENT_BUS.register(ForgeEvents.class);
		MinecraftForge.EVENT_BUS.register(LegacyContent.class);
		// DistExecutor runs the client registration only on the client dist, which keeps the
		// client class out of dedicated-server code paths.
		DistExecutor.safeRunWhenOn(Dist.CLIENT, () -> DroneCraftClient::register);
	}

	private static void registerContent(RegisterEvent event) {
		event.register(Registries.f_256939_, registrar -> {
			DRONE = EntityType.Builder.m_20704_(DroneEntity::new, MobCategory.MISC).m_20699_(0.9F, 0.35F).m_20702_(16)
					.m_20717_(1).m_20712_("warfare:drone");
			registrar.register(id("drone"), DRONE);
		});
		event.register(Registries.f_256913_, registrar -> {
			// DRONE_ITEM is looked up from DRONE_ITEMS, so the map must be filled before it.
			DRONE_ITEMS = registerDrones();
			DRONE_ITEM = droneItem(DroneVariant.DEFAULT);
			REMOTE = new RemoteItem(new Item.Properties().m_41487_(1));
			MULTI_REMOTE = new MultiRemoteItem(new Item.Properties().m_41487_(1));
			// Each variant is registered under its own itemId path, in the map's insertion order.
			DRONE_ITEMS.forEach((variant, item) -> registrar.register(id(variant.itemId()), item));
			registrar.register(id("remote"), REMOTE);
			registrar.register(id("multi_remote"), MULTI_REMOTE);
		});
		event.register(Registries.f_256840_,
				registrar -> DroneSounds.EVENTS.forEach((path, sound) -> registrar.register(id(path), sound)));
		LegacyContent.aliases(event);
	}

	private static void creativeItems(BuildCreativeModeTabContentsEvent event) {
		if (event.getTabKey().equals(CreativeModeTabs.f_256869_)) {
			// Only the one tab matching the key gets content: every drone variant in registration
			// order, then both remotes.
			DRONE_ITEMS.values().forEach(event::m_246326_);
			event.m_246326_(REMOTE);
			event.m_246326_(MULTI_REMOTE);
		}
	}

	private void commonSetup(FMLCommonSetupEvent event) {
		// enqueueWork defers initialize to the main thread, because setup events for different
		// mods may run in parallel.
		event.enqueueWork(this::initialize);
	}

	private void initialize() {
		DroneSounds.initialize();
		// Codec registration order fixes the message ids (Control 0, DropBomb 1, StopView 2, View
		// 3, and so on up to Action 12), so both sides must register the same types in the same
		// order.
		DroneNetwork.register(DronePackets.Control.TYPE, DronePackets.Control.CODEC);
		DroneNetwork.register(DronePackets.DropBomb.TYPE, DronePackets.DropBomb.CODEC);
		DroneNetwork.register(DronePackets.StopView.TYPE, DronePackets.StopView.CODEC);
		// A receiver may be added after its codec, as long as this happens before
		// finishRegistration, which is where each packet's direction is decided.
		DroneNetwork.registerGlobalReceiver(DronePackets.StopView.TYPE, (view, context) -> DroneSessions.stopView(context.player(), view));
		DroneNetwork.register(DronePackets.View.TYPE, DronePackets.View.CODEC);
		DroneNetwork.registerGlobalReceiver(DronePackets.Control.TYPE, (control, context) -> DroneSessions.control(context.player(), control));
		DroneNetwork.registerGlobalReceiver(DronePackets.DropBomb.TYPE, (drop, context) -> DroneSessions.dropBomb(context.player(), drop.entityId()));
		DroneNetwork.register(DronePackets.MarkTarget.TYPE, DronePackets.MarkTarget.CODEC);
		DroneNetwork.register(DronePackets.TargetMarked.TYPE, DronePackets.TargetMarked.CODEC);
		DroneNetwork.register(DronePackets.TargetCleared.TYPE, DronePackets.TargetCleared.CODEC);
		DroneNetwork.registerGlobalReceiver(DronePackets.MarkTarget.TYPE, (packet, context) -> DroneSessions.markTarget(context.player(), packet));
		DroneNetwork.register(DronePackets.CycleDrone.TYPE, DronePackets.CycleDrone.CODEC);
		DroneNetwork.register(DronePackets.TogglePriority.TYPE, DronePackets.TogglePriority.CODEC);
		DroneNetwork.registerGlobalReceiver(DronePackets.CycleDrone.TYPE, (packet, context) -> DroneSessions.cycleDrone(context.player(), packet));
		DroneNetwork.registerGlobalReceiver(DronePackets.TogglePriority.TYPE, (packet, context) -> DroneSessions.togglePriority(context.player(), packet.entityId()));
		DroneNetwork.register(RacePackets.Editor.TYPE, RacePackets.Editor.CODEC);
		DroneNetwork.register(RacePackets.Menu.TYPE, RacePackets.Menu.CODEC);
		DroneNetwork.register(RacePackets.Status.TYPE, RacePackets.Status.CODEC);
		DroneNetwork.register(RacePackets.Action.TYPE, RacePackets.Action.CODEC);
		DroneNetwork.registerGlobalReceiver(RacePackets.Action.TYPE, (packet, context) -> DroneRacing.action(context.player(), packet.action()));
		// View, TargetMarked and TargetCleared, plus the race Editor, Menu and Status packets,
		// have no server receiver here, so they become server-to-client messages. All the others
		// are client-to-server.
		DroneNetwork.finishRegistration();

		LoggerFactory.getLogger(MODID).info("DroneCraft initialized: camera drones and remote controls registered.");
	}

	public static ResourceLocation id(String path) {
		return new ResourceLocation(MODID, path);
	}

	/**
	 * Builds one item for each kind and color pair, in enum order. The LinkedHashMap keeps that
	 * order for item registration and the creative tab, and the returned view is read-only.
	 */
	private static Map<DroneVariant, Item> registerDrones() {
		var variants = new LinkedHashMap<DroneVariant, Item>();
		for (var type : DroneVariant.Kind.values()) {
			for (var color : DroneVariant.Color.values()) {
				var variant = new DroneVariant(type, color);
				variants.put(variant, new DroneItem(new Item.Properties().m_41487_(1), variant));
			}
		}
		return Collections.unmodifiableMap(variants);
	}

	public static Item droneItem(DroneVariant variant) {
		return DRONE_ITEMS.get(variant);
	}

	/**
	 * Built during class initialization rather than in a registry callback. Entries are ordered by
	 * comparing their Long keys.
	 */
	public static final TicketType<Long> RACE_TICKET = TicketType.m_9465_(
			"dronecraft_race", Long::compare, 40);

	public static void overlay(Player player, Component message) {
		// Every overlay text goes through Messages.compact, and message feeds translation keys
		// through the same path.
		player.m_5661_(Messages.compact(message), true);
	}

	public static void message(Player player, String translationKey) {
		overlay(player, Component.m_237115_(translationKey));
	}

}

package dev.warfare;
import dev.warfare.drone.DroneSessions;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.common.Mod;

@Mod("warfare")
public final class Warfare {
	public Database db;
	private MinecraftServer server;
	private final BoundsCountdown boundsCountdown = new BoundsCountdown();
	private final Bots bots = new Bots(this);
	final Respawns respawns = new Respawns(this);
	public final Mortars mortars = new Mortars();
	private final LiveWorldCycle worldCycle = new LiveWorldCycle(this);
	private boolean backupQueued, backupSaving, matchPrepared;
	private final Map<UUID, Long> voteRequests = new HashMap<>();
	private final BattlefieldEditor mapEditor = new BattlefieldEditor(this);
	private TeamNames matchTeams = TeamNames.DEFAULT;
	private MapBallot mapBallot;
	private final Set<UUID> pendingDeployment = new LinkedHashSet<>();
	private final Map<UUID, Integer> teams = new HashMap<>();
	private final Set<UUID> playing = new HashSet<>(), teamChat = new HashSet<>();
	private final Map<UUID, UUID> squads = new HashMap<>();
	private final Map<UUID, Map<UUID, Long>> damage = new HashMap<>();
	private final List<Zone> zones = new ArrayList<>();
	/**
	 * Index 0 holds team 0's spawn and index 1 holds team 1's, matching the team numbers used as
	 * indexes in deploy and respawn.
	 */
	private final Vec3[] spawns = new Vec3[2];
	private DiscordBot discord;
	private long endTime;

	/**
	 * matchPresence runs while the player is still in playing, so participating() is still true
	 * and the leave notice is sent. The collections are cleared afterwards.
	 */
	private void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			flushChallengeTime(player.m_20148_());
			if (playing.contains(player.m_20148_()) && active())
				matchPresence(player, false);
			teamChat.remove(player.m_20148_());
			boundsCountdown.tick(player.m_20148_(), false);
			if (discord != null)
				discord.minecraftDisconnected(player.m_20148_());
			pendingDeployment.remove(player.m_20148_());
			if (db != null)
				db.forgetProgression(player.m_20148_());
			voteRequests.remove(player.m_20148_());
			if (mapBallot != null)
				mapBallot.leave(player.m_20148_());
			mortars.close(player);
			ClassEquipment.reset(player);
			// A dead player is not restored here. The saved keys stay in persistent data and are
			// carried to the respawned entity by clonePlayer.
			if (!player.m_21224_())
				restore(player);
			respawns.forget(player.m_20148_());
			playing.remove(player.m_20148_());
			teams.remove(player.m_20148_());
			damage.remove(player.m_20148_());
			// This runs after restore, so a lobby test kit is swapped back for the inventory the
			// player had before entering the lobby.
			restoreLobbyInventory(player);
			bots.reconcile();
		}
	}

	/**
	 * A player in a squad joins the team of the squad's key player if that one has a team.
	 * Otherwise they join the team of the first squadmate found with a team. Only if no squadmate
	 * is placed does Rules.balancedTeam pick from the live human counts. computeIfAbsent keeps an
	 * existing assignment unchanged.
	 */
	private void assign(ServerPlayer player) { teams.computeIfAbsent(player.m_20148_(), id -> { UUID squad = squads.get(id); if (squad != null) { if (teams.containsKey(squad)) return teams.get(squad); for (var entry : squads.entrySet()) if (entry.getValue().equals(squad) && teams.containsKey(entry.getKey())) return teams.get(entry.getKey()); } return Rules.balancedTeam(humanSlots(0), humanSlots(1)); }); }

	int humanSlots(int team) {
		if (server == null) return 0;
		int count = 0;
		for (ServerPlayer player : onlinePlayers())
			if (participating(player) && teams.getOrDefault(player.m_20148_(), -1) == team) count++;
		return count;
	}

	/** Whether the player currently belongs to the live match. */
	boolean participating(ServerPlayer player) {
		return MatchParticipation.participant(active() && !worldCycle.busy(), player.f_8906_ != null && player.f_8906_.f_9742_.m_129536_(), playing.contains(player.m_20148_()), teams.getOrDefault(player.m_20148_(), -1), editing(player), player.m_5833_(), respawns.waiting(player));
	}
	public boolean chatVisible(ServerPlayer speaker, ServerPlayer listener) {
		return ChatCohorts.visible(participating(speaker), participating(listener), teamChat.contains(speaker.m_20148_()), assignedTeam(speaker), assignedTeam(listener));
	}

	public Component chatName(ServerPlayer player, Component message) {
		boolean participating = participating(player);
		int team = assignedTeam(player);
		String prefix = participating ? (teamChat.contains(player.m_20148_()) ? "TEAM \u00b7 " : "ALL \u00b7 ") + matchTeams.shortName(team) : "LOBBY";
		String role = participating ? matchTeams.name(team) : "Lobby";
		// Team 0 is shown red and any other team blue, while the lobby is grey.
		int color = participating ? (team == 0 ? 0xFF5555 : 0x5555FF) : 0xAAAAAA;
		return Messages.playerName(prefix, role, db == null ? 1 : db.profile(player.m_20148_()).level(), message, color);
	}

	private int chatCommand(ServerPlayer player, String mode) {
		if (!participating(player)) { player.m_213846_(Messages.warning("Chat mode can only be changed while in a match.")); return 0; }
		// && binds tighter than ||, so "toggle" switches based on the current state, and "team"
		// always enables team chat. Any other mode disables it.
		boolean team = mode.equals("team") || mode.equals("toggle") && !teamChat.contains(player.m_20148_());
		if (team) teamChat.add(player.m_20148_()); else teamChat.remove(player.m_20148_());
		player.m_213846_(Messages.success(team ? "Team chat enabled: only your team receives your messages." : "Global match chat enabled: both teams receive your messages."));
		return 1;
	}

	private void matchPresence(ServerPlayer player, boolean joined) {
		int team = assignedTeam(player);
		matchMessage(Messages.info("").m_7220_(Component.m_237113_("[" + matchTeams.shortName(team) + "] ").m_130938_(style -> style.m_178520_(team == 0 ? 0xFF5555 : 0x5555FF).m_131136_(true)))
			.m_7220_(Component.m_237113_(player.m_6302_()).m_130938_(style -> style.m_178520_(0xAAAAAA)))
			.m_7220_(Component.m_237113_(joined ? " joined the match." : " left the match.").m_130940_(ChatFormatting.GRAY)));
	}
	private void matchMessage(Component message) { for (ServerPlayer player : onlinePlayers()) if (participating(player)) player.m_213846_(message); }
	/**
	 * Only players whose connection passes the m_129536_ check are counted. With no server, the
	 * list is empty.
	 */
	private List<ServerPlayer> onlinePlayers() { return server == null ? List.of() : server.m_6846_().m_11314_().stream().filter(p -> p.f_8906_ != null && p.f_8906_.f_9742_.m_129536_()).toList(); }
	int assignedTeam(ServerPlayer player) { return teams.getOrDefault(player.m_20148_(), -1); }
	public void play(ServerPlayer player) {
		if (editing(player)) { Network.sync(player, false, "Exit map editing before joining a match."); return; }
		// While the ballot is open, the player is queued rather than refused outright, and deploys
		// after the vote.
		if (mapBallot != null) { pendingDeployment.add(player.m_20148_()); Network.sync(player, false, "Map voting is open; deployment starts after the vote."); return; }
		if (paused()) { Network.sync(player, false, "Match paused; wait for an admin to resume."); return; }
		if (backupQueued || backupSaving) { Network.sync(player, false, "Regeneration backup is being saved; wait before deploying."); return; }
		// Only a cycle still preparing queues the player. Other busy phases just send them back to
		// the lobby.
		if (worldCycle.busy()) { if (worldCycle.preparing()) pendingDeployment.add(player.m_20148_()); Network.sync(player, false, "Battlefield is reloading. Please wait in the lobby."); return; }
		// spawns[0].m_82557_(spawns[1]) is compared with 4096.0, the square of 64, so the two
		// spawns must be at least 64 blocks apart. The check runs before any player state is
		// touched.
		if (spawns[0] == null || spawns[1] == null || zones.isEmpty() || spawns[0].m_82557_(spawns[1]) < 4096.0) { Network.sync(player, false, "Arena needs two spawns 64 blocks apart and a capture zone."); return; }
		if (playing.contains(player.m_20148_())) return;
		if (player.m_21224_()) return;
		// playerKit throws IllegalStateException for a loadout it cannot build. It is tried here
		// before any state changes, so a bad loadout refuses the join cleanly.
		var loadout = db.equipped(player.m_20148_(), db.profile(player.m_20148_()).selected());
		try { playerKit(player, loadout); } catch (IllegalStateException exception) { Network.sync(player, false, exception.getMessage()); return; }
		// The first deployer into an unprepared match only queues and starts the world cycle.
		// Deployment resumes from pendingDeployment once preparation ends, so none of the snapshot
		// steps below run yet.
		if (!active() && !matchPrepared) {
			if (!hasTemplate()) { Network.sync(player, false, "Admin must save a battlefield template with /warfare admin savebackup before starting a match."); return; }
			pendingDeployment.add(player.m_20148_());
			worldCycle.begin();
			return;
		}
		assign(player);
		// joinTeam can still move or refuse the player. A negative result means no room, so the
		// team from assign is overwritten only on success.
		int team = MatchPopulation.joinTeam(teams.get(player.m_20148_()), humanSlots(0), humanSlots(1), squads.containsKey(player.m_20148_()));
		// Per the message, the squad limit is a single team (64), while the solo limit is the
		// whole match (128).
		if (team < 0) { Network.sync(player, false, squads.containsKey(player.m_20148_()) ? "Your squad team is full (64 players)." : "Match full (128 players)."); return; }
		teams.put(player.m_20148_(), team);
		// endTime of zero means no match clock is running, so the first successful deployer starts
		// it.
		if (endTime == 0) startMatch();
		worldCycle.releaseForDeployment(player);
		// The pre-match inventory, game mode, dimension and position are saved before deploy
		// clears the inventory and teleports. restore reads these keys back on leave, logout and
		// respawn.
		CompoundTag tag = player.getPersistentData();
		tag.m_128365_("WarfareInventory", player.m_150109_().m_36026_(new ListTag()));
		tag.m_128359_("WarfareMode", player.f_8941_.m_9290_().m_46405_());
		tag.m_128359_("WarfareDimension", player.m_9236_().m_46472_().m_135782_().toString());
		tag.m_128347_("WarfareX", player.m_20185_()); tag.m_128347_("WarfareY", player.m_20186_()); tag.m_128347_("WarfareZ", player.m_20189_());
		Medical.backup(player);
		playing.add(player.m_20148_());
		deploy(player);
		matchPresence(player, true);
		bots.reconcile();
		Network.sync(player, false);
	}

	private void deploy(ServerPlayer player) { deploy(player, spawns[teams.get(player.m_20148_())]); }

	void deploy(ServerPlayer player, Vec3 origin) {
		var loadout = db.equipped(player.m_20148_(), db.profile(player.m_20148_()).selected());
		var organized = playerKit(player, loadout);
		List<ItemStack> kit = organized.items();
		int[] slots = InventoryLayout.plan(organized.roles(), kit.stream().map(item -> !item.m_41619_()).toList(), db.inventoryLayout(player.m_20148_(), db.profile(player.m_20148_()).selected()));
		player.m_143403_(GameType.ADVENTURE);
		player.m_150109_().m_6211_();
		// A negative slot from the plan means that kit item is not placed.
		for (int i = 0; i < kit.size(); i++) if (slots[i] >= 0) player.m_150109_().m_6836_(InventoryLayout.inventorySlot(slots[i]), kit.get(i));
		Gear.equipArmor(player, loadout);
		ClassEquipment.apply(player, loadout.classId());
		player.m_20331_(false); player.m_150110_().f_35936_ = false; player.m_150110_().f_35935_ = false; player.m_6885_(); player.m_9213_(player);
		// Team 0 faces yaw -90 and team 1 faces yaw 90.
		player.m_8999_(server.m_129783_(), origin.f_82479_, origin.f_82480_, origin.f_82481_, teams.get(player.m_20148_()) == 0 ? -90f : 90f, 0);
		Medical.reset(player);
		// The planned slot of the first kit item is selected only if it lies in the hotbar (0–8).
		// Otherwise slot 0 is selected.
		player.m_21153_(player.m_21233_()); player.m_36324_().m_38705_(20); player.m_150109_().f_35977_ = slots[0] >= 0 && slots[0] < 9 ? slots[0] : 0;
	}

	void recoverLobby(ServerPlayer player) { worldCycle.recoverLobby(player); }
	public boolean inLobby(ServerPlayer player) { return player.m_9236_().m_46472_().equals(LiveWorldCycle.LOBBY) && !editing(player) && !playing.contains(player.m_20148_()); }

	public boolean usableLoadout(ServerPlayer player) { return LobbyPolicy.usable(deployed(player), inLobby(player), editing(player), player.m_6084_(), player.m_5833_()); }

	/**
	 * The lobby inventory and mode are saved only when no snapshot exists yet. Repeated reloads
	 * therefore keep the original inventory instead of saving the test kit over it.
	 */
	void lobbyLoadout(ServerPlayer player) { if (!inLobby(player) || player.m_21224_()) return; CompoundTag tag = player.getPersistentData(); if (!tag.m_128441_("WarfareLobbyInventory")) { tag.m_128365_("WarfareLobbyInventory", player.m_150109_().m_36026_(new ListTag())); if (!tag.m_128441_("WarfareLobbyMode")) tag.m_128359_("WarfareLobbyMode", player.f_8941_.m_9290_().m_46405_()); } var loadout = db.equipped(player.m_20148_(), db.profile(player.m_20148_()).selected()); var organized = playerKit(player, loadout); List<ItemStack> kit = organized.items(); int[] slots = InventoryLayout.plan(organized.roles(), kit.stream().map(item -> !item.m_41619_()).toList(), db.inventoryLayout(player.m_20148_(), db.profile(player.m_20148_()).selected())); player.m_150109_().m_6211_(); for (int i = 0; i < kit.size(); i++) if (slots[i] >= 0) player.m_150109_().m_6836_(InventoryLayout.inventorySlot(slots[i]), kit.get(i)); Gear.equipArmor(player, loadout); Medical.reset(player); ClassEquipment.apply(player, loadout.classId()); player.m_150109_().m_6596_(); player.f_36096_.m_38946_(); }

	public void reloadLobbyLoadout(ServerPlayer player) {
		if (!inLobby(player)) {
			Network.sync(player, false, "Return to the lobby to reload your test loadout.");
			return;
		}
		lobbyLoadout(player);
		Network.sync(player, false, "Lobby loadout reloaded. You are not enrolled in the match.");
	}

	/**
	 * List type 10 is the NBT compound tag, one entry per saved stack. The keys are removed after
	 * use, so a second call does nothing.
	 */
	private void restoreLobbyInventory(ServerPlayer player) { CompoundTag tag = player.getPersistentData(); if (!tag.m_128441_("WarfareLobbyInventory")) return; ClassEquipment.reset(player); player.m_150109_().m_6211_(); player.m_150109_().m_36035_(tag.m_128437_("WarfareLobbyInventory", 10)); player.m_143403_(GameType.m_46402_(tag.m_128461_("WarfareLobbyMode"), GameType.SURVIVAL)); player.m_20331_(player.m_7500_()); player.m_150110_().f_35936_ = player.m_7500_(); player.m_150110_().f_35935_ = false; player.m_6885_(); tag.m_128473_("WarfareLobbyInventory"); tag.m_128473_("WarfareLobbyMode"); }

	private void restore(ServerPlayer player) {
		CompoundTag tag = player.getPersistentData();
		if (!tag.m_128441_("WarfareInventory")) return;
		ClassEquipment.reset(player);
		player.m_150109_().m_6211_();
		// The saved inventory is always restored. Mode and position are skipped for players the
		// world cycle protects, which keeps them where the cycle placed them.
		player.m_150109_().m_36035_(tag.m_128437_("WarfareInventory", 10));
		if (!worldCycle.protectedPlayer(player)) {
			player.m_143403_(GameType.m_46402_(tag.m_128461_("WarfareMode"), GameType.SURVIVAL));
			var level = player.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(tag.m_128461_("WarfareDimension"))));
			// If the saved dimension no longer resolves to a loaded level, the player keeps their
			// current position.
			if (level != null) player.m_8999_(level, tag.m_128459_("WarfareX"), tag.m_128459_("WarfareY"), tag.m_128459_("WarfareZ"), player.m_146908_(), player.m_146909_());
		}
		Medical.restore(player);
		tag.m_128473_("WarfareInventory");
	}
	public void leave(ServerPlayer player) {
		flushChallengeTime(player.m_20148_());
		if (playing.contains(player.m_20148_()) && active()) matchPresence(player, false);
		teamChat.remove(player.m_20148_());
		boundsCountdown.tick(player.m_20148_(), false);
		pendingDeployment.remove(player.m_20148_());
		mortars.close(player);
		ClassEquipment.reset(player);
		respawns.forget(player.m_20148_());
		playing.remove(player.m_20148_());
		if (!player.m_21224_()) {
			restore(player);
			// An editing player stays in the editor instead of being handed back to the lobby.
			if (!editing(player)) worldCycle.resident(player);
		}
		damage.remove(player.m_20148_());
		bots.reconcile();
		Network.sync(player, false);
	}

	private int returnToLobby(ServerPlayer player) {
		if (LobbyCommand.mustRespawnEditor(editing(player), player.m_6084_())) { player.m_213846_(Messages.warning("Respawn before leaving map editing.")); return 0; }
		if (editing(player)) mapEditor.exit(player);
		leave(player);
		if (player.m_6084_()) {
			// This runs only for living players. Dead players reach the lobby through the respawn
			// path.
			DroneSessions.end(player); player.m_6915_(); player.m_8127_(); player.m_9213_(player); recoverLobby(player);
		}
		updateMotd(); publishAdmin();
		Network.sync(player, false, player.m_6084_() ? "Returned to lobby." : "Left the match. Respawn to return to the lobby.");
		return 1;
	}

	private void clonePlayer(PlayerEvent.Clone event) {
		CompoundTag original = event.getOriginal().getPersistentData(), clone = event.getEntity().getPersistentData();
		// Every Warfare-prefixed key is copied to the respawned entity, so snapshots and editor
		// state survive death. Each value is copied with m_6426_ before being stored in the new
		// tag.
		for (String key : original.m_128431_()) if (key.startsWith("Warfare")) clone.m_128365_(key, original.m_128423_(key).m_6426_());
	}

	private void respawn(PlayerEvent.PlayerRespawnEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		if (player.getPersistentData().m_128441_("WarfareMapEditor")) { mapEditor.login(player); return; }
		// During a world cycle, a living player gets their snapshot back before the cycle places
		// them.
		if (worldCycle.busy()) { if (!player.m_21224_()) restore(player); worldCycle.respawn(player); return; }
		if (playing.contains(player.m_20148_())) {
			// The death is recorded only if the player is not already waiting, so one death is not
			// counted twice.
			boolean lethal = respawns.waiting(player);
			if (!lethal) respawns.death(player);
			player.m_150109_().m_6211_();
			Medical.reset(player);
			player.m_21153_(player.m_21233_());
			player.m_143403_(GameType.SPECTATOR);
			// Dead match players wait as spectators above their team spawn, looking down at pitch
			// 60.
			Vec3 origin = spawns[team(player)];
			player.m_8999_(server.m_129783_(), origin.f_82479_, origin.f_82480_, origin.f_82481_, 0, 60);
		} else {
			restore(player);
			worldCycle.resident(player);
		}
		Network.sync(player, false);
	}

	private void toss(ItemTossEvent event) {
		// A cancelled toss is put back in the inventory, so players in a match, in the lobby or
		// protected by the cycle never lose the item.
		if (playing.contains(event.getPlayer().m_20148_()) || event.getPlayer() instanceof ServerPlayer player && (worldCycle.protectedPlayer(player) || inLobby(player))) { event.setCanceled(true); event.getPlayer().m_150109_().m_36054_(event.getEntity().m_32055_()); }
	}

	private void pickup(EntityItemPickupEvent event) { if (playing.contains(event.getEntity().m_20148_())) event.setCanceled(true); }

	private void interact(PlayerInteractEvent.RightClickBlock event) {
		// Players for whom m_7500_ is true skip every interaction rule.
		if (event.getEntity().m_7500_()) return;
		if (event.getEntity() instanceof ServerPlayer player && worldCycle.protectedPlayer(player)) { event.setCanceled(true); return; }
		if (!playing.contains(event.getEntity().m_20148_()) && !(event.getEntity() instanceof ServerPlayer p && inLobby(p))) return;
		Block block = event.getLevel().m_8055_(event.getPos()).m_60734_();
		// Doors, trapdoors, gates, buttons and levers stay usable, but the held item is denied on
		// them. Any other block is denied, and only medical supplies or gear may be used from the
		// hand.
		if (block instanceof DoorBlock || block instanceof TrapDoorBlock || block instanceof FenceGateBlock || block instanceof ButtonBlock || block instanceof LeverBlock) { event.setUseBlock(Event.Result.ALLOW); event.setUseItem(Event.Result.DENY); return; }
		event.setUseBlock(Event.Result.DENY);
		if (Medical.isSupply(event.getItemStack()) || Gear.isEquipment(event.getItemStack())) { event.setUseItem(Event.Result.ALLOW); } else event.setCanceled(true);
	}
}

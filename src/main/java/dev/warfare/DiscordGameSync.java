package dev.warfare;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Keeps the three managed status roles (Lobby and one per map team) on linked online accounts and
 * routes their squad voice, ticked once a second by the bot. Role ids and every role the bot has
 * given are kept in {@code discord-sync-<guild>.json}, so the first tick after a server start
 * removes roles left from the previous run (startup cleanup) before anything else.
 */
final class DiscordGameSync {
	/**
	 * Keys of the role ids in the saved file and in roles.
	 */
	private static final List<String> SLOTS = List.of("lobby", "team0", "team1");
	/** Role changes per tick; the rest follow a second later. */
	private static final int CHANGES = 10;
	/**
	 * Roles are re-read every minute even without changes, so a deleted or altered role is
	 * replaced.
	 */
	private static final long ROLE_CHECK_MILLIS = 60_000;
	/**
	 * Administrator, kick, ban, manage channels/server/messages/roles/webhooks, mention everyone,
	 * mute, deafen, move and moderate members: a role with any of these is never handed out.
	 */
	private static final long ELEVATED = 0x8L | 0x2L | 0x4L | 0x10L | 0x20L | 1L << 13 | 1L << 17 | 1L << 22
			| 1L << 23 | 1L << 24 | 1L << 28 | 1L << 29 | 1L << 40;

	private final DiscordLayout.Api rest;
	private final DiscordLinks links;
	private final String guild;
	private final Path file;
	private final Path layoutFile;
	/**
	 * Shared with other instances, so a guild cleaned once is not cleaned again by a new instance.
	 */
	private final Set<String> startupCleanedGuilds;
	private final DiscordSquadVoice voice = new DiscordSquadVoice();
	private final Map<String, String> roles = new HashMap<>();
	/**
	 * Discord user to the managed role id the bot has given them. This is the record that startup
	 * cleanup removes.
	 */
	private final Map<String, String> assigned = new LinkedHashMap<>();
	private final Map<String, String> rooms = new HashMap<>();
	/**
	 * Replaced whole by players() and read by tick. It is never changed in place.
	 */
	private volatile Map<UUID, Integer> players = Map.of();
	private volatile boolean active;
	private volatile TeamNames teamNames = TeamNames.DEFAULT;
	private volatile String cleanup;
	private TeamNames rolesNamed;
	private long rolesCheckedAt;

	DiscordGameSync(DiscordLayout.Api rest, DiscordLinks links, String guildId, Path dir,
			Set<String> startupCleanedGuilds) throws IOException {
		this.rest = rest;
		this.links = links;
		this.guild = guildId;
		this.file = dir.resolve("discord-sync-" + guildId + ".json");
		this.layoutFile = dir.resolve("discord-layout-" + guildId + ".json");
		this.startupCleanedGuilds = startupCleanedGuilds;
		cleanup = startupComplete() ? "complete" : "pending";
		if (!Files.exists(file)) return;
		try {
			JsonObject saved = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
			for (String slot : SLOTS) if (saved.has(slot)) roles.put(slot, saved.get(slot).getAsString());
			// A file without "assigned" throws here and counts as damaged.
			for (Map.Entry<String, JsonElement> entry : saved.getAsJsonObject("assigned").entrySet())
				assigned.put(entry.getKey(), entry.getValue().getAsString());
		} catch (RuntimeException exception) {
			throw new IOException("Damaged Discord sync state", exception);
		}
	}

	synchronized void tick(long now) throws Exception {
		// Runs when a slot has no role, a minute has passed, or team names changed.
		if (roles.size() < SLOTS.size() || now - rolesCheckedAt >= ROLE_CHECK_MILLIS || !teamNames.equals(rolesNamed))
			prepare(now);
		// Role sync and voice routing wait until every earlier role is removed. Cleanup may take
		// several ticks.
		if (!startupComplete()) {
			cleanStartup();
			if (!startupComplete()) return;
		}
		Map<String, Integer> teams = teams();
		syncRoles(teams);
		// Rooms absent from the layout pass null.
		for (DiscordSquadVoice.Move move : voice.moves(teams, rooms.get("Lobby"), rooms.get("Russia Squad"), rooms.get("Ukraine Squad"))) {
			JsonObject body = new JsonObject();
			body.addProperty("channel_id", move.channel());
			// 400: the member left voice meanwhile; 404: the member left the guild.
			try { rest.call("PATCH", "/guilds/" + guild + "/members/" + move.user(), body); }
			catch (DiscordRest.Failure failure) { if (failure.status != 400 && failure.status != 404) throw failure; }
		}
	}

	/** "pending", "complete" or, while Discord refuses the removal, "blocked: ...". */
	String cleanupState() { return cleanup; }

	boolean startupComplete() { return startupCleanedGuilds.contains(guild); }

	/** Team per online player: 0 or 1 on a map team, -1 in the lobby. */
	void players(Map<UUID, Integer> teamByPlayer, boolean active) {
		players = Map.copyOf(teamByPlayer);
		this.active = active;
	}

	/** Team roles are renamed on the next tick. */
	void teamNames(TeamNames names) { teamNames = names; }

	/**
	 * The managed voice rooms are one per map team, so squad membership does not change where a
	 * player is routed; the snapshot is accepted and not kept.
	 */
	void squads(List<DiscordSquadVoice.Squad> squads) {}

	/** The player's roles go on the next tick, since the player map no longer holds the player. */
	void disconnected(UUID player) {}

	void ended() { voice.ended(); }

	void resumedVoice() { voice.resumed(); }

	void voiceSnapshot(JsonArray states) { voice.snapshot(states); }

	void invalidateVoice() { voice.invalidate(); }

	void voiceEvent(String userId, String channelId) { voice.event(userId, channelId); }

	/**
	 * Finds or creates the three roles, renames team roles after a team name change and reads the
	 * voice room ids from the saved layout (absent while the layout has not been set up).
	 */
	private void prepare(long now) throws Exception {
		TeamNames names = teamNames;
		List<String> wanted = List.of("Lobby", names.name(0), names.name(1));
		JsonArray existing = rest.call("GET", "/guilds/" + guild + "/roles", null).getAsJsonArray();
		Set<String> taken = new LinkedHashSet<>();
		for (int i = 0; i < SLOTS.size(); i++) {
			JsonObject found = null;
			for (JsonElement element : existing) {
				JsonObject role = element.getAsJsonObject();
				// A saved role id is reused only while it still has no elevated permission.
				if (role.get("id").getAsString().equals(roles.get(SLOTS.get(i))) && plain(role)) found = role;
			}
			if (found == null) for (JsonElement element : existing) {
				JsonObject role = element.getAsJsonObject();
				// Falls back to a name match, ignoring case. It skips roles already taken by an
				// earlier slot, so two slots never share a role. It also skips managed roles.
				if (found == null && !taken.contains(role.get("id").getAsString())
						&& plain(role) && !(role.has("managed") && role.get("managed").getAsBoolean())
						&& role.get("name").getAsString().toLowerCase(Locale.ROOT).equals(wanted.get(i).toLowerCase(Locale.ROOT)))
					found = role;
			}
			JsonObject payload = new JsonObject();
			payload.addProperty("name", wanted.get(i));
			if (found == null) {
				// New roles carry no permissions and cannot be mentioned.
				payload.addProperty("permissions", "0");
				payload.addProperty("mentionable", false);
				found = rest.call("POST", "/guilds/" + guild + "/roles", payload).getAsJsonObject();
				existing.add(found);
			} else if (!found.get("name").getAsString().equals(wanted.get(i))) {
				// Also runs when only the letter case differs.
				rest.call("PATCH", "/guilds/" + guild + "/roles/" + found.get("id").getAsString(), payload);
			}
			taken.add(found.get("id").getAsString());
			roles.put(SLOTS.get(i), found.get("id").getAsString());
		}
		save();
		rooms.clear();
		if (Files.exists(layoutFile)) {
			JsonObject layout = JsonParser.parseString(Files.readString(layoutFile)).getAsJsonObject();
			for (String room : List.of("Lobby", "Russia Squad", "Ukraine Squad"))
				if (layout.has(room)) rooms.put(room, layout.get(room).getAsString());
		}
		// Set last, so a failure above leaves these unchanged and prepare runs again on the next
		// tick.
		rolesNamed = names;
		rolesCheckedAt = now;
	}

	private static boolean plain(JsonObject role) {
		// Discord sends permissions as a decimal string. A role without the field never counts as
		// plain.
		return role.has("permissions") && (Long.parseLong(role.get("permissions").getAsString()) & ELEVATED) == 0;
	}

	/** Removes every role recorded by an earlier run; nobody is online in game yet. */
	private void cleanStartup() throws Exception {
		int changes = 0;
		// Iterates a copy, since entries are removed inside the loop.
		for (Map.Entry<String, String> entry : List.copyOf(assigned.entrySet())) {
			// After ten removals it returns without marking completion, and the next tick
			// continues.
			if (changes++ >= CHANGES) return;
			try {
				role("DELETE", entry.getKey(), entry.getValue());
			} catch (DiscordRest.Failure failure) {
				// The state stays "blocked" and the failure still propagates, so removal is
				// retried on the next tick.
				if (failure.status == 403) cleanup = "blocked: Discord refused role removal; check Manage Roles and role hierarchy";
				throw failure;
			}
			assigned.remove(entry.getKey());
			// Saved after each removal, so a crash leaves at most one removed role still on
			// record.
			save();
		}
		// With nothing recorded, cleanup completes on the first tick.
		startupCleanedGuilds.add(guild);
		cleanup = "complete";
	}

	private void syncRoles(Map<String, Integer> teams) throws Exception {
		Map<String, String> desired = new HashMap<>();
		teams.forEach((user, team) -> desired.put(user, roles.get(team < 0 ? "lobby" : "team" + team)));
		// Users with a recorded role who are no longer linked and online are kept in the loop, so
		// their role is removed.
		Set<String> users = new LinkedHashSet<>(assigned.keySet());
		users.addAll(desired.keySet());
		int changes = 0;
		for (String user : users) {
			String has = assigned.get(user), want = desired.get(user);
			if (want != null && want.equals(has)) continue;
			// A role swap counts as one change, even though it makes two calls.
			if (changes++ >= CHANGES) return;
			if (has != null) {
				// The old role goes before the new one is added, so a member never holds two
				// managed roles. Each step is saved at once.
				role("DELETE", user, has);
				assigned.remove(user);
				save();
			}
			if (want != null) {
				role("PUT", user, want);
				assigned.put(user, want);
				save();
			}
		}
	}

	/** Linked online accounts by Discord user: their team while a match is active, else -1. */
	private Map<String, Integer> teams() {
		Map<UUID, String> linked = links.linked();
		boolean live = active;
		Map<String, Integer> teams = new HashMap<>();
		players.forEach((player, team) -> {
			String user = linked.get(player);
			// Outside an active match, and for any team other than 0 or 1, the player counts as
			// lobby.
			if (user != null) teams.put(user, live && (team == 0 || team == 1) ? team : -1);
		});
		return teams;
	}

	/** A member or role that no longer exists (404) has nothing left to change. */
	private void role(String method, String user, String role) throws Exception {
		try { rest.call(method, "/guilds/" + guild + "/members/" + user + "/roles/" + role, null); }
		catch (DiscordRest.Failure failure) { if (failure.status != 404) throw failure; }
	}

	private void save() throws IOException {
		JsonObject json = new JsonObject();
		roles.forEach(json::addProperty);
		JsonObject users = new JsonObject();
		assigned.forEach(users::addProperty);
		json.add("assigned", users);
		Files.createDirectories(file.getParent());
		// Writes a temp file first, so a crash during the write leaves the old file rather than a
		// partial one.
		Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
		Files.writeString(tmp, new GsonBuilder().setPrettyPrinting().create().toJson(json));
		Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
	}
}

package dev.warfare;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Squad voice routing between the managed Discord voice rooms: Lobby and one room per map team.
 * Tracks which voice channel each guild member is in from the gateway. A linked player found in
 * Lobby voice while deployed on a team is moved once per deployment to that team's room; at match
 * end everyone in the two team rooms goes back to Lobby. Nothing is moved while the voice states
 * may have missed events (gateway lost and not yet resumed or re-sent).
 */
final class DiscordSquadVoice {
	/** An in-game squad as the bot receives it. */
	record Squad(UUID id, String name, UUID leader, Collection<UUID> members) {
		/**
		 * The member list is copied, so later changes to the caller's collection do not change the
		 * squad. Null members are rejected.
		 */
		Squad { members = List.copyOf(members); }
	}

	/** Moves a Discord user into a voice channel. */
	record Move(String user, String channel) {}

	/**
	 * Discord user id to voice channel id, for users currently in voice.
	 */
	private final Map<String, String> channels = new HashMap<>();
	/**
	 * User to the team they were last moved for. This stops a user from being moved twice in one
	 * deployment.
	 */
	private final Map<String, Integer> routed = new HashMap<>();
	private boolean known;
	/**
	 * True once a full snapshot has arrived. Before that, even a resumed session is not trusted.
	 */
	private boolean snapshot;
	private boolean returnAll;

	/** The full voice state list of the guild, as sent with GUILD_CREATE. */
	synchronized void snapshot(JsonArray states) {
		channels.clear();
		for (JsonElement element : states) {
			JsonObject state = element.getAsJsonObject();
			if (state.has("channel_id") && !state.get("channel_id").isJsonNull())
				channels.put(state.get("user_id").getAsString(), state.get("channel_id").getAsString());
		}
		// A full list replaces everything, so the states are valid again whatever was missed.
		known = snapshot = true;
	}

	synchronized void event(String user, String channel) {
		if (channel == null) channels.remove(user);
		else channels.put(user, channel);
	}

	synchronized void invalidate() { known = false; }

	/** A resumed session replays the missed events, so a state seen before is valid again. */
	synchronized void resumed() { known = snapshot; }

	/**
	 * The return to Lobby is only flagged here. It happens on the next moves call where the rooms
	 * are known, so it is not lost while the states are invalid.
	 */
	synchronized void ended() {
		returnAll = true;
		routed.clear();
	}

	/**
	 * Moves due now. {@code teams} gives each linked online Discord user's team, 0 or 1 while
	 * deployed in an active match and -1 otherwise. Rooms not known yet turn routing off.
	 */
	synchronized List<Move> moves(Map<String, Integer> teams, String lobby, String room0, String room1) {
		// An early return leaves returnAll pending.
		if (!known || lobby == null || room0 == null || room1 == null) return List.of();
		List<Move> moves = new ArrayList<>();
		if (returnAll) {
			returnAll = false;
			channels.forEach((user, channel) -> {
				if (channel.equals(room0) || channel.equals(room1)) moves.add(new Move(user, lobby));
			});
		}
		// A user whose deployment ended or changed team may be routed again next time.
		routed.entrySet().removeIf(entry -> !entry.getValue().equals(teams.get(entry.getKey())));
		teams.forEach((user, team) -> {
			// Only users sitting in Lobby are moved. A user already elsewhere is not marked as
			// routed, so joining Lobby later still routes them.
			if ((team == 0 || team == 1) && !routed.containsKey(user) && lobby.equals(channels.get(user))) {
				moves.add(new Move(user, team == 0 ? room0 : room1));
				routed.put(user, team);
			}
		});
		// The gateway confirms each move later; until then the expected channel is assumed.
		for (Move move : moves) channels.put(move.user(), move.channel());
		return moves;
	}
}

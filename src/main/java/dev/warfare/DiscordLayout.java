/*
 * Creates and keeps in step a fixed set of Discord categories, channels and pinned panel messages
 * for one guild, using only the injected Api for REST calls. The constructor loads a per-guild
 * JSON file that maps keys to Discord ids. setup() then fetches the bot user, channels and roles,
 * ensures every category and then every channel, publishes community content and posts the status.
 * ensure() and panel() each find an existing object, or create one, and record its id in both
 * memory and the file. The permission builders read roles and botId, so setup() must fill them
 * before any overwrite is built.
 */
package dev.warfare;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Owns the idempotent Discord channel, role and panel state for one guild. */
final class DiscordLayout {
	/**
	 * Single REST entry point: an HTTP method, a path relative to the API root and an optional
	 * JSON body (null for GET and PUT here); callers below read DiscordRest.Failure.status as the
	 * HTTP status of a failed call.
	 */
	interface Api { JsonElement call(String method, String path, JsonElement body) throws Exception; }
	/**
	 * Type 0 entries get a topic and slow mode and type 2 entries get neither; readOnly picks the
	 * information overwrites and turns slow mode off.
	 */
	record Channel(String name, int type, String group, String topic, boolean readOnly) {}

	/**
	 * Permission code picks groups by index (0 information, 1 community, 2 voice, 3 field manual,
	 * 4 support, 5 command), so reordering changes access; a renamed group gets a new "group:" key
	 * and is matched by name again.
	 */
	static final List<String> GROUPS = List.of(
			"🌿 WARFARE • INFORMATION", "💬 WARFARE • COMMUNITY", "🎧 WARFARE • VOICE",
			"📚 WARFARE • FIELD MANUAL", "🛠 WARFARE • SUPPORT", "🔒 WARFARE • COMMAND");
	/**
	 * Setup runs in this order and keys each channel by its name here; roles-and-alerts sits in
	 * group 0 although it is listed later.
	 */
	static final List<Channel> CHANNELS = List.of(
			new Channel("welcome", 0, GROUPS.get(0), "Start here • Server details and your first deployment", true),
			new Channel("rules", 0, GROUPS.get(0), "Community rules • Fair play and respect", true),
			new Channel("announcements", 0, GROUPS.get(0), "Updates, events and community news", true),
			new Channel("server-status", 0, GROUPS.get(0), "Live battlefield and match status", true),
			new Channel("downloads", 0, GROUPS.get(0), "Get the current Warfare mod", true),
			new Channel("minecraft-verification", 0, GROUPS.get(0), "Private account verification • /warfare-link only • no public messages", true),
			new Channel("general", 0, GROUPS.get(1), "Talk with the community", false),
			new Channel("squad-finder", 0, GROUPS.get(1), "Find teammates and plan your next deployment", false),
			new Channel("media", 0, GROUPS.get(1), "Share screenshots, clips and battlefield builds", false),
			new Channel("Lobby", 2, GROUPS.get(2), "", false),
			new Channel("Russia Squad", 2, GROUPS.get(2), "", false),
			new Channel("Ukraine Squad", 2, GROUPS.get(2), "", false),
			new Channel("class-guide", 0, GROUPS.get(3), "Four classes • strengths, equipment and tradeoffs", true),
			new Channel("battlefield-guide", 0, GROUPS.get(3), "Objectives, deployment, squad tactics and map voting", true),
			new Channel("roles-and-alerts", 0, GROUPS.get(0), "Existing community roles • contact staff for access and alerts", true),
			new Channel("help-and-questions", 0, GROUPS.get(4), "Installation and gameplay help • never share passwords or tokens", false),
			new Channel("bug-reports", 0, GROUPS.get(4), "Reproduction steps, version, screenshots and sanitized logs", false),
			new Channel("suggestions", 0, GROUPS.get(4), "Gameplay and map ideas • explain the problem and proposed improvement", false),
			new Channel("map-workshop", 0, GROUPS.get(1), "Share battlefield builds and schematic ideas", false),
			new Channel("events", 0, GROUPS.get(1), "Find play sessions • organizers post real dates and time zones", false),
			new Channel("staff-operations", 0, GROUPS.get(5), "Private coordination for existing staff roles", false),
			new Channel("playtest-planning", 0, GROUPS.get(5), "Private testing for existing Playtester and staff roles", false));

	private final Api api;
	private final DiscordSettings settings;
	private final Path file;
	/**
	 * Mirror of the layout file: channel keys map to channel ids and "message:" keys map to panel
	 * message ids.
	 */
	private JsonObject saved = new JsonObject();
	/**
	 * Holds channel and category ids only; message ids stay in saved.
	 */
	private final Map<String, String> ids = new HashMap<>();
	/**
	 * Null until setup() or the first panel() call fetches the bot user.
	 */
	private String botId;
	/**
	 * Starts empty, so an empty status on the first updateStatus() call is skipped and nothing is
	 * posted.
	 */
	private String lastStatus = "";
	/**
	 * Empty until setup(), so addRoles() and roleDirectory() find no roles before then.
	 */
	private JsonArray roles = new JsonArray();
	private TeamNames teamNames = TeamNames.DEFAULT;

	/** Sets the team names used for the squad voice channels. */
	void teamNames(TeamNames names) { teamNames = names; }

	DiscordLayout(Api api, DiscordSettings settings, Path directory) throws Exception {
		this.api = api;
		this.settings = settings;
		// One file per guild id, so several guilds can share a directory.
		this.file = directory.resolve("discord-layout-" + settings.guildId() + ".json");
		if (Files.exists(file)) {
			// A file whose root is not a JSON object makes the constructor throw.
			saved = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
			for (Map.Entry<String, JsonElement> entry : saved.entrySet())
				if (!entry.getKey().startsWith("message:")) ids.put(entry.getKey(), entry.getValue().getAsString());
		}
	}

	/**
	 * Categories go first so that ids holds each parent id when the channels are built; existing
	 * grows as ensure() creates channels.
	 */
	void setup(String status) throws Exception {
		botId = api.call("GET", "/users/@me", null).getAsJsonObject().get("id").getAsString();
		JsonArray existing = api.call("GET", "/guilds/" + settings.guildId() + "/channels", null).getAsJsonArray();
		roles = api.call("GET", "/guilds/" + settings.guildId() + "/roles", null).getAsJsonArray();
		for (String group : GROUPS) {
			JsonObject payload = new JsonObject();
			payload.addProperty("name", group); payload.addProperty("type", 4);
			payload.add("permission_overwrites", permissions(group, false));
			ensure("group:" + group, group, 4, null, payload, existing);
		}
		for (Channel channel : CHANNELS) {
			// The parent id is always present, because the group loop above ran ensure() on every
			// group in GROUPS.
			String parent = ids.get("group:" + channel.group());
			JsonObject payload = new JsonObject();
			// The two squad channels are renamed from teamNames, but their key stays the list
			// name, so a saved id keeps pointing the rename at the same channel.
			payload.addProperty("name", (channel.name().equals("Russia Squad")
					? teamNames.name(0) : channel.name().equals("Ukraine Squad")
					? teamNames.name(1) : channel.name()));
			payload.addProperty("type", channel.type()); payload.addProperty("parent_id", parent);
			if (channel.type() == 0) {
				payload.addProperty("topic", channel.topic());
				// Writable text channels get a 3-second slow mode; read-only ones get none.
				payload.addProperty("rate_limit_per_user", channel.readOnly() ? 0 : 3);
			}
			// The verification channel is checked first, then the command group (where only
			// playtest-planning also admits the playtester role), then read-only channels, and
			// every other channel gets its category's overwrites.
			payload.add("permission_overwrites", channel.name().equals("minecraft-verification")
					? verificationOverwrites(settings.guildId(), botId)
					: channel.group().equals(GROUPS.get(5))
					? permissions(channel.group(), channel.name().equals("playtest-planning"))
					: channel.readOnly() ? informationPermissions()
					: categoryOverwrites(settings.guildId(), botId, channel.group()));
			ensure(channel.name(), channel.name(), channel.type(), parent, payload, existing);
		}
		DiscordCommunityContent.publish(this);
		updateStatus(status);
	}

	/**
	 * An empty URL gives a fallback sentence; otherwise it returns a Markdown link.
	 */
	String downloadLink() {
		return settings.downloadUrl().isEmpty() ? "Ask staff for the current download URL."
				: "[Download the current mod](" + settings.downloadUrl() + ")";
	}

	/**
	 * Backticks are stripped so the address cannot close the inline code span early, for example
	 * a`b becomes `ab`.
	 */
	String address() { return settings.minecraftAddress().isEmpty()
			? "Ask an operator for the server address." : "`" + settings.minecraftAddress().replace("`", "") + "`"; }

	static JsonArray categoryOverwrites(String guildId, String botId, String group) {
		JsonArray array = overwrites(guildId, botId);
		JsonObject everyone = array.get(0).getAsJsonObject();
		if (group.equals(GROUPS.get(1)) || group.equals(GROUPS.get(4))) { everyone.addProperty("allow", "117824"); everyone.addProperty("deny", "0"); }
		else if (group.equals(GROUPS.get(2))) { everyone.addProperty("allow", "3212352"); everyone.addProperty("deny", "0"); }
		return array; // other groups keep the base overwrites
	}

	static JsonArray overwrites(String guildId, String botId) {
		JsonArray array = new JsonArray();
		JsonObject everyone = new JsonObject(); everyone.addProperty("id", guildId); everyone.addProperty("type", 0);
		everyone.addProperty("allow", "66624"); everyone.addProperty("deny", "2048"); array.add(everyone);
		JsonObject bot = new JsonObject(); bot.addProperty("id", botId); bot.addProperty("type", 1);
		bot.addProperty("allow", "84992"); bot.addProperty("deny", "0"); array.add(bot);
		return array;
	}

	static JsonArray verificationOverwrites(String guildId, String botId) {
		JsonArray array = overwrites(guildId, botId);
		JsonObject everyone = array.get(0).getAsJsonObject();
		// Everyone may read the channel and use application commands, but may not post or use threads.
		everyone.addProperty("allow", Long.toString((1L << 10) | (1L << 16) | (1L << 31)));
		everyone.addProperty("deny", Long.toString((1L << 11) | (1L << 35) | (1L << 36) | (1L << 38)));
		return array;
	}

	/**
	 * Null before setup() has run and when the saved file has no such entry.
	 */
	String verificationChannel() { return ids.get("minecraft-verification"); }

	/**
	 * Builds a channel mention; an unknown name yields "<#null>".
	 */
	String channel(String name) { return "<#" + ids.get(name) + ">"; }

	String roleDirectory() {
		StringBuilder out = new StringBuilder();
		for (JsonElement element : roles) {
			JsonObject role = element.getAsJsonObject(); String name = role.get("name").getAsString();
			if ((role.has("managed") && role.get("managed").getAsBoolean()) || name.equals("@everyone")) continue;
			out.append("• <@&").append(role.get("id").getAsString()).append("> — ").append(switch (name.toLowerCase(Locale.ROOT)) {
				case "owner" -> "Community owner";
				case "admin" -> "Server administration";
				case "moderator" -> "Community moderation";
				case "developer" -> "Development and technical discussion";
				case "playtester" -> "Testing and feedback";
				case "member" -> "Community member";
				case "announcements" -> "Optional announcement alerts";
				case "playtest alerts" -> "Optional playtest alerts";
				case "lobby" -> "Linked account online outside active deployment";
				case "russia", "ukraine" -> "Linked account active on a map team";
				default -> "Existing community role";
			}).append("\n");
		}
		return out.isEmpty() ? "Ask staff about the server’s existing roles." : out.toString();
	}

	/**
	 * Base overwrites plus the owner, admin and moderator roles; developer is left out.
	 */
	private JsonArray informationPermissions() {
		JsonArray array = overwrites(settings.guildId(), botId);
		addRoles(array, false, true);
		return array;
	}

	private JsonArray permissions(String group, boolean playtest) {
		if (!group.equals(GROUPS.get(5))) return group.equals(GROUPS.get(0)) || group.equals(GROUPS.get(3))
				? informationPermissions() : categoryOverwrites(settings.guildId(), botId, group);
		JsonArray array = overwrites(settings.guildId(), botId);
		JsonObject everyone = array.get(0).getAsJsonObject();
		everyone.addProperty("allow", "0");
		everyone.addProperty("deny", "1024"); // VIEW_CHANNEL
		addRoles(array, playtest, false);
		return array;
	}

	/**
	 * Matches role names case-insensitively, skips managed roles and gives each admitted role the
	 * same allow value.
	 */
	private void addRoles(JsonArray array, boolean playtest, boolean excludeDeveloper) {
		for (JsonElement element : roles) {
			JsonObject role = element.getAsJsonObject();
			if (role.has("managed") && role.get("managed").getAsBoolean()) continue;
			String name = role.get("name").getAsString().toLowerCase(Locale.ROOT);
			// && binds tighter than ||, so developer counts as staff only when excludeDeveloper is
			// false.
			boolean staff = Set.of("owner", "admin", "moderator").contains(name) || !excludeDeveloper && name.equals("developer");
			if (!staff && !(playtest && name.equals("playtester"))) continue;
			JsonObject overwrite = new JsonObject(); overwrite.addProperty("id", role.get("id").getAsString());
			overwrite.addProperty("type", 0); overwrite.addProperty("allow", "117824"); overwrite.addProperty("deny", "0");
			array.add(overwrite);
		}
	}

	/**
	 * Finds the channel by its saved id, or else by name, type and parent; then it either creates
	 * the channel or patches it with the payload and records the id under key.
	 */
	private void ensure(String key, String name, int type, String parent, JsonObject payload, JsonArray existing) throws Exception {
		JsonObject found = null; String foundId = saved.has(key) ? saved.get(key).getAsString() : null;
		for (JsonElement element : existing) {
			JsonObject candidate = element.getAsJsonObject();
			// With a saved id, both the id and the type must match. Without one, a missing or
			// JSON-null parent_id counts as a null parent, which is how top-level categories
			// match.
			boolean match = foundId != null ? candidate.get("id").getAsString().equals(foundId) && candidate.get("type").getAsInt() == type
					: candidate.get("name").getAsString().equals(name) && candidate.get("type").getAsInt() == type
					&& Objects.equals(parent, candidate.has("parent_id") && !candidate.get("parent_id").isJsonNull() ? candidate.get("parent_id").getAsString() : null);
			if (match) { found = candidate; break; }
		}
		// The saved id no longer exists: fall back to a channel with the same name, type and parent
		// before creating a new one.
		if (found == null && foundId != null) {
			for (JsonElement element : existing) {
				JsonObject candidate = element.getAsJsonObject();
				if (candidate.get("name").getAsString().equals(name) && candidate.get("type").getAsInt() == type
						&& Objects.equals(parent, candidate.has("parent_id") && !candidate.get("parent_id").isJsonNull()
						? candidate.get("parent_id").getAsString() : null)) { found = candidate; break; }
			}
		}
		JsonObject result;
		if (found == null) {
			result = api.call("POST", "/guilds/" + settings.guildId() + "/channels", payload).getAsJsonObject();
			// Adding the new channel to existing lets later ensure() calls in the same setup() see
			// it.
			existing.add(result);
		} else {
			// The copy leaves the caller's payload intact, and the type field is dropped from the
			// patch so the found channel keeps its type.
			JsonObject patch = payload.deepCopy(); patch.remove("type");
			result = api.call("PATCH", "/channels/" + found.get("id").getAsString(), patch).getAsJsonObject();
		}
		// The file is rewritten after every channel, so a failure partway through keeps the ids
		// already made.
		String id = result.get("id").getAsString(); ids.put(key, id); saved.addProperty(key, id); save();
	}

	/**
	 * Only the "status" footer also fills content, capped at 1900 chars; the embed description is
	 * capped at 4096 chars, so 5000 chars become 4096. The empty parse list stops any mention from
	 * pinging anyone.
	 */
	static JsonObject message(String title, String description, String footer) {
		JsonObject payload = new JsonObject();
		payload.addProperty("content", footer.equals("status") ? description.substring(0, Math.min(1900, description.length())) : "");
		JsonArray embeds = new JsonArray(); JsonObject embed = new JsonObject();
		embed.addProperty("title", "🌿 " + title);
		embed.addProperty("description", description.substring(0, Math.min(4096, description.length())));
		embed.addProperty("color", 0x57B66B); JsonObject foot = new JsonObject();
		foot.addProperty("text", "Warfare • " + footer); embed.add("footer", foot); embeds.add(embed);
		payload.add("embeds", embeds);
		JsonObject mentions = new JsonObject(); mentions.add("parse", new JsonArray());
		payload.add("allowed_mentions", mentions); return payload;
	}

	/**
	 * The embed footer text identifies the panel when no usable saved message id exists; payload
	 * must carry embeds[0].footer.text, as message() builds.
	 */
	void panel(String key, JsonObject payload) throws Exception {
		if (botId == null) botId = api.call("GET", "/users/@me", null).getAsJsonObject().get("id").getAsString();
		String channel = ids.get(key), savedKey = "message:" + key, footer = payload.getAsJsonArray("embeds").get(0)
				.getAsJsonObject().getAsJsonObject("footer").get("text").getAsString();
		String messageId = null;
		// Reuse the saved message if the bot still owns it; otherwise look for a recent bot message
		// with the same embed footer.
		if (saved.has(savedKey)) try {
			// A 404 means the saved message is gone and the search falls through to the scan; any
			// other failure propagates. A message by another author is not reused.
			JsonObject existing = api.call("GET", "/channels/" + channel + "/messages/" + saved.get(savedKey).getAsString(), null).getAsJsonObject();
			if (existing.getAsJsonObject("author").get("id").getAsString().equals(botId)) messageId = existing.get("id").getAsString();
		} catch (DiscordRest.Failure exception) { if (exception.status != 404) throw exception; }
		if (messageId == null) {
			// Only the newest 100 messages are scanned for a bot-authored embed with the same
			// footer.
			for (JsonElement element : api.call("GET", "/channels/" + channel + "/messages?limit=100", null).getAsJsonArray()) {
				JsonObject message = element.getAsJsonObject();
				if (!message.has("author") || !message.getAsJsonObject("author").get("id").getAsString().equals(botId)) continue;
				JsonArray embeds = message.getAsJsonArray("embeds"); if (embeds == null || embeds.isEmpty()) continue;
				JsonObject embed = embeds.get(0).getAsJsonObject(); if (!embed.has("footer")) continue;
				if (footer.equals(embed.getAsJsonObject("footer").get("text").getAsString())) {
					messageId = message.get("id").getAsString(); break;
				}
			}
		}
		if (messageId != null) api.call("PATCH", "/channels/" + channel + "/messages/" + messageId, payload);
		else {
			// The nonce comes from the guild and key, so a retried post of the same panel carries
			// the same nonce. The payload is changed in place.
			payload.addProperty("nonce", nonce(settings.guildId() + ":" + key)); payload.addProperty("enforce_nonce", true);
			messageId = api.call("POST", "/channels/" + channel + "/messages", payload).getAsJsonObject().get("id").getAsString();
		}
		// The id is saved before pinning, so a failed pin still leaves the message reusable.
		saved.addProperty(savedKey, messageId); save();
		// A 403 or 404 from pinning is ignored and the panel stays unpinned; other failures
		// propagate.
		try { api.call("PUT", "/channels/" + channel + "/messages/pins/" + messageId, null); }
		catch (DiscordRest.Failure exception) { if (exception.status != 403 && exception.status != 404) throw exception; }
	}

	void updateStatus(String status) throws Exception {
		// Repeating the last status makes no call.
		if (status.equals(lastStatus)) return;
		// Blank text shows a startup notice, but lastStatus stores the raw status.
		JsonObject payload = message("BATTLEFIELD STATUS", status.isBlank() ? "Minecraft server is starting." : status, "status");
		boolean updated = false;
		// This fast path patches the saved message directly without an author check; a 404 falls
		// back to panel(), which searches for the footer "Warfare • status".
		if (saved.has("message:server-status") && ids.containsKey("server-status")) try {
			api.call("PATCH", "/channels/" + ids.get("server-status") + "/messages/" + saved.get("message:server-status").getAsString(), payload);
			updated = true;
		} catch (DiscordRest.Failure exception) { if (exception.status != 404) throw exception; }
		if (!updated) panel("server-status", payload); lastStatus = status;
	}

	/**
	 * Posts a welcome for a human member; members without a user object and bot accounts are
	 * skipped.
	 */
	void welcome(JsonObject member) throws Exception {
		JsonObject user = member.getAsJsonObject("user");
		if (user == null || user.has("bot") && user.get("bot").getAsBoolean()) return;
		String id = user.get("id").getAsString();
		// Only 1 to 20 digits without a leading zero pass, so nothing else is embedded in the
		// mention.
		if (!id.matches("[1-9][0-9]{0,19}")) return;
		JsonObject payload = message("WELCOME TO THE SQUAD",
				"<@" + id + ">, welcome to **Warfare**!\n\nStart in <#" + ids.get("welcome") + "> and say hello in <#"
						+ ids.get("general") + ">. Your next squad is waiting.", "welcome-member");
		// The guild, user and join time form the nonce, so a repeat of the same join event posts
		// with the same nonce; a missing joined_at uses "join".
		payload.addProperty("nonce", nonce(settings.guildId() + ":" + id + ":" + (member.has("joined_at") ? member.get("joined_at").getAsString() : "join")));
		payload.addProperty("enforce_nonce", true);
		api.call("POST", "/channels/" + ids.get("welcome") + "/messages", payload);
	}

	/**
	 * Returns the first 24 hex characters (12 bytes) of the SHA-256 digest of the UTF-8 value.
	 */
	static String nonce(String value) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))).substring(0, 24);
	}

	/**
	 * Writes a pretty-printed temporary sibling file and then moves it over the layout file,
	 * creating the directory if it is missing.
	 */
	private void save() throws Exception {
		Files.createDirectories(file.getParent()); Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
		Files.writeString(tmp, new GsonBuilder().setPrettyPrinting().create().toJson(saved));
		Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
	}
}

package dev.warfare;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Minecraft-to-Discord account links for one guild, kept in {@code discord-links-<guild>.json}
 * beside the layout file. Each account links to at most one Discord user and back. Link codes are
 * private, single use, valid five minutes and kept only in memory. Rule breaks throw
 * IllegalArgumentException or IllegalStateException with a message for the user; a failed write
 * throws IOException and changes nothing.
 */
final class DiscordLinks {
	/**
	 * Five minutes in milliseconds.
	 */
	static final long CODE_MILLIS = 5 * 60_000;

	private record Pending(UUID player, long expires) {}

	private static final SecureRandom CODES = new SecureRandom();
	private final Path file;
	private final Map<UUID, String> links = new LinkedHashMap<>();
	private final Map<String, Pending> codes = new HashMap<>();

	/** Reads the saved links; a damaged file throws. */
	DiscordLinks(Path directory, String guildId) throws IOException {
		file = directory.resolve("discord-links-" + guildId + ".json");
		if (!Files.exists(file)) return;
		try {
			for (Map.Entry<String, JsonElement> entry : JsonParser.parseString(Files.readString(file)).getAsJsonObject().entrySet()) {
				String user = entry.getValue().getAsString();
				// A user id is 1–20 digits with no leading zero. A user listed twice breaks the
				// one-to-one rule and counts as damage.
				if (!user.matches("[1-9][0-9]{0,19}") || links.containsValue(user)) throw new IOException("Damaged Discord links");
				links.put(UUID.fromString(entry.getKey()), user);
			}
		} catch (RuntimeException exception) {
			throw new IOException("Damaged Discord links", exception);
		}
	}

	/** Issues a fresh code for the player; an earlier unused code of the player stops working. */
	synchronized String issue(UUID player, long now) {
		// Also purges every expired code. Codes leave the map only here, on redeem and on unlink.
		codes.values().removeIf(pending -> pending.player().equals(player) || pending.expires() <= now);
		byte[] bytes = new byte[16];
		CODES.nextBytes(bytes);
		// 16 random bytes give 32 lowercase hex characters.
		String code = HexFormat.of().formatHex(bytes);
		codes.put(code, new Pending(player, now + CODE_MILLIS));
		return code;
	}

	/** Links the Discord user to the code's account, replacing earlier links of either side. */
	synchronized void redeem(String discordUser, String code, long now) throws IOException {
		if (!discordUser.matches("[1-9][0-9]{0,19}")) throw new IllegalArgumentException("Invalid Discord user.");
		// Stripped and lowercased so a code pasted with spaces or in upper case still matches.
		String key = code == null ? "" : code.strip().toLowerCase(Locale.ROOT);
		Pending pending = codes.get(key);
		if (pending == null) throw new IllegalArgumentException("Unknown link code. Run /warfare discord link in Minecraft for a new code.");
		if (pending.expires() <= now) {
			// An expired code is dropped on its first use attempt.
			codes.remove(key);
			throw new IllegalStateException("Link code expired. Run /warfare discord link in Minecraft for a new code.");
		}
		Map<UUID, String> next = new LinkedHashMap<>(links);
		// Drops the Discord user's link to any other account. put then replaces the player's own
		// earlier link.
		next.values().remove(discordUser);
		next.put(pending.player(), discordUser);
		save(next);
		// Removed only after a successful save, so a failed write leaves the code usable.
		codes.remove(key);
	}

	/** Removes the player's link and pending codes; returns the Discord user that was linked, or null. */
	synchronized String unlink(UUID player) throws IOException {
		// Pending codes go even when no link exists.
		codes.values().removeIf(pending -> pending.player().equals(player));
		if (!links.containsKey(player)) return null;
		Map<UUID, String> next = new LinkedHashMap<>(links);
		String user = next.remove(player);
		save(next);
		return user;
	}

	/** Removes the Discord user's link; returns the Minecraft account that was linked, or null. */
	synchronized UUID unlinkDiscord(String discordUser) throws IOException {
		for (Map.Entry<UUID, String> entry : links.entrySet()) {
			if (!entry.getValue().equals(discordUser)) continue;
			Map<UUID, String> next = new LinkedHashMap<>(links);
			next.remove(entry.getKey());
			save(next);
			// Returns at once, since save has just rebuilt links and iterating further would fail.
			return entry.getKey();
		}
		return null;
	}

	/** The player's Discord user id, or null. */
	synchronized String user(UUID player) {
		return links.get(player);
	}

	/** A copy of every link, Minecraft account to Discord user. */
	synchronized Map<UUID, String> linked() {
		// An unmodifiable snapshot, so callers can read it without holding the lock.
		return Map.copyOf(links);
	}

	/** Writes to a temp file first; the links in memory change only after the write succeeded. */
	private void save(Map<UUID, String> next) throws IOException {
		JsonObject json = new JsonObject();
		next.forEach((player, user) -> json.addProperty(player.toString(), user));
		Files.createDirectories(file.getParent());
		Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
		Files.writeString(tmp, new GsonBuilder().setPrettyPrinting().create().toJson(json));
		Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
		// Memory changes only after the move succeeded.
		links.clear();
		links.putAll(next);
	}
}

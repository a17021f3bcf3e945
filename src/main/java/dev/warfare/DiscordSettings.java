package dev.warfare;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Properties;

/**
 * Private Discord bot settings from {@code discord.properties} in the Warfare config folder. A
 * missing file is written once with the bot disabled. Records compare by value, so the bot
 * reconnects exactly when a value changes.
 */
record DiscordSettings(boolean enabled, String token, String guildId, boolean autoSetup,
		boolean welcomeMessages, String downloadUrl, String minecraftAddress) {
	/**
	 * Every field is stripped here, so stray spaces in the file never reach Discord or the
	 * equality check. Null fields are not accepted; load always passes strings.
	 */
	DiscordSettings {
		token = token.strip();
		guildId = guildId.strip();
		downloadUrl = downloadUrl.strip();
		minecraftAddress = minecraftAddress.strip();
		// The token and guild id are checked only when the bot is enabled, so a disabled file may
		// leave them empty.
		if (enabled && token.isEmpty()) throw new IllegalArgumentException("Discord token missing");
		// The guild id names the layout and link files, so only a snowflake is accepted.
		if (enabled && !guildId.matches("[1-9][0-9]{0,19}")) throw new IllegalArgumentException("Invalid Discord guild id");
		// The download URL is checked even while disabled. URI.create throws
		// IllegalArgumentException on bad syntax, the same type as the other rejections.
		if (!downloadUrl.isEmpty()) {
			URI uri = URI.create(downloadUrl);
			if (!"https".equals(uri.getScheme()) && !"http".equals(uri.getScheme()) || uri.getHost() == null
					|| downloadUrl.contains(")"))
				throw new IllegalArgumentException("Invalid Discord download URL");
		}
	}

	static DiscordSettings load(Path root) throws Exception {
		Files.createDirectories(root);
		Path file = root.resolve("discord.properties");
		Properties properties = new Properties();
		// Only a missing file gets defaults written. A file with absent keys falls back to the
		// same defaults below.
		if (Files.exists(file)) try (InputStream in = Files.newInputStream(file)) { properties.load(in); }
		else {
			properties.setProperty("enabled", "false");
			properties.setProperty("token", "");
			properties.setProperty("guildId", "");
			properties.setProperty("autoSetup", "true");
			properties.setProperty("welcomeMessages", "true");
			properties.setProperty("downloadUrl", "");
			properties.setProperty("minecraftAddress", "");
			// CREATE_NEW throws if the file appeared after the exists check, so an existing file
			// is never overwritten.
			try (OutputStream out = Files.newOutputStream(file, StandardOpenOption.CREATE_NEW)) {
				properties.store(out, "Warfare Discord bot. Keep token private. Changes apply within ten seconds.");
			}
			try {
				// Filesystems without POSIX permissions keep their default access; the error is
				// ignored.
				Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------"));
			} catch (UnsupportedOperationException ignored) {
			}
		}
		// parseBoolean is true only for "true" in any case; any other text means false.
		return new DiscordSettings(Boolean.parseBoolean(properties.getProperty("enabled", "false").strip()),
				properties.getProperty("token", ""), properties.getProperty("guildId", ""),
				Boolean.parseBoolean(properties.getProperty("autoSetup", "true").strip()),
				Boolean.parseBoolean(properties.getProperty("welcomeMessages", "true").strip()),
				properties.getProperty("downloadUrl", ""), properties.getProperty("minecraftAddress", ""));
	}

	/** The token never appears in logs. */
	@Override
	public String toString() {
		return "DiscordSettings[enabled=" + enabled + ", guildId=" + guildId + "]";
	}
}

package dev.warfare;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** User-facing result of a Discord-link request, optionally carrying a private link code. */
record DiscordLinkResult(String message, String code, boolean error) {
	/**
	 * A code must be 32 lowercase hex characters, and an error result can never carry one, so a
	 * failure cannot leak a code.
	 */
	DiscordLinkResult { if (message == null || code != null && !code.matches("[a-f0-9]{32}") || error && code != null) throw new IllegalArgumentException("Invalid Discord link response"); }

	static DiscordLinkResult notice(String message) { return new DiscordLinkResult(message, null, false); }
	static DiscordLinkResult failure(String message) { return new DiscordLinkResult(message, null, true); }
	static DiscordLinkResult issued(String code) {
		return new DiscordLinkResult("In Discord use /warfare-link code:<your code> within five minutes. Keep the code private.", code, false);
	}

	boolean hasCode() { return code != null; }

	/** Send the code to the player's client clipboard only when automatic copying is enabled. */
	Optional<Network.DiscordClipboard> clipboard(UUID player, boolean automatic) {
		// The clipboard packet is built only when a code exists, copying is enabled and the player
		// is known.
		return hasCode() && automatic && player != null ? Optional.of(new Network.DiscordClipboard(player, code)) : Optional.empty();
	}

	/** @return empty when the code is handled by the clipboard and must not be echoed in chat. */
	Optional<MutableComponent> serverMessage(boolean automaticClipboardHandled) {
		// When the client already received the code, nothing is echoed so the code never appears
		// in chat.
		if (hasCode() && automaticClipboardHandled) return Optional.empty();
		MutableComponent component = error ? Messages.error(message) : Messages.info(message);
		if (hasCode()) component.m_7220_(Messages.copyCode(code))
				.m_7220_(Component.m_237113_(" Click COPY CODE to copy it.")
						.m_130940_(ChatFormatting.GRAY));
		return Optional.of(component);
	}

	/**
	 * The message and code are omitted so logging the result cannot reveal the code.
	 */
	@Override
	public String toString() { return "DiscordLinkResult[error=" + error + ", code=" + (hasCode() ? "<redacted>" : "none") + "]"; }
}

package dev.warfare;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Bot-authorised calls to the Discord REST API, one request at a time on the caller's thread. A
 * rate-limited request (429) waits the time Discord names and is tried again; any other status
 * outside 2xx throws {@link Failure}. Work for replaced settings stops before each request.
 */
final class DiscordRest implements DiscordLayout.Api {
	/**
	 * Paths passed to call are appended to this base, so they start with a slash.
	 */
	static final String API = "https://discord.com/api/v10";
	/**
	 * One client is shared by every instance. Each request also gets its own 15 s timeout below,
	 * so a stalled connect or answer ends with an exception.
	 */
	private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).build();
	/**
	 * With 3 attempts a request waits out a 429 at most twice; a third 429 throws Failure(429).
	 */
	private static final int ATTEMPTS = 3;

	/** A Discord answer outside 2xx; {@code status} is the HTTP status callers branch on. */
	static final class Failure extends Exception {
		final int status;

		Failure(int status) {
			super("Discord request failed with HTTP " + status);
			this.status = status;
		}
	}

	private final String token;
	private final BooleanSupplier active;

	DiscordRest(String token, BooleanSupplier active) {
		this.token = token;
		this.active = active;
	}

	@Override
	public JsonElement call(String method, String path, JsonElement body) throws Exception {
		for (int attempt = 1; ; attempt++) {
			// Checked before every attempt, retries included, so a request stuck on rate limits
			// stops once the settings are replaced.
			if (!active.getAsBoolean()) throw new IllegalStateException("Discord settings changed");
			HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(API + path))
					.timeout(Duration.ofSeconds(15))
					.header("Authorization", "Bot " + token);
			if (body == null) request.method(method, HttpRequest.BodyPublishers.noBody());
			else request.header("Content-Type", "application/json")
					.method(method, HttpRequest.BodyPublishers.ofString(body.toString()));
			HttpResponse<String> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
			int status = response.statusCode();
			if (status == 429 && attempt < ATTEMPTS) {
				Thread.sleep(retryAfter(response));
				continue;
			}
			if (status < 200 || status >= 300) throw new Failure(status);
			// A 204 or a blank body gives JsonNull, because parsing an empty string would fail.
			return status == 204 || response.body().isBlank() ? JsonNull.INSTANCE : JsonParser.parseString(response.body());
		}
	}

	/** Discord gives the wait in seconds (fractions allowed); it is held to 0.1 to 30 s. */
	private static long retryAfter(HttpResponse<String> response) {
		try {
			// A missing header counts as 1 s. Examples: "2.5" waits 2500 ms, "0" waits 100 ms and
			// "120" waits 30000 ms.
			double seconds = Double.parseDouble(response.headers().firstValue("Retry-After").orElse("1"));
			return (long) (Math.max(0.1, Math.min(30, seconds)) * 1000);
		} catch (NumberFormatException exception) {
			// An unparsable header waits 1 s.
			return 1000;
		}
	}
}

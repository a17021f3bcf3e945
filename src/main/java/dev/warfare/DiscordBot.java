/*
 * Runs a Discord gateway client alongside the Minecraft game. It reloads settings every ten
 * seconds and keeps one WebSocket session alive with heartbeats, resume and backoff. Gateway
 * events are routed to channel setup, welcome messages, voice tracking and slash-command account
 * linking. Connection state lives on the single worker thread: WebSocket callbacks and HTTP
 * completions hand their results back through enqueue, and a generation counter lets stale
 * callbacks be dropped. Slower REST work runs on separate executors (community setup, status and
 * greetings; game role sync; interaction replies), while game-side callers push player, squad and
 * team snapshots that are stored and forwarded to the current sync object.
 */
package dev.warfare;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * AutoCloseable so the owner can stop every executor and drop the socket with one call.
 */
final class DiscordBot implements AutoCloseable {
  private static final System.Logger LOG = System.getLogger("Warfare Discord");

  /**
   * The event thread: poll, parsed gateway messages, heartbeats and every enqueue'd task run here
   * one after another, which is why the non-volatile connection fields below are used without
   * locks. Daemon, so it does not keep the JVM alive.
   */
  private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(task -> {
    Thread thread = new Thread(task, "warfare-discord");
    thread.setDaemon(true);
    return thread;
  });
  /**
   * Shared by the gateway lookup, the WebSocket and interaction callbacks; the 15-second limit
   * covers connecting only, and each request sets its own timeout.
   */
  private final HttpClient http = HttpClient.newBuilder()
      .connectTimeout(Duration.ofSeconds(15)).build();
  /**
   * Tail of the chain of outgoing gateway frames. Each send waits on it so only one text frame is
   * in flight, as the JDK WebSocket requires; disconnect resets it.
   */
  private CompletableFuture<Void> outgoing = CompletableFuture.completedFuture(null);
  /**
   * A ScheduledThreadPoolExecutor rather than the factory method, so greet can read its queue
   * length and shed welcome work.
   */
  private final ScheduledThreadPoolExecutor communityWorker = new ScheduledThreadPoolExecutor(1, task -> {
    Thread thread = new Thread(task, "warfare-discord-community");
    thread.setDaemon(true);
    return thread;
  });
  /**
   * Ticks the game sync on its own thread so slow role or voice REST calls cannot delay gateway
   * heartbeats.
   */
  private final ScheduledExecutorService gameWorker = Executors.newSingleThreadScheduledExecutor(task -> {
    Thread thread = new Thread(task, "warfare-discord-game-sync");
    thread.setDaemon(true);
    return thread;
  });
  /**
   * Built on communityWorker and published from the worker only while configEpoch still matches;
   * null while setup is unfinished or after a reset.
   */
  private volatile DiscordLayout layout;
  /**
   * Bumped on each settings change, loss of the target guild or invalid config; background tasks
   * capture it and discard their result once it has moved.
   */
  private volatile long configEpoch;
  /**
   * Blocks a second layout build while one is running on communityWorker.
   */
  private volatile boolean layoutPending;
  private Path directory;
  /**
   * Earliest time for the next setup attempt after a failure.
   */
  private long setupRetry;
  /**
   * Time of the last queue-full warning, limiting it to one per minute.
   */
  private long lastWelcomeDrop;
  /**
   * Status pushes are paused until this time after a failure.
   */
  private volatile long statusRetryAt;
  /**
   * Latest summary from the game, pushed to the status channel each second and used when setup
   * builds panels.
   */
  private volatile String minecraftStatus = "Minecraft server is starting.";
  /**
   * Recent user:join keys already greeted, in insertion order so the oldest can be evicted past
   * 512; touched only on the worker thread.
   */
  private final LinkedHashSet<String> welcomed = new LinkedHashSet<>();
  private volatile DiscordSettings settings;
  /**
   * Open gateway socket, set in onOpen once its epoch is still current; null while connecting or
   * waiting to retry.
   */
  private WebSocket socket;
  private ScheduledFuture<?> pulse;
  /**
   * Set by close; enqueue and the background loops check it so nothing runs against a closed bot.
   */
  private volatile boolean stopped;
  /**
   * True from connect until READY or RESUMED; poll tears the attempt down if it lasts over 30
   * seconds.
   */
  private boolean connecting;
  /**
   * Whether the last heartbeat was acknowledged. It starts true so the first beat is sent, and a
   * missing ack at the next beat forces a reconnect.
   */
  private boolean ack = true;
  /**
   * Whether the configured guild is among those the bot sees; setup waits for it.
   */
  private boolean targetJoined;
  /**
   * Connection epoch. Both connect and disconnect increment it, and every socket callback carries
   * the value it started with, so work from an older socket is ignored.
   */
  private long generation;
  /**
   * Last sequence number seen, -1 until one arrives; sent with heartbeats and resume.
   */
  private long sequence = -1;
  /**
   * Earliest time poll may call connect again.
   */
  private long retryAt;
  private long openedAt;
  /**
   * Consecutive connection failures, capped at 6, driving the exponential backoff in retry.
   */
  private int failures;
  /**
   * Session id and resume URL come from READY so connect can resume instead of identifying again;
   * clearSession drops both.
   */
  private String session;
  private String resumeUrl;
  /**
   * Readable status returned by state(). The value "authentication rejected" also stops poll from
   * reconnecting.
   */
  private volatile String state = "disabled";
  /**
   * Cleared when the gateway refuses the member intent, so later identifies omit it until settings
   * change.
   */
  private boolean memberIntentAllowed = true;

  /**
   * Starts the three periodic loops; root holds the config, link and layout files.
   */
  void start(Path root) {
    directory = root;
    // Runs immediately, then 10 seconds after each run finishes, so a slow poll never overlaps
    // itself.
    worker.scheduleWithFixedDelay(() -> poll(root), 0, 10, TimeUnit.SECONDS);
    communityWorker.scheduleWithFixedDelay(() -> {
      // Read into a local so a concurrent reset to null cannot land between the check and the
      // call.
      DiscordLayout currentLayout = layout;
      if (currentLayout != null && !stopped
          && System.currentTimeMillis() >= statusRetryAt) {
        try {
          currentLayout.updateStatus(minecraftStatus);
        } catch (Exception exception) {
          // A failure pauses status pushes for 30 seconds instead of retrying every second.
          statusRetryAt = System.currentTimeMillis() + 30_000;
          if (!stopped) {
            LOG.log(System.Logger.Level.WARNING,
                "Discord status update failed; retrying in 30 seconds; check channel permissions");
          }
        }
      }
    }, 1, 1, TimeUnit.SECONDS);
    gameWorker.scheduleWithFixedDelay(() -> {
      // Read once so the whole tick works on one sync even if a reload replaces gameSync
      // meanwhile.
      DiscordGameSync currentSync = gameSync;
      // No ticks until guild commands are registered for the current settings, and none during the
      // 30-second pause after a failure.
      if (currentSync == null || !commandsReady || stopped
          || System.currentTimeMillis() < syncRetry) {
        return;
      }
      try {
        currentSync.tick(System.currentTimeMillis());
        String currentCleanup = currentSync.cleanupState();
        // Logged only when the text changes and only for the sync still installed, so a replaced
        // sync cannot overwrite the new one's lastCleanupState.
        if (currentSync == gameSync && !currentCleanup.equals(lastCleanupState)) {
          lastCleanupState = currentCleanup;
          LOG.log(currentCleanup.startsWith("blocked") ? System.Logger.Level.WARNING
              : System.Logger.Level.INFO,
              "Discord startup role cleanup: " + currentCleanup);
        }
      } catch (Exception exception) {
        // Errors from a sync replaced mid-tick are dropped so they do not pause the new one.
        if (currentSync != gameSync) {
          return;
        }
        syncRetry = System.currentTimeMillis() + 30_000;
        LOG.log(System.Logger.Level.WARNING,
            "Discord game sync failed; check Manage Roles, role hierarchy, Move Members, Manage Channels and squad voice access; retrying in 30 seconds");
      }
    }, 1, 1, TimeUnit.SECONDS);
  }

  /**
   * Starts the background layout build once a directory, settings and the target guild are present
   * and no layout exists or is being built. Called on the worker thread from poll and from READY
   * and GUILD_CREATE.
   */
  private void setup() {
    if (directory == null || settings == null || !targetJoined || layout != null
        || layoutPending || System.currentTimeMillis() < setupRetry) {
      return;
    }
    // Marked before handing off so the next poll cannot start a duplicate build.
    layoutPending = true;
    // Epoch and settings are captured now because the task runs later and must be judged against
    // the values that started it.
    long epoch = configEpoch;
    DiscordSettings current = settings;
    communityWorker.execute(() -> {
      try {
        // The REST helper receives a condition that turns false once the bot stops or the config
        // epoch moves.
        DiscordLayout built = new DiscordLayout(new DiscordRest(current.token(),
            () -> !stopped && configEpoch == epoch), current, directory);
        built.teamNames(gameTeamNames);
        if (current.autoSetup()) {
          // Channels are created only with auto setup enabled; otherwise the layout object is used
          // as built.
          built.setup(minecraftStatus);
        }
        // Commands are registered in the same task, so a layout failure skips them too and the
        // whole step is retried.
        registerCommands(current);
        // Publishing goes through the worker so layout and layoutPending change on the same thread
        // as the resets in poll. A stale epoch leaves both alone, because the reset that moved the
        // epoch already cleared layoutPending.
        enqueue(() -> {
          if (epoch == configEpoch) {
            layout = built;
            layoutPending = false;
            LOG.log(System.Logger.Level.INFO,
                "Discord community channels and welcome panels ready");
          }
        });
      } catch (Exception exception) {
        enqueue(() -> {
          if (epoch == configEpoch) {
            layoutPending = false;
            // The next attempt waits at least 60 seconds.
            setupRetry = System.currentTimeMillis() + 60_000;
            LOG.log(System.Logger.Level.WARNING,
                "Discord setup incomplete; check Manage Channels, View Channels, Send Messages, Embed Links and Read Message History permissions");
          }
        });
      }
    });
  }

  /**
   * Posts a welcome for a member-join payload from the configured guild, once per user and join
   * time, and only after the layout exists.
   */
  private void greet(JsonObject member) {
    DiscordSettings current = settings;
    if (current == null || !current.welcomeMessages()
        || !member.get("guild_id").getAsString().equals(current.guildId())) {
      return;
    }
    DiscordLayout currentLayout = layout;
    if (currentLayout == null) {
      return;
    }
    // For user 42 joined at T the key is "42:T"; without joined_at it is "42:join", so such events
    // for the same user count as one.
    String key = member.getAsJsonObject("user").get("id").getAsString()
        + ':' + (member.has("joined_at") ? member.get("joined_at").getAsString() : "join");
    if (!welcomed.add(key)) {
      return;
    }
    // Insertion order makes the first iterator element the oldest key, keeping the set at 512
    // entries.
    while (welcomed.size() > 512) {
      welcomed.remove(welcomed.iterator().next());
    }
    // Greetings are skipped while the community queue is backed up.
    if (communityWorker.getQueue().size() >= 256) {
      // The warning is rate-limited to one per 60 seconds. The dropped greeting's key stays in
      // welcomed, so a replay of the same event is not greeted later.
      if (System.currentTimeMillis() - lastWelcomeDrop > 60_000) {
        lastWelcomeDrop = System.currentTimeMillis();
        LOG.log(System.Logger.Level.WARNING,
            "Discord welcome queue full; additional greetings skipped");
      }
      return;
    }
    // Captured so the queued task is skipped if settings reload before it runs.
    long epoch = configEpoch;
    communityWorker.execute(() -> {
      if (stopped || epoch != configEpoch) {
        return;
      }
      try {
        currentLayout.welcome(member);
      } catch (Exception exception) {
        LOG.log(System.Logger.Level.WARNING,
            "Discord welcome message failed; check channel permissions");
      }
    });
  }

  /**
   * Passed to each DiscordGameSync built by initializeLinks, so the same set survives reloads.
   */
  private final Set<String> startupCleanedGuilds = ConcurrentHashMap.newKeySet();
  /**
   * Last cleanup state logged; initializeLinks resets it so a new sync logs its first state.
   */
  private volatile String lastCleanupState = "";
  private volatile DiscordLinks links;
  private volatile DiscordGameSync gameSync;
  /**
   * Latest game snapshots, kept so a sync created after a reload can be seeded with them.
   */
  private volatile Map<UUID, Integer> gamePlayers = Map.of();
  private volatile boolean gameActive;
  private volatile TeamNames gameTeamNames = TeamNames.DEFAULT;
  private volatile List<DiscordSquadVoice.Squad> gameSquads = List.of();
  /**
   * Time before the next game tick after a failed one.
   */
  private long syncRetry;
  /**
   * True once guild commands are registered for the current settings; it gates link codes and game
   * sync ticks.
   */
  private volatile boolean commandsReady;

  /**
   * Only stored; the community loop pushes it within about a second.
   */
  void minecraftStatus(String summary) {
    minecraftStatus = summary;
  }

  void minecraftPlayers(Map<UUID, Integer> players, boolean active) {
    // Copied into an unmodifiable map so later changes by the caller do not reach the sync;
    // Map.copyOf throws on null keys or values.
    gamePlayers = Map.copyOf(players);
    gameActive = active;
    DiscordGameSync currentSync = gameSync;
    if (currentSync != null) {
      currentSync.players(gamePlayers, active);
    }
  }

  void minecraftTeamNames(TeamNames names) {
    gameTeamNames = names;
    DiscordGameSync currentSync = gameSync;
    if (currentSync != null) {
      currentSync.teamNames(names);
    }
  }

  void minecraftSquads(List<DiscordSquadVoice.Squad> squads) {
    gameSquads = List.copyOf(squads);
    DiscordGameSync currentSync = gameSync;
    if (currentSync != null) {
      currentSync.squads(gameSquads);
    }
  }

  void minecraftDisconnected(UUID player) {
    // Rebuilds the map without the player and republishes it through minecraftPlayers, then tells
    // the sync about the departure separately.
    LinkedHashMap<UUID, Integer> updated = new LinkedHashMap<>(gamePlayers);
    updated.remove(player);
    minecraftPlayers(updated, gameActive);
    DiscordGameSync currentSync = gameSync;
    if (currentSync != null) {
      currentSync.disconnected(player);
    }
  }

  void matchEnded() {
    DiscordGameSync currentSync = gameSync;
    if (currentSync != null) {
      currentSync.ended();
    }
  }

  /**
   * Handles the in-game command: "link" issues a code, "unlink" removes the link, and any other
   * action reports link status. Results are messages for the player rather than exceptions.
   */
  DiscordLinkResult linkCommand(UUID minecraftUuid, String action) {
    DiscordSettings current = settings;
    DiscordLinks currentLinks = links;
    if (current == null || !current.enabled() || currentLinks == null) {
      return DiscordLinkResult.failure("Discord linking is unavailable. Ask an administrator to enable the Discord bot.");
    }
    try {
      return switch (action) {
        // Codes are refused until commands are registered, since the /warfare-link command that
        // redeems them may not exist yet.
        case "link" -> commandsReady
            ? DiscordLinkResult.issued(currentLinks.issue(minecraftUuid,
                System.currentTimeMillis()))
            : DiscordLinkResult.notice("Discord linking is starting. Try again shortly.");
        case "unlink" -> DiscordLinkResult.notice(currentLinks.unlink(minecraftUuid) == null
            ? "No Discord account linked. Pending link codes cancelled."
            : "Discord account unlinked. Managed status roles will be removed shortly.");
        default -> DiscordLinkResult.notice(currentLinks.user(minecraftUuid) == null
            ? "No Discord account linked. Use /warfare discord link."
            : "Discord account linked. Use /warfare discord unlink to remove it.");
      };
    } catch (IllegalArgumentException | IllegalStateException exception) {
      return DiscordLinkResult.failure(exception.getMessage());
    } catch (Exception exception) {
      return DiscordLinkResult.failure("Could not save Discord link changes. Try again later.");
    }
  }

  /**
   * Replaces links and game sync for new settings on the worker thread; both become null when the
   * bot is disabled. The sync's REST helper stops once settings is replaced by another object.
   */
  private void initializeLinks(DiscordSettings current) throws Exception {
    links = current.enabled() ? new DiscordLinks(directory, current.guildId()) : null;
    gameSync = current.enabled() ? new DiscordGameSync(new DiscordRest(current.token(),
        () -> !stopped && settings == current), links, current.guildId(), directory,
        startupCleanedGuilds) : null;
    // Resets the gates so the new sync waits for command registration and logs its own cleanup
    // state.
    commandsReady = false;
    syncRetry = 0;
    lastCleanupState = "";
    // Seeds the new sync with the last snapshots, since updates are forwarded only to the sync
    // present when they arrive.
    if (gameSync != null) {
      gameSync.players(gamePlayers, gameActive);
      gameSync.squads(gameSquads);
      gameSync.teamNames(gameTeamNames);
    }
  }

  /**
   * Looks up the application id with the bot token, then creates the two guild commands. Runs on
   * communityWorker inside setup and throws on any REST failure, which fails the setup attempt.
   */
  private void registerCommands(DiscordSettings current) throws Exception {
    DiscordRest rest = new DiscordRest(current.token(), () -> !stopped && settings == current);
    String application = rest.call("GET", "/oauth2/applications/@me", null)
        .getAsJsonObject().get("id").getAsString();
    JsonObject link = new JsonObject();
    link.addProperty("name", "warfare-link");
    link.addProperty("description", "Link your Minecraft account using its private in-game code");
    link.addProperty("type", 1);
    JsonArray options = new JsonArray();
    JsonObject code = new JsonObject();
    code.addProperty("type", 3);
    code.addProperty("name", "code");
    code.addProperty("description", "Private five-minute code from /warfare discord link in Minecraft");
    code.addProperty("required", true);
    code.addProperty("min_length", 32);
    code.addProperty("max_length", 32);
    options.add(code);
    link.add("options", options);
    rest.call("POST", "/applications/" + application + "/guilds/"
        + current.guildId() + "/commands", link);
    JsonObject unlink = new JsonObject();
    unlink.addProperty("name", "warfare-unlink");
    unlink.addProperty("description", "Remove your Minecraft account link and managed status roles");
    unlink.addProperty("type", 1);
    rest.call("POST", "/applications/" + application + "/guilds/"
        + current.guildId() + "/commands", unlink);
    // Readiness is set only if settings were not replaced during the calls.
    if (settings == current) {
      commandsReady = true;
    }
  }

  /**
   * Handles a slash command from the target guild. Link and unlink run, and other commands get a
   * reply only inside the verification channel. The interaction is acknowledged first; the answer
   * is then produced on the interactions pool and written onto the original response by
   * replyInteraction.
   */
  private void interaction(JsonObject interaction) {
    DiscordSettings current = settings;
    DiscordLinks currentLinks = links;
    if (current == null || currentLinks == null
        || interaction.get("type").getAsInt() != 2
        || !interaction.has("guild_id")
        || !interaction.get("guild_id").getAsString().equals(current.guildId())) {
      return;
    }
    JsonObject data = interaction.getAsJsonObject("data");
    String command = data.get("name").getAsString();
    // The verification channel is reread from the layout file for each interaction. Example:
    // /warfare-link in channel 5 with verification 7 yields the redirect text, which is sent
    // instead of redeeming.
    String channelRestriction = channelRestriction(command,
        interaction.has("channel_id") ? interaction.get("channel_id").getAsString() : "",
        verificationChannel(current.guildId()));
    // Other commands are answered only when a restriction message applies; elsewhere they are left
    // alone.
    if (!command.equals("warfare-link") && !command.equals("warfare-unlink")
        && channelRestriction == null) {
      return;
    }
    String discordUser = interaction.getAsJsonObject("member")
        .getAsJsonObject("user").get("id").getAsString();
    String token = interaction.get("token").getAsString();
    String id = interaction.get("id").getAsString();
    String application = interaction.get("application_id").getAsString();
    // Captured so a reload between acknowledgement and processing drops the work.
    long epoch = configEpoch;
    JsonObject acknowledge = new JsonObject();
    acknowledge.addProperty("type", 5);
    JsonObject privateResponse = new JsonObject();
    privateResponse.addProperty("flags", 64);
    acknowledge.add("data", privateResponse);
    HttpRequest request = HttpRequest.newBuilder(URI.create(
        "https://discord.com/api/v10/interactions/" + id + "/" + token + "/callback"))
        .timeout(Duration.ofSeconds(3))
        .header("Content-Type", "application/json")
        .POST(HttpRequest.BodyPublishers.ofString(acknowledge.toString())).build();
    http.sendAsync(request, HttpResponse.BodyHandlers.discarding())
        .whenComplete((response, error) -> {
          // Nothing is queued without a 2xx acknowledgement, because the later PATCH edits that
          // response. response is null when error is set, so error is tested first.
          if (error != null || response.statusCode() < 200
              || response.statusCode() >= 300) {
            return;
          }
          try {
            // One thread with 128 queued slots and AbortPolicy: a burst beyond that throws
            // RejectedExecutionException and gets the busy reply instead.
            interactions.execute(() -> {
              if (stopped || epoch != configEpoch) {
                return;
              }
              String message;
              try {
                if (channelRestriction != null) {
                  message = channelRestriction;
                } else if (command.equals("warfare-unlink")) {
                  message = currentLinks.unlinkDiscord(discordUser) == null
                      ? "No Minecraft account linked."
                      : "Minecraft account unlinked. Managed status roles will be removed shortly.";
                } else {
                  // The first option is the required code; exceptions of the two caught types
                  // carry the text shown to the user.
                  currentLinks.redeem(discordUser,
                      data.getAsJsonArray("options").get(0).getAsJsonObject()
                          .get("value").getAsString(), System.currentTimeMillis());
                  message = "Accounts linked. Your Lobby or current-map team role follows your "
                      + "online game status. Join Lobby voice before deployment for squad routing.";
                }
              } catch (IllegalArgumentException | IllegalStateException exception) {
                message = exception.getMessage();
              } catch (Exception exception) {
                message = "Could not save account linking. Try again later.";
              }
              // A reply is sent even when the work failed, so the user sees a message in place of
              // the acknowledgement.
              replyInteraction(current, application, token, message);
            });
          } catch (RejectedExecutionException exception) {
            replyInteraction(current, application, token,
                "Link requests are busy. Try again shortly.");
          }
        });
  }

  /**
   * Returns the verification channel id saved in the guild's layout file, or null when the file,
   * key or value is missing. Values must be 1 to 20 digits with no leading zero; any read or parse
   * error also yields null.
   */
  private String verificationChannel(String guild) {
    try {
      JsonObject layout = JsonParser.parseString(Files.readString(
          directory.resolve("discord-layout-" + guild + ".json"))).getAsJsonObject();
      String channel = layout.has("minecraft-verification")
          ? layout.get("minecraft-verification").getAsString() : null;
      return channel != null && channel.matches("[1-9][0-9]{0,19}") ? channel : null;
    } catch (Exception exception) {
      return null;
    }
  }

  /**
   * Returns why the command may not run in this channel, or null when it may. Link with no
   * verification channel gets "not ready", link elsewhere gets a pointer to the channel, and link
   * inside it gets null.
   */
  static String channelRestriction(String command, String channel, String verification) {
    if (command.equals("warfare-link")) {
      if (verification == null) {
        return "Minecraft verification channel is not ready. Ask an administrator to finish Discord setup.";
      }
      if (!verification.equals(channel)) {
        return "Use /warfare-link in <#" + verification + "> to verify your Minecraft account.";
      }
      return null;
    }
    // Other commands are refused only inside the verification channel; with no verification
    // channel the result is null.
    return verification != null && verification.equals(channel)
        ? "Only /warfare-link is available in Minecraft verification. Use another channel for other commands."
        : null;
  }

  /**
   * Edits the acknowledged response with the text. The empty parse list in allowed_mentions keeps
   * the text from pinging users or roles, and the send result is not checked.
   */
  private void replyInteraction(DiscordSettings current, String application,
      String token, String text) {
    JsonObject response = new JsonObject();
    response.addProperty("content", text);
    JsonObject mentions = new JsonObject();
    mentions.add("parse", new JsonArray());
    response.add("allowed_mentions", mentions);
    HttpRequest request = HttpRequest.newBuilder(URI.create(
        "https://discord.com/api/v10/webhooks/" + application + "/" + token
            + "/messages/@original"))
        .timeout(Duration.ofSeconds(15)).header("Content-Type", "application/json")
        .method("PATCH", HttpRequest.BodyPublishers.ofString(response.toString())).build();
    http.sendAsync(request, HttpResponse.BodyHandlers.discarding());
  }

  /**
   * While the sync's startup cleanup is unfinished, its progress is appended to the state.
   */
  String state() {
    DiscordGameSync current = gameSync;
    return current == null || current.startupComplete() ? state
        : state + "; startup role cleanup " + current.cleanupState();
  }

  /**
   * Runs every 10 seconds on the worker. It reloads settings, resets everything on a change,
   * drives the reconnect timer and retries setup.
   */
  private void poll(Path root) {
    if (stopped) {
      return;
    }
    try {
      DiscordSettings next = DiscordSettings.load(root);
      // settings starts null and equals(null) is false, so the first load takes this branch.
      if (!next.equals(settings)) {
        // The old socket is dropped and old background results are invalidated before the new
        // settings take effect.
        disconnect();
        configEpoch++;
        layout = null;
        layoutPending = false;
        setupRetry = 0;
        statusRetryAt = 0;
        memberIntentAllowed = true;
        welcomed.clear();
        settings = next;
        initializeLinks(next);
        // Runs after initializeLinks so the new sync's voice state is invalidated too; the cleared
        // session makes the next connect identify afresh.
        clearSession();
        failures = 0;
        retryAt = 0;
        state = next.enabled() ? "connecting" : "disabled";
      }
      // A rejected login waits here until settings change, the only path that resets state.
      if (!settings.enabled() || state.equals("authentication rejected")) {
        return;
      }
      // An attempt stuck over 30 seconds without READY or RESUMED is torn down with backoff.
      // Otherwise a new one starts once no socket exists and retryAt has passed.
      if (connecting && System.currentTimeMillis() - openedAt > 30_000) {
        retry(false);
      } else if (!connecting && socket == null && System.currentTimeMillis() >= retryAt) {
        connect();
      }
      // Repeated each poll; its guards make it a no-op once a layout is built or pending.
      setup();
    } catch (Exception exception) {
      // State is checked first, so only the first failure in a row is logged.
      if (!state.equals("invalid configuration")) {
        LOG.log(System.Logger.Level.WARNING,
            "Discord configuration or account-link state invalid; check private Discord config files (secrets are never logged)");
      }
      disconnect();
      configEpoch++;
      layout = null;
      layoutPending = false;
      // Null settings make the next good load count as a change and rebuild everything.
      settings = null;
      links = null;
      gameSync = null;
      commandsReady = false;
      state = "invalid configuration";
    }
  }

  /**
   * Resumes directly when a session and resume URL are kept, otherwise asks the REST gateway
   * endpoint for the URL. The reply is handled on the worker and ignored once generation has
   * moved.
   */
  private void connect() {
    connecting = true;
    openedAt = System.currentTimeMillis();
    state = "connecting";
    long epoch = ++generation;
    if (session != null && resumeUrl != null) {
      open(resumeUrl, epoch);
      return;
    }
    HttpRequest request = HttpRequest.newBuilder(URI.create("https://discord.com/api/v10/gateway/bot"))
        .timeout(Duration.ofSeconds(20))
        .header("Authorization", "Bot " + settings.token())
        .GET().build();
    http.sendAsync(request, HttpResponse.BodyHandlers.ofString()).whenComplete((response, error) ->
        enqueue(() -> {
          if (epoch != generation) {
            return;
          }
          if (error != null) {
            retry(false);
          } else if (response.statusCode() == 401 || response.statusCode() == 403) {
            reject();
          } else if (response.statusCode() == 429) {
            retry(false);
            try {
              double delay = Double.parseDouble(response.headers()
                  .firstValue("Retry-After").orElse("60"));
              // parseDouble accepts "NaN" and "Infinity", which are skipped here.
              if (Double.isFinite(delay)) {
                retryAt = Math.max(retryAt, System.currentTimeMillis()
                    + (long) (Math.max(5, Math.min(3600, delay)) * 1000));
              }
            } catch (NumberFormatException exception) {
              retryAt = Math.max(retryAt, System.currentTimeMillis() + 60_000);
            }
          } else if (response.statusCode() != 200) {
            retry(false);
          } else {
            try {
              JsonObject gateway = JsonParser.parseString(response.body()).getAsJsonObject();
              JsonObject limit = gateway.getAsJsonObject("session_start_limit");
              // With no session starts left, it waits reset_after milliseconds (at least 5 s)
              // without counting a failure.
              if (limit != null && limit.get("remaining").getAsInt() == 0) {
                disconnect();
                retryAt = System.currentTimeMillis()
                    + Math.max(5_000, limit.get("reset_after").getAsLong());
                state = "waiting for Discord session limit";
              } else {
                open(gateway.get("url").getAsString(), epoch);
              }
            } catch (RuntimeException exception) {
              retry(false);
            }
          }
        }));
  }

  static URI gateway(String value) {
    URI uri = URI.create(value);
    String host = uri.getHost();
    if (!"wss".equals(uri.getScheme()) || host == null
        || !(host.equals("gateway.discord.gg") || host.endsWith(".discord.gg"))
        || uri.getUserInfo() != null || uri.getPort() != -1) {
      throw new IllegalArgumentException("Invalid Discord gateway");
    }
    return URI.create("wss://" + host + "/?v=10&encoding=json");
  }

  /**
   * Builds the WebSocket with a Listener tied to this epoch; the socket field itself is set in
   * onOpen.
   */
  private void open(String url, long epoch) {
    try {
      http.newWebSocketBuilder().connectTimeout(Duration.ofSeconds(20))
          .buildAsync(gateway(url), new Listener(epoch))
          .whenComplete((webSocket, error) -> {
            // After close the worker rejects tasks, so a late socket is aborted here directly.
            if (worker.isShutdown()) {
              if (webSocket != null) {
                webSocket.abort();
              }
            } else {
              enqueue(() -> {
                // A socket completing for a superseded attempt is aborted; errors trigger retry
                // only for the current one.
                if (epoch != generation) {
                  if (webSocket != null) {
                    webSocket.abort();
                  }
                } else if (error != null) {
                  retry(false);
                }
              });
            }
          });
    } catch (RuntimeException exception) {
      retry(false);
    }
  }

  /**
   * Processes one gateway message on the worker thread. Any RuntimeException, such as a missing
   * field or bad URL, ends in retry(true), which drops the session.
   */
  private void receive(JsonObject message, long epoch) {
    if (epoch != generation || stopped) {
      return;
    }
    try {
      // Every message with a non-null "s" updates the sequence used by heartbeats and resume.
      if (message.has("s") && !message.get("s").isJsonNull()) {
        sequence = message.get("s").getAsLong();
      }
      switch (message.get("op").getAsInt()) {
        case 0 -> {
          String event = message.get("t").getAsString();
          if (event.equals("READY")) {
            JsonObject ready = message.getAsJsonObject("d");
            session = ready.get("session_id").getAsString();
            // Validated through gateway() now, so a bad resume URL fails here rather than at
            // reconnect.
            resumeUrl = gateway(ready.get("resume_gateway_url").getAsString()).toString();
            connecting = false;
            failures = 0;
            boolean joined = false;
            for (JsonElement server : ready.getAsJsonArray("guilds")) {
              if (server.getAsJsonObject().get("id").getAsString().equals(settings.guildId())) {
                joined = true;
              }
            }
            targetJoined = joined;
            state = joined ? "connected" : "waiting for target server";
            LOG.log(System.Logger.Level.INFO, joined
                ? "Discord bot connected to configured server"
                : "Discord bot online; invite it to the configured server");
            setup();
          } else if (event.equals("RESUMED")) {
            // Session and guild state carry over on resume, so targetJoined is kept and only voice
            // is refreshed through the sync.
            DiscordGameSync current = gameSync;
            if (current != null) {
              current.resumedVoice();
            }
            connecting = false;
            failures = 0;
            state = targetJoined ? "connected" : "waiting for target server";
          } else if (event.equals("GUILD_CREATE") || event.equals("GUILD_DELETE")) {
            JsonObject server = message.getAsJsonObject("d");
            // Losing the target guild clears command readiness and the layout and bumps
            // configEpoch so in-flight setup results are discarded. Regaining it feeds the voice
            // snapshot to the sync, then reruns setup.
            if (server.get("id").getAsString().equals(settings.guildId())) {
              targetJoined = event.equals("GUILD_CREATE");
              state = targetJoined ? "connected" : "waiting for target server";
              if (targetJoined) {
                DiscordGameSync current = gameSync;
                if (current != null && server.has("voice_states")) {
                  current.voiceSnapshot(server.getAsJsonArray("voice_states"));
                }
                setup();
              } else {
                DiscordGameSync current = gameSync;
                if (current != null) {
                  current.invalidateVoice();
                }
                commandsReady = false;
                configEpoch++;
                layout = null;
                layoutPending = false;
                setupRetry = 0;
              }
            }
          } else if (event.equals("GUILD_MEMBER_ADD")) {
            greet(message.getAsJsonObject("d"));
          } else if (event.equals("VOICE_STATE_UPDATE")) {
            JsonObject voice = message.getAsJsonObject("d");
            DiscordGameSync current = gameSync;
            // Voice updates from other guilds are ignored; a JSON null channel_id is passed on as
            // null.
            if (current != null && voice.has("guild_id")
                && voice.get("guild_id").getAsString().equals(settings.guildId())) {
              current.voiceEvent(voice.get("user_id").getAsString(),
                  voice.get("channel_id").isJsonNull() ? null
                      : voice.get("channel_id").getAsString());
            }
          } else if (event.equals("INTERACTION_CREATE")) {
            interaction(message.getAsJsonObject("d"));
          }
        }
        // Message type 1 triggers an immediate heartbeat outside the schedule.
        case 1 -> heartbeat();
        // Reconnects keeping the session, so connect resumes.
        case 7 -> retry(false);
        case 9 -> {
          // The boolean in d decides whether the session survives; false clears it, and the
          // reconnect waits at least 5 seconds.
          retry(!message.get("d").getAsBoolean());
          retryAt = Math.max(retryAt, System.currentTimeMillis() + 5_000);
        }
        case 10 -> {
          // The interval is accepted only between 1 and 120 seconds; anything else throws and ends
          // in retry(true).
          long interval = message.getAsJsonObject("d").get("heartbeat_interval").getAsLong();
          if (interval < 1_000 || interval > 120_000) {
            throw new IllegalArgumentException();
          }
          ack = true;
          if (pulse != null) {
            pulse.cancel(false);
          }
          // The first beat comes after a random delay within one interval. Each later beat checks
          // the previous ack and reconnects if it is missing.
          pulse = worker.scheduleAtFixedRate(() -> {
            if (epoch != generation) {
              return;
            }
            if (!ack) {
              retry(false);
            } else {
              heartbeat();
            }
          }, ThreadLocalRandom.current().nextLong(interval), interval, TimeUnit.MILLISECONDS);
          // Without a session it identifies, asking for the member intent only when welcomes are
          // on and it was not refused; the voice flag is passed as true.
          send(session == null
              ? identify(settings.token(),
                  settings.welcomeMessages() && memberIntentAllowed, true)
              : resume(settings.token(), session, sequence));
        }
        case 11 -> ack = true;
        default -> {}
      }
    } catch (RuntimeException exception) {
      retry(true);
    }
  }

  static JsonObject identify(String token) {
    return identify(token, false);
  }

  /**
   * The shorter overloads pass false for the omitted flags.
   */
  static JsonObject identify(String token, boolean members) {
    return identify(token, members, false);
  }

  static JsonObject identify(String token, boolean members, boolean voice) {
    JsonObject data = new JsonObject();
    data.addProperty("token", token);
    // Worked values: members and voice give 3 | 128 = 131, members alone 3, neither 1.
    data.addProperty("intents", (members ? 3 : 1) | (voice ? 1 << 7 : 0));
    JsonObject properties = new JsonObject();
    properties.addProperty("os", "linux");
    properties.addProperty("browser", "Warfare");
    properties.addProperty("device", "Warfare");
    data.add("properties", properties);
    return payload(2, data);
  }

  static JsonObject resume(String token, String session, long sequence) {
    JsonObject data = new JsonObject();
    data.addProperty("token", token);
    data.addProperty("session_id", session);
    data.addProperty("seq", sequence);
    return payload(6, data);
  }

  static JsonObject payload(int code, JsonElement data) {
    JsonObject payload = new JsonObject();
    payload.addProperty("op", code);
    payload.add("d", data);
    return payload;
  }

  private void heartbeat() {
    // ack stays false until a reply arrives; a sequence of -1 is sent as JSON null.
    ack = false;
    send(payload(1, sequence < 0 ? JsonNull.INSTANCE : new JsonPrimitive(sequence)));
  }

  /**
   * Silently skipped without a socket. Sends chain onto the previous one, and handle swallows an
   * earlier failure so the chain continues; each failure triggers one retry if the connection is
   * still current.
   */
  private void send(JsonObject message) {
    WebSocket ws = socket;
    if (ws == null) {
      return;
    }
    long epoch = generation;
    outgoing = outgoing.handle((ignored, error) -> null)
        .thenCompose(ignored -> ws.sendText(message.toString(), true))
        .thenAccept(ignored -> {});
    outgoing.whenComplete((ignored, error) -> {
      if (error != null) {
        enqueue(() -> {
          if (epoch == generation) {
            retry(false);
          }
        });
      }
    });
  }

  /**
   * Backoff is min(60 s, 2^failures s) plus up to 1 s jitter: failures 1 waits 2 s, 5 waits 32 s,
   * and 6 waits 60 s rather than 64. READY or RESUMED resets failures.
   */
  private void retry(boolean newSession) {
    disconnect();
    if (newSession) {
      clearSession();
    }
    failures = Math.min(6, failures + 1);
    retryAt = System.currentTimeMillis()
        + Math.min(60_000, 1_000L << failures)
        + ThreadLocalRandom.current().nextLong(1_000);
    state = "reconnecting";
    LOG.log(System.Logger.Level.INFO, "Discord connection lost; reconnect scheduled");
  }

  /**
   * Stops reconnecting; poll returns early in this state until settings change.
   */
  private void reject() {
    disconnect();
    clearSession();
    state = "authentication rejected";
    LOG.log(System.Logger.Level.WARNING,
        "Discord credentials or intents rejected; update discord.properties to retry");
  }

  /**
   * Forces the next connect to identify afresh; targetJoined stays false until READY or
   * GUILD_CREATE sets it.
   */
  private void clearSession() {
    DiscordGameSync current = gameSync;
    if (current != null) {
      current.invalidateVoice();
    }
    session = null;
    resumeUrl = null;
    sequence = -1;
    targetJoined = false;
  }

  /**
   * Increments generation first so every callback of the old socket is ignored; replacing outgoing
   * detaches pending sends. Safe to call when nothing is open.
   */
  private void disconnect() {
    DiscordGameSync current = gameSync;
    if (current != null) {
      current.invalidateVoice();
    }
    generation++;
    outgoing = CompletableFuture.completedFuture(null);
    connecting = false;
    if (pulse != null) {
      pulse.cancel(false);
      pulse = null;
    }
    if (socket != null) {
      socket.abort();
      socket = null;
    }
  }

  /**
   * The wrapper skips each task once stopped is set, including tasks queued before close ran.
   */
  private void enqueue(Runnable task) {
    try {
      worker.execute(() -> {
        if (!stopped) {
          task.run();
        }
      });
    } catch (RejectedExecutionException ignored) {
      // The single-thread event queue has been shut down.
    }
  }

  @Override
  public void close() {
    enqueue(() -> {
      stopped = true;
      disconnect();
      settings = null;
      clearSession();
      state = "stopped";
    });
    worker.shutdown();
    communityWorker.shutdownNow();
    gameWorker.shutdownNow();
    interactions.shutdownNow();
  }

  private final ThreadPoolExecutor interactions = new ThreadPoolExecutor(1, 1,
      0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(128), task -> {
        Thread thread = new Thread(task, "warfare-discord-interactions");
        thread.setDaemon(true);
        return thread;
      }, new ThreadPoolExecutor.AbortPolicy());

  /**
   * One per connection attempt, tagged with its epoch; callbacks run on HTTP client threads and
   * hand state changes to the worker.
   */
  private final class Listener implements WebSocket.Listener {
    private final long epoch;
    /**
     * Buffers partial text frames until the last one arrives.
     */
    private final StringBuilder fragments = new StringBuilder();

    Listener(long epoch) {
      this.epoch = epoch;
    }

    @Override
    public void onOpen(WebSocket ws) {
      if (worker.isShutdown()) {
        ws.abort();
        return;
      }
      enqueue(() -> {
        if (epoch != generation) {
          ws.abort();
        } else {
          socket = ws;
        }
      });
      // Requests the first message; onText requests one more after each frame.
      ws.request(1);
    }

    @Override
    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
      // Caps a message at 2 MiB (2,097,152 chars); a larger one aborts the socket and retries with
      // a new session.
      if (fragments.length() + data.length() > 2 * 1024 * 1024) {
        webSocket.abort();
        enqueue(() -> {
          if (epoch == generation) {
            retry(true);
          }
        });
        return CompletableFuture.completedFuture(null);
      }
      fragments.append(data);
      if (last) {
        String complete = fragments.toString();
        // Cleared before handing off so the next message starts empty; parsing happens on the
        // worker.
        fragments.setLength(0);
        enqueue(() -> {
          if (epoch != generation) {
            return;
          }
          try {
            receive(JsonParser.parseString(complete).getAsJsonObject(), epoch);
          } catch (RuntimeException exception) {
            retry(true);
          }
        });
      }
      webSocket.request(1);
      return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletionStage<?> onClose(WebSocket webSocket, int status, String reason) {
      enqueue(() -> {
        if (epoch != generation) {
          return;
        }
        // On the first 4014 while welcomes use the member intent, it drops that intent and
        // identifies again. A later 4014, or one with welcomes off, falls into the reject branch
        // because 4014 lies within 4010 to 4014.
        if (status == 4014 && settings != null && settings.welcomeMessages()
            && memberIntentAllowed) {
          // Continue automatic channel management when only the optional join intent is unavailable.
          memberIntentAllowed = false;
          LOG.log(System.Logger.Level.WARNING,
              "Enable Server Members Intent in Discord Developer Portal for join greetings; continuing server setup without it");
          retry(true);
        } else if (status == 4004 || status >= 4010 && status <= 4014) {
          reject();
        } else {
          // The listed codes also clear the session; 4008 adds a wait of at least 60 seconds.
          retry(status == 4003 || status == 4007 || status == 4009
              || status == 1000 || status == 1001);
          if (status == 4008) {
            retryAt = Math.max(retryAt, System.currentTimeMillis() + 60_000);
          }
        }
      });
      return CompletableFuture.completedFuture(null);
    }

    @Override
    public void onError(WebSocket webSocket, Throwable error) {
      // Transport errors reconnect but keep the session for resume.
      enqueue(() -> {
        if (epoch == generation) {
          retry(false);
        }
      });
    }
  }
}

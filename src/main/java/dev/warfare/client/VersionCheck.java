/*
 * Runs a one-time background check that compares the installed mod JAR's checksum with release
 * metadata fetched over HTTP, and exposes the outcome to the client screens. start() reads or
 * creates a properties file in the config directory, validates the metadata URL through
 * endpoint(), hashes the JAR with ModArtifact.checksum and stores a Result in the volatile result
 * field. The client thread only reads that field: status() and updateAvailable() feed the title
 * screen, tick() raises a single toast once a result exists, and manualDownload() opens the
 * download URI. Until the background task succeeds, result stays null and every reader treats it
 * as "no information".
 */
package dev.warfare.client;

import com.google.gson.Gson;

import dev.warfare.ModArtifact;
import dev.warfare.ReleaseMetadata;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.Executors;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.OptionsScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

@Mod.EventBusSubscriber(modid = "warfare", value = Dist.CLIENT)
public final class VersionCheck {
  /**
   * matches is the outcome of comparing the fetched identity with the local JAR checksum; download
   * is the metadata endpoint with its path replaced by "/download".
   */
  private record Result(String installed, String latest, boolean matches, URI download) {}

  /**
   * Read and written only inside the synchronized start(), so a second call never starts a second
   * check.
   */
  private static boolean started;
  /**
   * Set on the first toast so the notification appears at most once per game session.
   */
  private static boolean notified;
  /**
   * Written once by the background thread and read on the client thread; readers copy it into a
   * local first so a single snapshot is used for both the null test and the field reads.
   */
  private static volatile Result result;

  public static synchronized void start() {
    if (started) return;
    started = true;
    // The thread is a daemon, so a slow or hung request never keeps the JVM from exiting.
    var executor = Executors.newSingleThreadExecutor(runnable -> {
      var thread = new Thread(runnable, "warfare-version-check");
      thread.setDaemon(true);
      return thread;
    });
    executor.execute(() -> {
      try {
        var path = FMLPaths.CONFIGDIR.get().resolve("warfare-client-update.properties");
        var config = new Properties();
        if (Files.exists(path)) {
          // Oversized (over 65,536 bytes) or symlinked settings files are rejected; the exception
          // ends in the catch below, so the check is skipped and result stays null.
          if (Files.size(path) > 65_536 || Files.isSymbolicLink(path)) throw new IOException("Invalid update settings");
          try (var input = Files.newInputStream(path)) { config.load(input); }
        } else {
          config.setProperty("enabled", "true");
          config.setProperty("metadataUrl", "http://203.0.113.10:8090/download/version");
          Files.createDirectories(path.getParent());
          // CREATE_NEW fails if the file appeared since the exists test; the resulting IOException
          // skips this run instead of overwriting the file.
          try (var output = Files.newOutputStream(path, StandardOpenOption.CREATE_NEW)) {
            config.store(output, "Warfare launch update check. Public web-server metadata URL; no credentials required.");
          }
        }
        // A missing key counts as enabled; any value other than a case-insensitive "true" disables
        // the check.
        if (!Boolean.parseBoolean(config.getProperty("enabled", "true"))) return;
        var endpoint = endpoint(config.getProperty("metadataUrl", "http://203.0.113.10:8090/download/version"));
        var warfare = ModList.get().getModFileById("warfare");
        var jar = warfare.getFile().getFilePath();
        // When the mod is loaded from a directory of classes rather than a JAR file, there is
        // nothing to hash, so the check stops here.
        if (!Files.isRegularFile(jar)) {
          System.getLogger("Warfare").log(System.Logger.Level.INFO, "Skipping update checksum check for development classes");
          return;
        }
        // orElseThrow throws if the file declares no "warfare" mod; the catch below turns that
        // into the "unavailable" log line.
        var installed = warfare.getMods().stream().filter(mod -> mod.getModId().equals("warfare")).findFirst().orElseThrow().getVersion().toString();
        var checksum = ModArtifact.checksum(jar);
        // Redirects are never followed, so a 3xx reply fails the 200 test below rather than being
        // fetched from another host.
        var response = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NEVER).build()
            .send(HttpRequest.newBuilder(endpoint).timeout(Duration.ofSeconds(10))
                .header("Accept", "application/json").GET().build(), info -> new ReleaseMetadata());
        if (response.statusCode() != 200) throw new IllegalStateException("Metadata HTTP " + response.statusCode());
        var identity = new Gson().fromJson(new String(response.body(), StandardCharsets.UTF_8), ModArtifact.Identity.class);
        identity = new ModArtifact.Identity(identity.version(), identity.sha256(), identity.size());
        result = new Result(installed, identity.version(), identity.matches(checksum),
            endpoint.resolve("/download"));
        System.getLogger("Warfare").log(System.Logger.Level.INFO,
            result.matches ? "Installed Warfare checksum matches web release {0}" : "Warfare checksum differs: installed {0}, web release {1}",
            installed, identity.version());
      } catch (Exception exception) {
        // Only the exception's class name is logged; result stays null, so status() keeps showing
        // the default text.
        System.getLogger("Warfare").log(System.Logger.Level.INFO, "Warfare update check unavailable: {0}", exception.getClass().getSimpleName());
      } finally {
        // In finally so the single worker thread is released after every outcome, including the
        // early returns.
        executor.shutdown();
      }
    });
  }

  static URI endpoint(String value) {
    var uri = URI.create(value);
    if ((!"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme())) || uri.getHost() == null
        || uri.getUserInfo() != null || uri.getFragment() != null) throw new IllegalArgumentException("Invalid update metadata URL");
    return uri;
  }

  /**
   * Three texts: the default label while result is null, a verified line when checksums match,
   * otherwise the latest version with a settings hint.
   */
  static String status() {
    var current = result;
    return current == null ? "WARFARE • warfare.example" : current.matches
        ? "WARFARE • Release checksum verified" : "Update available: " + current.latest + " • Settings to auto update";
  }

  static boolean updateAvailable() {
    var current = result;
    return current != null && !current.matches;
  }

  @SubscribeEvent
  public static void settingsOption(ScreenEvent.Init.Post event) {
    if (event.getScreen() instanceof OptionsScreen screen) {
      event.addListener(AdminWidgets.button(6, 6, Math.min(190, Math.max(70, screen.f_96543_ / 2 - 48)), 20,
          "Warfare client updates", () -> Minecraft.m_91087_().m_91152_(new ClientUpdateScreen(screen))));
    }
  }

  static void openDownload(Screen parent) {
    Minecraft.m_91087_().m_91152_(new ClientUpdateScreen(parent));
  }

  /**
   * Without a result it rebuilds the download URI from the current ClientAutoUpdate settings; a
   * bad URL or a failure while opening it shows a toast instead.
   */
  static void manualDownload() {
    try {
      var current = result;
      var uri = current == null ? endpoint(ClientAutoUpdate.settings().metadata()).resolve("/download") : current.download;
      Util.m_137581_().m_137648_(uri);
    } catch (Exception ignored) {
      SystemToast.m_94855_(Minecraft.m_91087_().m_91300_(),
          SystemToast.SystemToastIds.PERIODIC_NOTIFICATION,
          Component.m_237113_("Warfare download unavailable"),
          Component.m_237113_("Check the configured update metadata URL."));
    }
  }

  public static void tick() {
    var current = result;
    var minecraft = Minecraft.m_91087_();
    // The toast waits until a result exists and the title screen is showing, so a check that
    // finishes in-game is announced on the next return to the menu.
    if (current == null || !(minecraft.f_91080_ instanceof WarfareTitleScreen)) return;
    if (!notified) notifyResult(current);
  }

  private static void notifyResult(Result current) {
    if (notified) return;
    notified = true;
    SystemToast.m_94855_(Minecraft.m_91087_().m_91300_(), SystemToast.SystemToastIds.PERIODIC_NOTIFICATION,
        Component.m_237113_(current.matches ? "Warfare is up to date" : "Warfare update available"),
        Component.m_237113_(current.matches ? "Installed JAR checksum verified" : "Installed " + current.installed + " • Latest " + current.latest));
  }

  private VersionCheck() {}
}

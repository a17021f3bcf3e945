package dev.warfare.client;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import dev.warfare.ModArtifact;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The launch update check and the update screen's helpers, against a release server on 127.0.0.1. */
class UpdateCheckTest {
    interface Reply { void answer(HttpExchange exchange) throws IOException; }

    @TempDir Path root;
    HttpServer server;
    volatile Reply reply;
    final List<String> requests = new CopyOnWriteArrayList<>();
    Path jar;
    Path savedGameDir;
    Object savedModFile;

    @BeforeEach
    void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("Accept"));
            try (exchange) { reply.answer(exchange); }
        });
        server.start();
        savedGameDir = FMLPaths.gameDir;
        FMLPaths.gameDir = root;
        savedModFile = modFiles().get("warfare");
        jar = Files.write(root.resolve("warfare-1.0.0.jar"), "installed jar".getBytes(StandardCharsets.UTF_8));
        ModList.get().add("warfare", "1.0.0", jar);
        resetVersionCheck();
    }

    @AfterEach
    void restore() throws Exception {
        server.stop(0);
        FMLPaths.gameDir = savedGameDir;
        if (savedModFile == null) modFiles().remove("warfare"); else modFiles().put("warfare", savedModFile);
        resetVersionCheck();
        set(ClientAutoUpdate.class, "status", "Ready");
    }

    @Test
    void differentReleaseChecksumIsReportedAsUpdate() throws Exception {
        settings("enabled=true\nmetadataUrl=" + url("/download/version"));
        reply = json(200, metadata("2.0.0", "ab".repeat(32)));

        runCheck();

        assertEquals(List.of("/download/version application/json"), requests);
        assertTrue(VersionCheck.updateAvailable());
        assertEquals("Update available: 2.0.0 • Settings to auto update", VersionCheck.status());
    }

    @Test
    void sameReleaseChecksumIsNotAnUpdate() throws Exception {
        settings("metadataUrl=" + url("/download/version"));
        reply = json(200, metadata("1.0.0", ModArtifact.checksum(jar)));

        runCheck();

        assertFalse(VersionCheck.updateAvailable());
        assertEquals("WARFARE • Release checksum verified", VersionCheck.status());
    }

    @Test
    void malformedOversizedOrRedirectedAnswersLeaveNoResult() throws Exception {
        String newer = metadata("2.0.0", "ab".repeat(32));
        List<Reply> refused = List.of(
                json(200, metadata("2.0.0", "not-a-digest")),
                json(200, newer + " ".repeat(70_000)),
                exchange -> {
                    if (exchange.getRequestURI().getPath().equals("/moved")) { json(200, newer).answer(exchange); return; }
                    exchange.getResponseHeaders().add("Location", url("/moved"));
                    exchange.sendResponseHeaders(302, -1);
                });
        for (Reply answer : refused) {
            resetVersionCheck();
            requests.clear();
            settings("metadataUrl=" + url("/download/version"));
            reply = answer;

            runCheck();

            assertEquals(1, requests.size());
            assertFalse(VersionCheck.updateAvailable());
            assertEquals("WARFARE • warfare.example", VersionCheck.status());
        }
    }

    @Test
    void checkDisabledOrSettingsOversizedSendsNoRequest() throws Exception {
        reply = json(200, metadata("2.0.0", "ab".repeat(32)));
        for (String text : List.of("enabled=no\nmetadataUrl=" + url("/download/version"),
                "metadataUrl=" + url("/download/version") + "\n#" + "x".repeat(70_000))) {
            resetVersionCheck();
            settings(text);

            runCheck();

            assertEquals(List.of(), requests);
            assertFalse(VersionCheck.updateAvailable());
        }
    }

    @Test
    void endpointAcceptsOnlyPlainHttpUrls() {
        assertEquals(URI.create("https://127.0.0.1/v"), VersionCheck.endpoint("https://127.0.0.1/v"));
        for (String bad : List.of("ftp://127.0.0.1/v", "http:///v", "http://user@127.0.0.1/v", "http://127.0.0.1/v#x"))
            assertThrows(IllegalArgumentException.class, () -> VersionCheck.endpoint(bad), bad);
    }

    @Test
    void settingsFileDefaultsAndRefusals() throws Exception {
        var missing = new ClientUpdateSettings(root.resolve("absent.properties"));
        assertEquals(ClientUpdateSettings.DEFAULT_METADATA, missing.metadata());
        assertTrue(missing.enabled());
        assertEquals(root, missing.modsDirectory(root));

        Path big = Files.writeString(root.resolve("big.properties"), "#" + "x".repeat(70_000));
        assertThrows(IOException.class, () -> new ClientUpdateSettings(big));
        Path small = Files.writeString(root.resolve("small.properties"), "enabled=false");
        Path link = Files.createSymbolicLink(root.resolve("link.properties"), small);
        assertThrows(IOException.class, () -> new ClientUpdateSettings(link));
        assertFalse(new ClientUpdateSettings(small).enabled());
    }

    @Test
    void autoUpdateOutsidePrismSavesFolderAndReportsWhyItStopped() throws Exception {
        Path mods = Files.createDirectories(root.resolve("game/mods"));
        settings("metadataUrl=" + url("/download/version"));
        reply = json(200, metadata("2.0.0", "ab".repeat(32)));
        var reported = new CompletableFuture<String>();

        ClientAutoUpdate.start(mods, reported::complete);

        String message = reported.get(20, TimeUnit.SECONDS);
        assertTrue(message.startsWith("Update cancelled: Automatic restart needs a recognized Prism instance"), message);
        assertEquals(message, ClientAutoUpdate.status());
        assertFalse(ClientAutoUpdate.busy());
        assertEquals(List.of(), requests);
        var saved = new ClientUpdateSettings(root.resolve("config/warfare-client-update.properties"));
        assertEquals(mods.toRealPath(), saved.modsDirectory(root));
        assertEquals(url("/download/version"), saved.metadata());
    }

    @Test
    void downloadMustHaveExactlyTheDeclaredSize() throws Exception {
        reply = exchange -> {
            byte[] body = new byte[100_000];
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        };
        HttpClient client = HttpClient.newHttpClient();
        HttpRequest request = HttpRequest.newBuilder(URI.create(url("/download"))).GET().build();

        Path small = root.resolve("small.jar");
        var tooBig = assertThrows(IOException.class, () -> client.send(request, info -> new ClientAutoUpdate.JarBody(small, 99_999)));
        assertTrue(tooBig.getMessage().contains("Download exceeds declared size"), tooBig.getMessage());
        assertTrue(Files.size(small) <= 99_999);

        Path large = root.resolve("large.jar");
        var tooShort = assertThrows(IOException.class, () -> client.send(request, info -> new ClientAutoUpdate.JarBody(large, 100_001)));
        assertTrue(tooShort.getMessage().contains("Download ended before declared size"), tooShort.getMessage());

        Path exact = root.resolve("exact.jar");
        assertEquals(exact, client.send(request, info -> new ClientAutoUpdate.JarBody(exact, 100_000)).body());
        assertEquals(100_000, Files.size(exact));
    }

    @Test
    void prismInstanceRelaunchesThroughRunningLauncherOrPath() throws Exception {
        Path instance = Files.createDirectories(root.resolve("prism/instances/Pack 1"));
        Path mods = Files.createDirectories(instance.resolve(".minecraft/mods"));
        Path bin = Files.createDirectories(root.resolve("bin"));
        Path launcher = Files.createFile(bin.resolve("prismlauncher"),
                PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")));
        Files.writeString(instance.resolve("instance.cfg"), "");
        List<String> args = List.of("--dir", root.resolve("prism").toRealPath().toString(), "--launch", "Pack 1");

        assertFalse(ClientRelaunch.detect(mods, Map.of(), List.of(launcher)).supported());

        Files.writeString(instance.resolve("mmc-pack.json"), "{}");
        var running = ClientRelaunch.detect(mods, Map.of(), List.of(Path.of("/usr/bin/java"), launcher));
        assertEquals(launcher.toString(), running.command().get(0));
        assertEquals(args, running.command().subList(1, 5));

        var onPath = ClientRelaunch.detect(mods, Map.of("PATH", ":" + bin), List.of());
        assertEquals(launcher.toAbsolutePath().toString(), onPath.command().get(0));
        assertEquals(args, onPath.command().subList(1, 5));
        assertFalse(ClientRelaunch.detect(mods, Map.of("PATH", ""), List.of()).supported());

        Path odd = Files.createDirectories(root.resolve("prism/instances/bad\u0007id/minecraft/mods"));
        Files.writeString(odd.getParent().getParent().resolve("instance.cfg"), "");
        Files.writeString(odd.getParent().getParent().resolve("mmc-pack.json"), "{}");
        assertThrows(IOException.class, () -> ClientRelaunch.detect(odd, Map.of(), List.of(launcher)));
    }

    /** Runs the check the way client setup does and waits for its worker thread to end. */
    private void runCheck() throws InterruptedException {
        VersionCheck.start();
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("warfare-version-check")) thread.join(20_000);
    }

    private void settings(String text) throws IOException {
        Path file = root.resolve("config/warfare-client-update.properties");
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static String metadata(String version, String sha256) {
        return "{\"version\":\"" + version + "\",\"sha256\":\"" + sha256 + "\",\"size\":13}";
    }

    private static Reply json(int status, String body) {
        return exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
        };
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> modFiles() throws Exception {
        Field field = ModList.class.getDeclaredField("files");
        field.setAccessible(true);
        return (Map<String, Object>) field.get(ModList.get());
    }

    private static void resetVersionCheck() throws Exception {
        set(VersionCheck.class, "started", false);
        set(VersionCheck.class, "notified", false);
        set(VersionCheck.class, "result", null);
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}

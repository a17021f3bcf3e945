/*
 * Exercises the HTTP admin server from AdminWeb over loopback, the edit validation in
 * AdminProtocol, and the restart helper script and settings from ServerRestart. start finds a free
 * port by briefly binding port 0, writes admin-web.properties into the temporary folder and starts
 * the server there. send builds each request with an optional bearer token, content type and extra
 * headers. stop closes the server after every test.
 */
package dev.warfare;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminTest {
    private static final String TOKEN = "admin-panel-token-for-tests-only";
    @TempDir Path dir;
    private final AdminWeb web = new AdminWeb();
    private int port;

    @AfterEach
    void stop() {
        web.close();
    }

    private void start(String token) throws Exception {
        // The socket is closed before web.start, so the port is free to bind.
        try (var socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
        Files.writeString(dir.resolve("admin-web.properties"), "bind=127.0.0.1\nport=" + port + "\ntoken=" + token + "\n");
        web.start(dir);
    }

    private HttpResponse<String> send(String method, String path, String token, String type, String body, String... headers) throws Exception {
        return send(method, path, token, type, body.getBytes(), headers);
    }

    private HttpResponse<String> send(String method, String path, String token, String type, byte[] body, String... headers) throws Exception {
        var request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).method(method, HttpRequest.BodyPublishers.ofByteArray(body));
        if (token != null) request.header("Authorization", "Bearer " + token);
        if (type != null) request.header("Content-Type", type);
        // The extra headers are given as name and value pairs.
        if (headers.length > 0) request.headers(headers);
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private HttpResponse<String> command(String token, String text) throws Exception {
        // The text is inserted into the JSON unescaped, so callers pass text without quotes or
        // backslashes.
        return send("POST", "/api/console/command", token, "application/json", "{\"id\":\"" + UUID.randomUUID() + "\",\"command\":\"" + text + "\"}");
    }

    @Test
    void webConsoleNeedsTheTokenAndRunsACommand() throws Exception {
        // The handler echoes the command and a line carrying the token, so the test can see that
        // the leading slash is dropped and the token is redacted in the reply.
        web.console(new ServerConsole(output -> true, Runnable::run,
                command -> Map.of("result", 1, "lines", List.of("Hello from " + command.text(), "token=" + TOKEN))));
        start(TOKEN);
        // A missing token and a wrong one both get 401.
        assertEquals(401, send("GET", "/api/console?cursor=0", null, null, "").statusCode());
        assertEquals(401, send("GET", "/api/console?cursor=0", TOKEN + "x", null, "").statusCode());

        var ran = command(TOKEN, "/say hi");
        assertEquals(200, ran.statusCode(), ran.body());
        var result = JsonParser.parseString(ran.body()).getAsJsonObject();
        assertEquals(1, result.get("result").getAsInt());
        assertEquals("[\"Hello from say hi\",\"token=[redacted]\"]", result.get("lines").toString());
        var tail = JsonParser.parseString(send("GET", "/api/console?cursor=0", TOKEN, null, "").body()).getAsJsonObject();
        // Reading the console from cursor 0 shows the command echoed with its web console prefix.
        assertEquals("[Web console] > say hi", tail.getAsJsonArray("lines").get(0).getAsJsonObject().get("text").getAsString());

        // A second command right after the first is refused with 409.
        assertEquals(409, command(TOKEN, "list").statusCode(), "commands are a second apart");
        assertEquals(400, send("POST", "/api/console/command", TOKEN, "text/plain", "{}").statusCode());
        // A body of 2049 zero bytes is refused with 400.
        assertEquals(400, send("POST", "/api/console/command", TOKEN, "application/json", new byte[2049]).statusCode());
    }

    @Test
    void editsAndStateNeedTheGeneratedTokenAndRefusalsComeBack() throws Exception {
        // The editor echoes the name for zone-save and fails everything else, so the test can
        // check that the failure's message comes back.
        web.editor(json -> json.get("operation").getAsString().equals("zone-save")
                ? CompletableFuture.completedFuture(Map.of("ok", json.get("name").getAsString()))
                : CompletableFuture.failedFuture(new IllegalArgumentException("Unknown map")));
        start("short");
        var properties = new Properties();
        try (var in = Files.newInputStream(dir.resolve("admin-web.properties"))) { properties.load(in); }
        String token = properties.getProperty("token"), save = "{\"operation\":\"zone-save\",\"name\":\"A\"}";
        // Starting with the too-short token rewrites the properties file with a 43-character
        // token, and the short one no longer works.
        assertEquals(43, token.length(), "a short token is replaced by a random one");
        assertEquals(401, send("POST", "/api/edit", "short", "application/json", save).statusCode());
        // A charset parameter on the JSON content type is accepted.
        assertEquals("{\"ok\":\"A\"}", send("POST", "/api/edit", token, "application/json; charset=utf-8", save).body());
        var refused = send("POST", "/api/edit", token, "application/json", "{\"operation\":\"map-load\"}");
        assertEquals(List.of(400, "{\"error\":\"Unknown map\"}"), List.of(refused.statusCode(), refused.body()));
        // A JSON array instead of an object is refused.
        assertEquals(400, send("POST", "/api/edit", token, "application/json", "[1]").statusCode());
        web.publish(Map.of("maps", List.of("alpha")));
        assertEquals(401, send("GET", "/api/state", null, null, "").statusCode());
        assertEquals("{\"maps\":[\"alpha\"]}", send("GET", "/api/state", token, null, "").body());
    }

    @Test
    void uploadedWorldZipIsImportedAndCleanedUp() throws Exception {
        var prepared = new AtomicReference<WorldUploads.Prepared>();
        web.worldImporter(dir.resolve("uploads"), upload -> {
            prepared.set(upload);
            // Records the prepared upload and reports whether its terrain folder holds
            // region/r.0.0.mca.
            return CompletableFuture.completedFuture(Map.of("region", Files.isRegularFile(upload.terrain().resolve("region/r.0.0.mca"))));
        });
        start(TOKEN);
        byte[] zip = UploadsTest.zip(UploadsTest.world("My World/", 3465));
        assertEquals(401, send("POST", "/api/world-upload", null, "application/zip", zip).statusCode());
        // The octet-stream content type is refused even with a token and headers.
        assertEquals(400, send("POST", "/api/world-upload", TOKEN, "application/octet-stream", zip, "X-Map-Id", "canyon", "X-Map-Name", "C").statusCode());
        // X-Map-Name is percent-encoded and arrives as Red Canyon, as checked below.
        var response = send("POST", "/api/world-upload", TOKEN, "application/zip", zip, "X-Map-Id", "canyon", "X-Map-Name", "Red%20Canyon");
        assertEquals("{\"region\":true}", response.body());
        assertEquals("Red Canyon", prepared.get().name());
        assertFalse(Files.exists(prepared.get().terrain()), "the upload is removed after the import");
        assertFalse(web.worldImportBusy());
    }

    @Test
    void everyOperationTheEditorAcceptsIsConfirmedInGame() throws Exception {
        // Reads the private OPERATIONS set by reflection so that each accepted operation can be
        // checked for a success message.
        var field = AdminProtocol.class.getDeclaredField("OPERATIONS");
        field.setAccessible(true);
        for (Object operation : (Set<?>) field.get(null)) {
            var json = AdminProtocol.edit("{\"operation\":\"" + operation + "\",\"id\":\"alpha\"}");
            assertFalse(AdminProtocol.success(json.get("operation").getAsString()).isBlank(), operation.toString());
        }
        assertThrows(IllegalArgumentException.class, () -> AdminProtocol.edit("{\"operation\":\"op-grant\"}"));
        assertThrows(IllegalArgumentException.class, () -> AdminProtocol.edit("{\"operation\":[\"map-load\"]}"));
        // These 4,090 characters take 8,180 bytes in UTF-8, so the edit is refused on its byte
        // count.
        String multiByte = "{\"operation\":\"map-load\",\"name\":\"" + "é".repeat(4_090) + "\"}";
        assertThrows(IllegalArgumentException.class, () -> AdminProtocol.edit(multiByte), "the limit counts UTF-8 bytes");
        assertThrows(IllegalArgumentException.class, () -> AdminProtocol.request(3, 1, ""));
    }

    @Test
    void restartHelperWaitsForTheServerThenTypesTheLaunchCommand() throws Exception {
        Path typed = dir.resolve("typed"), screen = Files.createDirectories(dir.resolve("bin")).resolve("screen");
        // The fake screen writes its arguments, each followed by |, into typed.
        Files.writeString(screen, "#!/bin/sh\nprintf '%s|' \"$@\" > '" + typed + "'\n");
        // The apostrophe in the folder name tests how the launch command is quoted.
        Path root = Files.createDirectories(dir.resolve("it's a server"));
        Files.writeString(root.resolve("run.sh"), "#!/bin/sh\nprintf '%s' \"$1\" > started\n");
        assertTrue(screen.toFile().setExecutable(true) && root.resolve("run.sh").toFile().setExecutable(true));
        String launch = ServerRestart.command(root, new ServerRestart.Settings(true, "mc", "run.sh"));

        // The helper waits on the id of a process that sleeps for one second.
        Process server = new ProcessBuilder("sleep", "1").start();
        var helper = new ProcessBuilder("/bin/sh", "-c", ServerRestart.helperScript(), "warfare-server-restart", Long.toString(server.pid()), "mc", launch);
        // Putting the fake screen first on PATH makes the helper call it.
        helper.environment().put("PATH", screen.getParent() + ":" + System.getenv("PATH"));
        Process running = helper.start();
        Thread.sleep(300);
        // 300 ms in, the sleep is still running, so nothing may have been typed yet.
        assertFalse(Files.exists(typed), "nothing is typed while the server still runs");
        assertTrue(running.waitFor(10, TimeUnit.SECONDS));
        assertEquals("-S|mc|-p|0|-X|stuff|" + launch + "|", Files.readString(typed));

        // The typed line, run by the shell in the screen window, starts the script in the server folder.
        assertTrue(launch.endsWith(" --nogui\r"));
        // Run without its trailing carriage return from another folder, the command must still
        // change into the server folder, where run.sh records --nogui in started.
        assertEquals(0, new ProcessBuilder("/bin/sh", "-c", launch.strip()).directory(dir.toFile()).start().waitFor());
        assertEquals("--nogui", Files.readString(root.resolve("started")));
    }

    @Test
    void restartSettingsRefuseShellCharactersAndFailuresCanBeRetried() throws Exception {
        // Screen names that begin with a dash or hold shell characters are refused, as are script
        // names that climb folders, lack .sh or are absolute.
        for (String screen : new String[]{"-x", "a;b", "$(id)"}) assertThrows(IllegalArgumentException.class, () -> new ServerRestart.Settings(true, screen, "run.sh"));
        for (String script : new String[]{"../run.sh", "run", "/bin/x.sh"}) assertThrows(IllegalArgumentException.class, () -> new ServerRestart.Settings(true, "mc", script));
        // A session matches as pid.name or as the bare name, but not when the name only ends with
        // it.
        assertTrue(ServerRestart.belongsToScreen("12345.mc", "mc") && ServerRestart.belongsToScreen("mc", "mc"));
        assertFalse(ServerRestart.belongsToScreen("12345.old-mc", "mc") || ServerRestart.belongsToScreen(null, "mc"));

        Path config = Files.createDirectories(dir.resolve("config"));
        // Restarts are disabled in this file, so each prepare must fail.
        Files.writeString(config.resolve("server-restart.properties"), "enabled=false\nscreen=mc\nscript=run.sh\n");
        try (var restart = new ServerRestart(dir, config)) {
            // Both attempts fail the same way, so a failure does not block a retry.
            for (int attempt = 0; attempt < 2; attempt++) {
                var failure = assertThrows(ExecutionException.class, () -> restart.prepare().get(5, TimeUnit.SECONDS));
                assertEquals("Server restart disabled in server-restart.properties", failure.getCause().getMessage());
                assertEquals("Restart failed: IllegalArgumentException", restart.status());
            }
            // The disabled restart is reported as unavailable.
            assertFalse(restart.available());
        }
    }
}

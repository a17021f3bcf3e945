/*
 * Starts AdminWeb on a free local port written into a temporary admin-web.properties, then fetches
 * the root path over real HTTP and expects a 200 HTML page that mentions /api/state.
 */
package dev.warfare;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminWebPageTest {
    @TempDir Path dir;

    @Test
    void panelPageIsServedAtRoot() throws Exception {
        int port;
        // Binding port 0 borrows a free port, and the socket closes at once so AdminWeb can bind
        // that same port.
        try (var socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
        Files.writeString(dir.resolve("admin-web.properties"), "bind=127.0.0.1\nport=" + port + "\n");
        var web = new AdminWeb();
        web.start(dir);
        try {
            var response = HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/")).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(200, response.statusCode());
            assertTrue(response.headers().firstValue("Content-Type").orElse("").startsWith("text/html"));
            assertTrue(response.body().contains("/api/state"));
        } finally {
            web.close();
        }
    }
}

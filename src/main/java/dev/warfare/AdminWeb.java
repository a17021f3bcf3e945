/*
 * Runs an embedded HTTP admin panel for the game server. It serves token-protected JSON endpoints
 * for the state snapshot, the terrain map, console tail and commands, map edits, world ZIP uploads
 * and schematic uploads, plus an open mod-jar download with its version metadata and a static
 * index page. start reads or creates the properties file, generates a token when needed, and
 * installs one root handler on a two-thread pool; that handler dispatches on exact path and
 * method. Other components feed it through publish, editor, console, worldImporter and download.
 * Terrain renders on its own single-thread scheduler, and an epoch counter discards renders made
 * stale by invalidation.
 */
package dev.warfare;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

/**
 * Holds the HTTP server, its worker pool and the terrain scheduler; close stops all three and also
 * runs when start fails part-way.
 */
final class AdminWeb implements AutoCloseable {
    /**
     * A single Gson instance serializes every JSON response body and the published state.
     */
    private static final Gson JSON = new Gson();
    private HttpServer http;
    private ExecutorService workers;
    /**
     * The state JSON is pre-encoded and swapped as a whole array, so each request writes one
     * complete version without re-serializing; before the first publish it holds empty entity,
     * zone and spawn lists.
     */
    private volatile byte[] snapshot = "{\"entities\":[],\"zones\":[],\"spawns\":[]}"
            .getBytes(StandardCharsets.UTF_8);
    /**
     * Stays null until start reads it from the properties; every authorized endpoint compares the
     * Authorization header against "Bearer " plus this value.
     */
    private String token;
    private Path downloadJar;
    private String downloadVersion;
    private final ModDownloads downloads = new ModDownloads();
    /**
     * The next four fields cache the last inspected jar, so its hash is recomputed only when the
     * file or its declared version changes.
     */
    private Path artifactPath;
    private ModArtifact.Identity artifactIdentity;
    private long artifactModified = -1;
    private long artifactSize = -1;
    private Function<JsonObject, CompletableFuture<Map<String, Object>>> editor;
    private ServerConsole console;
    private Path worldUploadRoot;
    private Function<WorldUploads.Prepared, CompletableFuture<Map<String, Object>>> worldImporter;

    /**
     * Synchronized so that concurrent /download/version requests check and refresh the cache as
     * one step. The jar is re-inspected when the path, the version, the last-modified millis or
     * the byte size differs from the cached values. For example, replacing the jar with a rebuild
     * of the same size but a newer timestamp still triggers ModArtifact.inspect.
     */
    private synchronized ModArtifact.Identity artifact(ModDownloads.Artifact artifact) throws IOException {
        var attributes = Files.readAttributes(artifact.path(), BasicFileAttributes.class);
        long modified = attributes.lastModifiedTime().toMillis();
        long size = attributes.size();
        if (artifactIdentity == null || !artifact.path().equals(artifactPath) || !artifact.version().equals(artifactIdentity.version()) || modified != artifactModified || size != artifactSize) {
            artifactPath = artifact.path();
            artifactIdentity = ModArtifact.inspect(artifact.path(), artifact.version());
            artifactModified = modified;
            artifactSize = size;
        }
        return artifactIdentity;
    }

    /**
     * The version must be 1 to 64 characters drawn from letters, digits, dot, underscore, plus and
     * minus; "1.4.2+build7" passes and "1 4" throws. Clearing artifactIdentity forces the next
     * artifact call to re-inspect.
     */
    void download(Path jar, String version) {
        if (!version.matches("[A-Za-z0-9._+-]{1,64}")) throw new IllegalArgumentException("Invalid mod version");
        downloadJar = jar;
        downloadVersion = version;
        artifactIdentity = null;
    }

    void editor(Function<JsonObject, CompletableFuture<Map<String, Object>>> apply) {
        editor = apply;
    }

    void console(ServerConsole value) {
        console = value;
    }

    /**
     * True while an upload holds the worldUploading flag, from the compareAndSet in the handler
     * until its finally block.
     */
    boolean worldImportBusy() {
        return worldUploading.get();
    }

    /**
     * Acts as a single-slot lock for world uploads; a second concurrent POST fails the
     * compareAndSet and is answered with 409 rather than waiting.
     */
    private final AtomicBoolean worldUploading = new AtomicBoolean();
    private ScheduledExecutorService terrainWorker;
    private volatile AdminTerrain.Bounds terrainBounds;
    private Path terrainWorld;
    /**
     * Incremented under this object's monitor by invalidateTerrain; renderTerrain records it
     * before rendering and keeps its result only if the value is unchanged.
     */
    private long terrainEpoch;
    /**
     * Compact terrain form for game clients; set by a successful render and reset to null by
     * invalidateTerrain.
     */
    private volatile Network.MapTerrain gameTerrain;

    void worldImporter(
            Path root,
            Function<WorldUploads.Prepared, CompletableFuture<Map<String, Object>>> importer
    ) {
        worldUploadRoot = root;
        worldImporter = importer;
    }

    void terrainBounds(AdminTerrain.Bounds map) {
        terrainBounds = map;
    }

    /**
     * Never blocks on rendering. When no terrain exists yet, it queues a throttled background
     * render and returns the current value, which may still be null, so callers must handle null
     * and ask again later.
     */
    Network.MapTerrain gameTerrain() {
        if (gameTerrain == null) requestTerrain();
        return gameTerrain;
    }

    /**
     * terrainRequestedAt and terrainRequestQueued are read and written only under this object's
     * monitor, inside requestTerrain, its task's finally block and invalidateTerrain.
     */
    private long terrainRequestedAt;
    private boolean terrainRequestQueued;

    /**
     * Throttled and deduplicated: nothing runs before startTerrain creates the worker, while a
     * request is already queued, or within 5,000 ms of the last accepted request. For example,
     * calls at t=0 and t=3000 ms start one render, and a call at t=6000 ms starts another once the
     * first has finished. invalidateTerrain resets terrainRequestedAt to 0, so the next call is
     * accepted at once.
     */
    synchronized void requestTerrain() {
        var worker = terrainWorker;
        long now = System.currentTimeMillis();
        if (worker == null || worker.isShutdown() || terrainRequestQueued || now - terrainRequestedAt < 5_000) return;
        terrainRequestQueued = true;
        terrainRequestedAt = now;
        worker.execute(() -> {
            try {
                renderTerrain();
            } finally {
                // The queued flag is cleared in finally under the same monitor, so a failed render
                // still allows later requests.
                synchronized (this) {
                    terrainRequestQueued = false;
                }
            }
        });
    }

    /**
     * Holds the JSON served at /api/terrain; it is "{}" until a render succeeds and again after
     * each invalidation.
     */
    private volatile byte[] terrain = "{}".getBytes(StandardCharsets.UTF_8);

    /**
     * Must run after console is set for the token to reach the console. It never throws: any
     * failure is caught, logged, and the partly built server is closed.
     */
    void start(Path dir) {
        try {
            Files.createDirectories(dir);
            var file = dir.resolve("admin-web.properties");
            var properties = new Properties();
            // An existing file is loaded first, so keys set by an operator take precedence over
            // the defaults below.
            if (Files.exists(file)) try (InputStream in = Files.newInputStream(file)) {
                properties.load(in);
            }
            properties.putIfAbsent("enabled", "true");
            properties.putIfAbsent("bind", "0.0.0.0");
            properties.putIfAbsent("port", "8090");
            // A missing or shorter-than-24-character token is replaced by 32 random bytes, encoded
            // as URL-safe Base64 without padding, which gives 43 characters.
            if (properties.getProperty("token", "").length() < 24) {
                var bytes = new byte[32];
                new SecureRandom().nextBytes(bytes);
                properties.setProperty("token", Base64.getUrlEncoder().withoutPadding().encodeToString(bytes));
            }
            // The file is rewritten on every start, so generated defaults and tokens persist
            // across restarts.
            try (OutputStream out = Files.newOutputStream(file)) {
                properties.store(out, "Warfare admin panel. Keep token private. Restart server after changes.");
            }
            try {
                // Limits the file to owner read and write; file systems without POSIX permissions
                // throw UnsupportedOperationException, which is ignored.
                Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------"));
            } catch (UnsupportedOperationException ignored) {
            }
            // When disabled, no server or pool is created and token stays null.
            if (!Boolean.parseBoolean(properties.getProperty("enabled"))) return;
            token = properties.getProperty("token");
            if (console != null) console.secret(token);
            // The socket backlog is 16 pending connections.
            http = HttpServer.create(new InetSocketAddress(
                    properties.getProperty("bind"), Integer.parseInt(properties.getProperty("port"))), 16);
            // Exactly two daemon threads serve requests with at most 32 waiting tasks; AbortPolicy
            // rejects any task beyond that instead of growing the queue. Daemon threads do not
            // keep the JVM alive on shutdown.
            workers = new ThreadPoolExecutor(2, 2, 0, java.util.concurrent.TimeUnit.MILLISECONDS,
                    new ArrayBlockingQueue<>(32), runnable -> {
                        var thread = new Thread(runnable, "warfare-admin-web");
                        thread.setDaemon(true);
                        return thread;
                    }, new ThreadPoolExecutor.AbortPolicy());
            http.setExecutor(workers);
            // Context "/" receives every path, so all routing happens inside this one handler
            // through exact string comparisons.
            http.createContext("/", exchange -> {
                try {
                    String path = exchange.getRequestURI().getPath();
                    int status = 200;
                    byte[] response;
                    String type;
                    // Both console paths handle authorization, method checks and headers
                    // themselves and return early, skipping the shared header block at the end of
                    // the handler.
                    if (path.equals("/api/console") || path.equals("/api/console/command")) {
                        type = "application/json";
                        String header = exchange.getRequestHeaders().getFirst("Authorization");
                        // MessageDigest.isEqual compares the byte arrays without stopping at the
                        // first mismatch, and the header must match "Bearer <token>" exactly,
                        // including case and single spacing.
                        boolean authorized = header != null && MessageDigest.isEqual(
                                ("Bearer " + token).getBytes(StandardCharsets.UTF_8),
                                header.getBytes(StandardCharsets.UTF_8));
                        if (!authorized) {
                            status = 401;
                            response = JSON.toJson(Map.of("error", "Unauthorized"))
                                    .getBytes(StandardCharsets.UTF_8);
                        } else {
                            try {
                                if (console == null) throw new IllegalStateException(
                                        "Minecraft console unavailable");
                                if (path.equals("/api/console") && exchange.getRequestMethod().equals("GET")) {
                                    String query = Objects.toString(exchange.getRequestURI().getRawQuery(), "");
                                    // The raw query must be exactly "cursor=" followed by 1 to 18
                                    // digits, so parseLong cannot overflow a long; substring(7)
                                    // drops the "cursor=" prefix, turning "cursor=42" into 42.
                                    if (!query.matches("cursor=[0-9]{1,18}")) throw new IllegalArgumentException(
                                            "Valid console cursor required");
                                    response = JSON.toJson(console.tail(Long.parseLong(
                                            query.substring(7)), System.currentTimeMillis()))
                                            .getBytes(StandardCharsets.UTF_8);
                                } else if (path.equals("/api/console/command") &&
                                        exchange.getRequestMethod().equals("POST")) {
                                    String contentType = Objects.toString(exchange.getRequestHeaders()
                                            .getFirst("Content-Type"), "");
                                    if (!contentType.toLowerCase(Locale.ROOT).startsWith("application/json")) {
                                        throw new IllegalArgumentException("JSON content type required");
                                    }
                                    // Reading one byte past the limit distinguishes a body of
                                    // exactly 2048 bytes, which is accepted, from a larger one,
                                    // which is rejected.
                                    var body = exchange.getRequestBody().readNBytes(2049);
                                    if (body.length > 2048) throw new IllegalArgumentException(
                                            "Console request too large");
                                    // Malformed JSON raises a JsonParseException subtype, which is
                                    // answered with 400.
                                    var json = com.google.gson.JsonParser.parseString(
                                            new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                                    // Both fields must be JSON primitives, so numbers and booleans
                                    // are accepted and turned into text by getAsString, while
                                    // objects, arrays and null are rejected.
                                    if (!json.has("id") || !json.has("command") ||
                                            !json.get("id").isJsonPrimitive() ||
                                            !json.get("command").isJsonPrimitive()) {
                                        throw new IllegalArgumentException("Command ID and text required");
                                    }
                                    var command = ServerConsole.command(json.get("id").getAsString(),
                                            json.get("command").getAsString());
                                    // Waits up to 5 seconds. On timeout the future is cancelled
                                    // without interrupting it and the timeout is rethrown, which
                                    // produces 503.
                                    var result = console.submit(command, System.currentTimeMillis());
                                    try {
                                        response = JSON.toJson(result.get(5, java.util.concurrent.TimeUnit.SECONDS))
                                                .getBytes(StandardCharsets.UTF_8);
                                    } catch (java.util.concurrent.TimeoutException e) {
                                        result.cancel(false);
                                        throw e;
                                    }
                                } else {
                                    status = 405;
                                    response = JSON.toJson(Map.of("error", "Method not allowed"))
                                            .getBytes(StandardCharsets.UTF_8);
                                }
                            } catch (Exception e) {
                                // ExecutionException is unwrapped so that failures raised inside
                                // the future are classified by their cause.
                                // IllegalArgumentException and JSON errors map to 400,
                                // IllegalStateException maps to 409, and anything else, including
                                // timeouts, maps to 503.
                                var actual = e instanceof java.util.concurrent.ExecutionException
                                        ? e.getCause() : e;
                                status = actual instanceof IllegalArgumentException ||
                                        actual instanceof com.google.gson.JsonParseException ? 400 :
                                        actual instanceof IllegalStateException ? 409 : 503;
                                // The error message passes through console.clean before it reaches
                                // the client; if the console is gone, a fixed message is used.
                                response = JSON.toJson(Map.of("error",
                                        console == null ? "Minecraft console unavailable" :
                                                console.clean(Objects.toString(actual.getMessage(),
                                                        "Console unavailable"))))
                                        .getBytes(StandardCharsets.UTF_8);
                            }
                        }
                        var headers = exchange.getResponseHeaders();
                        headers.set("Content-Type", "application/json; charset=utf-8");
                        headers.set("Cache-Control", "no-store");
                        headers.set("X-Content-Type-Options", "nosniff");
                        exchange.sendResponseHeaders(status, response.length);
                        exchange.getResponseBody().write(response);
                        return;
                    }
                    // Unauthenticated, so clients can check the mod version before downloading.
                    // Only GET and HEAD are allowed; other methods get 405 with an Allow header
                    // and no body, since length -1 means no body.
                    if (path.equals("/download/version")) {
                        var headers = exchange.getResponseHeaders();
                        headers.set("Cache-Control", "no-store");
                        headers.set("X-Content-Type-Options", "nosniff");
                        if (!exchange.getRequestMethod().equals("GET") &&
                                !exchange.getRequestMethod().equals("HEAD")) {
                            headers.set("Allow", "GET, HEAD");
                            exchange.sendResponseHeaders(405, -1);
                            return;
                        }
                        // A null result from resolve means no artifact is available, which is
                        // answered with 503 and no body.
                        var artifact = downloads.resolve(downloadJar, downloadVersion);
                        if (artifact == null) {
                            exchange.sendResponseHeaders(503, -1);
                            return;
                        }
                        // Uses the cached identity, so repeated polling does not re-hash an
                        // unchanged jar.
                        var identity = artifact(artifact);
                        byte[] body = JSON.toJson(Map.of(
                                "version", identity.version(),
                                "sha256", identity.sha256(),
                                "size", identity.size(),
                                "download", "/download"
                        )).getBytes(StandardCharsets.UTF_8);
                        headers.set("Content-Type", "application/json; charset=utf-8");
                        // Content-Length is set by hand so that HEAD responses, sent with length
                        // -1 and no body, still report the size a GET would return.
                        headers.set("Content-Length", Integer.toString(body.length));
                        exchange.sendResponseHeaders(200, exchange.getRequestMethod().equals("HEAD") ? -1 : body.length);
                        if (exchange.getRequestMethod().equals("GET")) exchange.getResponseBody().write(body);
                        return;
                    }
                    if (path.equals("/download")) {
                        var headers = exchange.getResponseHeaders();
                        headers.set("Cache-Control", "no-store");
                        headers.set("X-Content-Type-Options", "nosniff");
                        if (!exchange.getRequestMethod().equals("GET") &&
                                !exchange.getRequestMethod().equals("HEAD")) {
                            headers.set("Allow", "GET, HEAD");
                            exchange.sendResponseHeaders(405, -1);
                            return;
                        }
                        // Same method rules and 503 case as /download/version, but this endpoint
                        // streams the jar bytes themselves.
                        var artifact = downloads.resolve(downloadJar, downloadVersion);
                        if (artifact == null) {
                            exchange.sendResponseHeaders(503, -1);
                            return;
                        }
                        // The stream is opened before the size is taken, and the file name from
                        // the artifact becomes the attachment name in Content-Disposition.
                        try (var jar = Files.newInputStream(artifact.path())) {
                            long size = Files.size(artifact.path());
                            headers.set("Content-Type", "application/java-archive");
                            headers.set("Content-Disposition", "attachment; filename=\"" + artifact.name() + "\"");
                            headers.set("Content-Length", Long.toString(size));
                            exchange.sendResponseHeaders(200, exchange.getRequestMethod().equals("HEAD") ? -1 : size);
                            // transferTo copies the jar straight to the response, so the whole
                            // file is never held in memory.
                            if (exchange.getRequestMethod().equals("GET")) jar.transferTo(exchange.getResponseBody());
                        }
                        return;
                    }
                    // The upload endpoint checks the Authorization header, then takes the upload
                    // flag, and only then touches the request body.
                    if (path.equals("/api/world-upload") && exchange.getRequestMethod().equals("POST")) {
                        type = "application/json";
                        String header = exchange.getRequestHeaders().getFirst("Authorization");
                        if (!(header != null && MessageDigest.isEqual(
                                ("Bearer " + token).getBytes(StandardCharsets.UTF_8),
                                header.getBytes(StandardCharsets.UTF_8)))) {
                            status = 401;
                            response = JSON.toJson(Map.of("error", "Unauthorized"))
                                    .getBytes(StandardCharsets.UTF_8);
                        } else if (!worldUploading.compareAndSet(false, true)) {
                            status = 409;
                            response = JSON.toJson(Map.of("error", "Another world upload is in progress"))
                                    .getBytes(StandardCharsets.UTF_8);
                        } else {
                            WorldUploads.Prepared prepared = null;
                            try {
                                if (worldImporter == null || worldUploadRoot == null) {
                                    throw new IllegalStateException("World importer unavailable");
                                }
                                String contentType = Objects.toString(exchange.getRequestHeaders()
                                        .getFirst("Content-Type"), "");
                                // The whole header must equal application/zip ignoring case; a
                                // value with parameters such as a charset is rejected.
                                if (!contentType.equalsIgnoreCase("application/zip")) {
                                    throw new IllegalArgumentException("World ZIP content type required");
                                }
                                String id = exchange.getRequestHeaders().getFirst("X-Map-Id");
                                String encoded = Objects.toString(exchange.getRequestHeaders()
                                        .getFirst("X-Map-Name"), "");
                                // X-Map-Name is URL-decoded before validation, so "Desert%20Storm"
                                // and "Desert+Storm" both become "Desert Storm"; a missing header
                                // decodes to an empty string.
                                String name = URLDecoder.decode(encoded, StandardCharsets.UTF_8);
                                WorldUploads.validate(id, name);
                                // prepare consumes the request body stream, and the value it
                                // returns is what cleanup later receives.
                                prepared = WorldUploads.prepare(worldUploadRoot, id, name,
                                        exchange.getRequestBody());
                                var result = worldImporter.apply(prepared);
                                try {
                                    // The import gets 30 seconds, longer than the 5 seconds
                                    // allowed for edits and console commands.
                                    response = JSON.toJson(result.get(30, java.util.concurrent.TimeUnit.SECONDS))
                                            .getBytes(StandardCharsets.UTF_8);
                                } catch (java.util.concurrent.TimeoutException e) {
                                    result.cancel(false);
                                    throw e;
                                }
                            } catch (Exception e) {
                                var actual = e instanceof java.util.concurrent.ExecutionException
                                        ? e.getCause() : e;
                                // FileAlreadyExistsException maps to 409 and a timeout to 503 with
                                // a fixed retry message; everything else, including a missing
                                // importer, maps to 400 with the exception's own message.
                                status = actual instanceof FileAlreadyExistsException ? 409 :
                                        actual instanceof java.util.concurrent.TimeoutException ? 503 : 400;
                                response = JSON.toJson(Map.of("error", actual instanceof
                                        java.util.concurrent.TimeoutException ? "Server busy; refresh maps before " +
                                        "retrying" : Objects.toString(actual.getMessage(),
                                        "World upload failed"))).getBytes(StandardCharsets.UTF_8);
                            } finally {
                                // The nested try resets worldUploading even if cleanup throws, so
                                // one failed cleanup cannot block all later uploads.
                                try {
                                    if (prepared != null) WorldUploads.cleanup(prepared);
                                } finally {
                                    worldUploading.set(false);
                                }
                            }
                        }
                    } else if (path.equals("/api/schematic") && exchange.getRequestMethod().equals("POST")) {
                        type = "application/json";
                        String header = exchange.getRequestHeaders().getFirst("Authorization");
                        boolean authorized = header != null && MessageDigest.isEqual(
                                ("Bearer " + token).getBytes(StandardCharsets.UTF_8),
                                header.getBytes(StandardCharsets.UTF_8));
                        if (!authorized) {
                            status = 401;
                            response = JSON.toJson(Map.of("error", "Unauthorized"))
                                    .getBytes(StandardCharsets.UTF_8);
                        } else {
                            try {
                                // The name is validated before the content type is checked, so a
                                // bad name is reported first.
                                String filename = exchange.getRequestHeaders().getFirst("X-Schematic-Name");
                                SchematicUploads.validateName(filename);
                                String contentType = Objects.toString(exchange.getRequestHeaders()
                                        .getFirst("Content-Type"), "");
                                if (!contentType.equalsIgnoreCase("application/octet-stream")) {
                                    throw new IllegalArgumentException("Binary schematic content type required");
                                }
                                // At most 33,554,433 bytes (32 MiB plus one) are read into memory
                                // and passed to save, which returns the written path; its parent
                                // folder is echoed to the client.
                                Path saved = SchematicUploads.save(dir, filename,
                                        exchange.getRequestBody().readNBytes(33554433));
                                // The reply includes the WorldEdit load command for the saved file
                                // so the operator can paste it in game.
                                response = JSON.toJson(Map.of(
                                        "ok", true,
                                        "name", filename,
                                        "folder", saved.getParent().toString(),
                                        "command", "//schem load " + filename
                                )).getBytes(StandardCharsets.UTF_8);
                            } catch (FileAlreadyExistsException e) {
                                status = 409;
                                response = JSON.toJson(Map.of("error",
                                        "A schematic with this name already exists; rename your upload"))
                                        .getBytes(StandardCharsets.UTF_8);
                            } catch (Exception e) {
                                // Every other failure, including validation errors, maps to 400
                                // with the exception message or "Upload failed".
                                status = 400;
                                response = JSON.toJson(Map.of("error", Objects.toString(e.getMessage(),
                                        "Upload failed"))).getBytes(StandardCharsets.UTF_8);
                            }
                        }
                    } else if (path.equals("/api/edit") && exchange.getRequestMethod().equals("POST")) {
                        type = "application/json";
                        String header = exchange.getRequestHeaders().getFirst("Authorization");
                        boolean authorized = header != null && MessageDigest.isEqual(
                                ("Bearer " + token).getBytes(StandardCharsets.UTF_8),
                                header.getBytes(StandardCharsets.UTF_8));
                        if (!authorized) {
                            status = 401;
                            response = JSON.toJson(Map.of("error", "Unauthorized"))
                                    .getBytes(StandardCharsets.UTF_8);
                        } else {
                            try {
                                String contentType = Objects.toString(
                                        exchange.getRequestHeaders().getFirst("Content-Type"), "");
                                if (!contentType.toLowerCase(Locale.ROOT).startsWith("application/json")) {
                                    throw new IllegalArgumentException("JSON content type required");
                                }
                                // Same limit pattern as the console: up to 8192 bytes are
                                // accepted, and a 8193rd byte means the body is too large.
                                var body = exchange.getRequestBody().readNBytes(8193);
                                if (body.length > 8192) throw new IllegalArgumentException("Request too large");
                                var json = com.google.gson.JsonParser.parseString(
                                        new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                                // The editor is checked after parsing, so a malformed body is
                                // reported even when no editor is installed.
                                if (editor == null) throw new IllegalStateException("Editor unavailable");
                                var result = editor.apply(json);
                                try {
                                    response = JSON.toJson(result.get(5, java.util.concurrent.TimeUnit.SECONDS))
                                            .getBytes(StandardCharsets.UTF_8);
                                } catch (java.util.concurrent.TimeoutException e) {
                                    result.cancel(false);
                                    throw e;
                                }
                            } catch (Exception e) {
                                var actual = e instanceof java.util.concurrent.ExecutionException
                                        ? e.getCause() : e;
                                // Unlike the console branch, IllegalStateException maps to 400
                                // here. Timeouts and other failures get 503 with a generic
                                // message, so internal exception text is not returned.
                                status = actual instanceof IllegalArgumentException ||
                                        actual instanceof com.google.gson.JsonParseException ||
                                        actual instanceof IllegalStateException ? 400 : 503;
                                response = JSON.toJson(Map.of("error", status == 400 ?
                                        Objects.toString(actual.getMessage(), "Invalid request") :
                                        "Server busy; refresh before retrying")).getBytes(StandardCharsets.UTF_8);
                            }
                        }
                    } else if (!exchange.getRequestMethod().equals("GET")) {
                        status = 405;
                        response = new byte[0];
                        type = "text/plain";
                    } else if (path.equals("/api/state") || path.equals("/api/terrain")) {
                        String header = exchange.getRequestHeaders().getFirst("Authorization");
                        boolean authorized = header != null && MessageDigest.isEqual(
                                ("Bearer " + token).getBytes(StandardCharsets.UTF_8),
                                header.getBytes(StandardCharsets.UTF_8));
                        status = authorized ? 200 : 401;
                        response = authorized
                                ? (path.equals("/api/terrain") ? terrain : snapshot)
                                : "Unauthorized".getBytes(StandardCharsets.UTF_8);
                        type = "application/json";
                    } else if (path.equals("/")) {
                        // The page is read from the classpath on every request, so it is not
                        // cached in memory.
                        try (InputStream in = AdminWeb.class.getResourceAsStream("/admin/index.html")) {
                            response = in.readAllBytes();
                        }
                        type = "text/html; charset=utf-8";
                    } else {
                        status = 404;
                        response = new byte[0];
                        type = "text/plain";
                    }
                    // Shared headers for every response that falls through: no caching, no MIME
                    // sniffing, no referrer, no framing, and a CSP that limits connections to the
                    // same origin.
                    var headers = exchange.getResponseHeaders();
                    headers.set("Content-Type", type);
                    headers.set("Cache-Control", "no-store");
                    headers.set("X-Content-Type-Options", "nosniff");
                    headers.set("Referrer-Policy", "no-referrer");
                    headers.set("X-Frame-Options", "DENY");
                    headers.set("Content-Security-Policy", "default-src 'self'; "
                            + "script-src 'unsafe-inline'; style-src 'unsafe-inline'; "
                            + "connect-src 'self'; img-src 'self' data:; font-src 'self' data:; "
                            + "frame-ancestors 'none'");
                    exchange.sendResponseHeaders(status, response.length);
                    exchange.getResponseBody().write(response);
                } finally {
                    // Closing in finally releases the exchange even when writing the response
                    // throws; the exception then propagates to the HttpServer.
                    exchange.close();
                }
            });
            http.start();
            System.getLogger("Warfare").log(System.Logger.Level.INFO,
                    "Admin web panel listening on {0}:{1}; credentials in {2}",
                    properties.getProperty("bind"), properties.getProperty("port"), file);
        } catch (Exception e) {
            // Releases whatever was created before the failure, such as a bound server or a
            // started pool, before logging the error.
            close();
            System.getLogger("Warfare").log(System.Logger.Level.ERROR, "Unable to start admin web panel", e);
        }
    }

    /**
     * Serializes once per publish, so each /api/state request reuses the same bytes.
     */
    void publish(Map<String, Object> state) {
        snapshot = JSON.toJson(state).getBytes(StandardCharsets.UTF_8);
    }

    String stateJson() {
        return new String(snapshot, StandardCharsets.UTF_8);
    }

    /**
     * Bumping the epoch makes any in-flight render discard its result. Resetting
     * terrainRequestedAt lifts the 5-second throttle, and both cached forms return to empty until
     * the next render.
     */
    synchronized void invalidateTerrain() {
        terrainEpoch++;
        terrainRequestedAt = 0;
        gameTerrain = null;
        terrain = "{}".getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Unlike requestTerrain, this queues a render without throttling or deduplication, after first
     * clearing the cached terrain.
     */
    void refreshTerrain() {
        invalidateTerrain();
        var worker = terrainWorker;
        if (worker == null || worker.isShutdown()) return;
        worker.execute(this::renderTerrain);
    }

    /**
     * The epoch and bounds are captured together under the monitor. The slow render then runs
     * outside the lock, so requestTerrain and invalidateTerrain are not blocked while it works.
     */
    private void renderTerrain() {
        long epoch;
        AdminTerrain.Bounds bounds;
        synchronized (this) {
            epoch = terrainEpoch;
            bounds = terrainBounds;
        }
        try {
            var raw = AdminTerrain.render(terrainWorld, bounds);
            byte[] web = JSON.toJson(raw).getBytes(StandardCharsets.UTF_8);
            // The "image" value is expected to be a PNG data URL; the prefix is removed and the
            // Base64 payload decoded before TerrainImages.compact shrinks it for game clients.
            byte[] full = Base64.getDecoder().decode(((String) raw.get("image"))
                    .substring("data:image/png;base64,".length()));
            // The casts require x, z, width and height to be Integers and updated to be a Long;
            // any other type throws ClassCastException, which is caught and logged below.
            var game = new Network.MapTerrain(
                    (Integer) raw.get("x"),
                    (Integer) raw.get("z"),
                    (Integer) raw.get("width"),
                    (Integer) raw.get("height"),
                    (Long) raw.get("updated"),
                    TerrainImages.compact(full));
            synchronized (this) {
                // A newer invalidation makes this render stale.
                if (epoch != terrainEpoch) return;
                terrain = web;
                gameTerrain = game;
            }
        } catch (Exception | LinkageError e) {
            System.getLogger("Warfare").log(System.Logger.Level.WARNING,
                    "Terrain map refresh failed", e);
        }
    }

    /**
     * The first render runs immediately, and each later one starts 60 seconds after the previous
     * run finishes.
     */
    void startTerrain(Path world, AdminTerrain.Bounds map) {
        terrainWorld = world;
        terrainBounds = map;
        terrainWorker = java.util.concurrent.Executors.newSingleThreadScheduledExecutor(runnable -> {
            var thread = new Thread(runnable, "warfare-admin-terrain");
            thread.setDaemon(true);
            return thread;
        });
        terrainWorker.scheduleWithFixedDelay(this::renderTerrain, 0, 60, TimeUnit.SECONDS);
    }

    @Override
    public void close() {
        if (console != null) {
            console.close();
            console = null;
        }
        invalidateTerrain();
        if (terrainWorker != null) {
            terrainWorker.shutdownNow();
            terrainWorker = null;
        }
        if (http != null) {
            http.stop(0);
            http = null;
        }
        if (workers != null) {
            workers.shutdownNow();
            workers = null;
        }
    }
}

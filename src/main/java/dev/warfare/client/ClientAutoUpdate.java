/*
 * Runs one background update at a time. It reads settings, checks the relaunch plan and any
 * pending marker, locks the mods directory, fetches release metadata and then the jar, with
 * JarBody enforcing the declared size and UpdateInstaller.verify checking the file. It copies the
 * running jar as a helper, writes a job file listing the release, files to retire and the relaunch
 * command, marks the job pending and starts the helper in a separate Java process. Once the helper
 * reports ready, a final call is scheduled on the client thread; a failure before that cleans
 * staging and clears the busy flag.
 */
package dev.warfare.client;

import com.google.gson.Gson;

import dev.warfare.ModArtifact;
import dev.warfare.ReleaseMetadata;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Flow;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;

/** Downloads and verifies a release, then hands it to a detached installer and restarts the client. */
public final class ClientAutoUpdate {
    /**
     * Cleared only on failure before hand-off; after a successful hand-off it stays set, so start
     * does nothing for the rest of this process.
     */
    private static final AtomicBoolean busy = new AtomicBoolean();
    private static volatile String status = "Ready";

    public static boolean busy() {
        return busy.get();
    }

    public static String status() {
        return status;
    }

    public static Path installedJar() {
        return ModList.get().getModFileById("warfare").getFile().getFilePath()
                .toAbsolutePath().normalize();
    }

    public static Path defaultMods() {
        Path current = installedJar();
        // Uses the folder holding the installed jar when it is named mods; otherwise resolves mods
        // under the client's f_91069_ directory.
        return current.getParent() != null && current.getParent().getFileName().toString().equals("mods")
                ? current.getParent()
                : Minecraft.m_91087_().f_91069_.toPath().resolve("mods").toAbsolutePath().normalize();
    }

    public static ClientUpdateSettings settings() throws IOException {
        return new ClientUpdateSettings(FMLPaths.CONFIGDIR.get()
                .resolve("warfare-client-update.properties"));
    }

    public static void start(Path mods, Consumer<String> report) {
        // Only one caller gets through; a second call during a run returns silently and never
        // calls report.
        if (!busy.compareAndSet(false, true)) return;
        Thread worker = new Thread(() -> {
            Path staging = null;
            boolean handedOff = false;
            try {
                ClientUpdateSettings settings = settings();
                settings.mods(mods);
                Path directory = UpdateInstaller.directory(mods);
                ClientRelaunch.Plan launch = ClientRelaunch.current(directory);
                if (!launch.supported()) throw new IOException(launch.description());
                Path target = installedJar();
                UpdateInstaller.Identity current = UpdateInstaller.inspect(target, null);
                Path pending = directory.resolve(".warfare-update.pending");
                // A leftover pending marker stops the run before anything is downloaded or staged.
                if (Files.exists(pending, LinkOption.NOFOLLOW_LINKS))
                    throw new IOException("An update/recovery is pending. Check its outcome file before retrying.");
                // tryLock returns null instead of blocking when another process holds the lock;
                // channel and lock close when the block exits, which is after the helper has
                // reported ready.
                try (FileChannel lockChannel = FileChannel.open(directory.resolve(".warfare-update.lock"),
                        StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                        LinkOption.NOFOLLOW_LINKS); FileLock lock = lockChannel.tryLock()) {
                    if (lock == null) throw new IOException("Another updater is active");
                    status = "Checking latest release…";
                    // Redirects are never followed, so a 3xx response fails the 200 checks below.
                    HttpClient client = HttpClient.newBuilder()
                            .connectTimeout(Duration.ofSeconds(5))
                            .followRedirects(HttpClient.Redirect.NEVER)
                            .build();
                    URI metadataUri = VersionCheck.endpoint(settings.metadata());
                    HttpResponse<byte[]> metadata = client.send(HttpRequest.newBuilder(metadataUri)
                                    .timeout(Duration.ofSeconds(10)).GET().build(),
                            info -> new ReleaseMetadata());
                    if (metadata.statusCode() != 200) throw new IOException("Release metadata unavailable");
                    ModArtifact.Identity identity = new Gson().fromJson(
                            new String(metadata.body(), StandardCharsets.UTF_8),
                            ModArtifact.Identity.class);
                    UpdateInstaller.Identity release = new UpdateInstaller.Identity(
                            identity.version(), identity.sha256(), identity.size());
                    // Needs room for the new jar, a copy of the current one and a 16 MiB margin,
                    // e.g. 20 MiB and 18 MiB jars need 54 MiB free.
                    if (Files.getFileStore(directory).getUsableSpace()
                            < release.size() + Files.size(target) + 16L * 1024L * 1024L)
                        throw new IOException("Not enough free disk space to stage an update");
                    // A random name keeps runs apart; createDirectory fails if the folder already
                    // exists.
                    staging = Files.createDirectory(directory.resolve(".warfare-update-" + UUID.randomUUID()));
                    UpdateInstaller.privatePermissions(staging, true);
                    Path candidate = staging.resolve("download.jar");
                    status = "Downloading verified release " + release.version() + "…";
                    HttpResponse<Path> payload = client.send(HttpRequest.newBuilder(
                                    metadataUri.resolve("/download")).timeout(Duration.ofSeconds(90))
                            .GET().build(), info -> new JarBody(candidate, release.size()));
                    if (payload.statusCode() != 200) throw new IOException("Release download failed");
                    status = "Checking checksum, Forge identity and every ZIP entry…";
                    UpdateInstaller.verify(candidate, release);
                    List<UpdateInstaller.OldFile> retire = UpdateInstaller.oldFiles(directory);
                    Path helper = staging.resolve("helper.jar");
                    // The helper runs from its own copy of the running jar, checked against the
                    // identity inspected at the start of the run.
                    Files.copy(target, helper);
                    UpdateInstaller.verify(helper, current);
                    UpdateInstaller.privatePermissions(helper, false);
                    Properties job = new Properties();
                    job.setProperty("mods", directory.toString());
                    job.setProperty("version", release.version());
                    job.setProperty("sha256", release.sha256());
                    job.setProperty("size", Long.toString(release.size()));
                    // Pairing the pid with its start instant names this process even if the pid is
                    // later reused; orElseThrow aborts the run when no start time is available.
                    job.setProperty("parent.pid", Long.toString(ProcessHandle.current().pid()));
                    job.setProperty("parent.started", Long.toString(ProcessHandle.current()
                            .info().startInstant().orElseThrow().toEpochMilli()));
                    job.setProperty("old.count", Integer.toString(retire.size()));
                    // Retired files become indexed keys behind old.count, e.g. two files give
                    // old.0.name, old.0.sha256, old.1.name and old.1.sha256.
                    for (int i = 0; i < retire.size(); ++i) {
                        job.setProperty("old." + i + ".name", retire.get(i).name());
                        job.setProperty("old." + i + ".sha256", retire.get(i).sha256());
                    }
                    job.setProperty("launch.count", Integer.toString(launch.command().size()));
                    for (int i = 0; i < launch.command().size(); ++i)
                        job.setProperty("launch." + i, launch.command().get(i));
                    Path request = staging.resolve("job.properties");
                    UpdateInstaller.properties(request, job);
                    // The marker holds only the staging folder name and is written after the job
                    // file; CREATE_NEW fails if a marker appeared meanwhile.
                    Files.writeString(pending, staging.getFileName().toString(), StandardOpenOption.CREATE_NEW);
                    UpdateInstaller.privatePermissions(pending, false);
                    String executable = System.getProperty("os.name", "").toLowerCase(Locale.ROOT)
                            .contains("win") ? "java.exe" : "java";
                    Path java = Path.of(System.getProperty("java.home"), "bin", executable);
                    if (!Files.isExecutable(java)) throw new IOException("Detached Java runtime unavailable");
                    // Output and error are discarded, so the child never stalls writing to an
                    // unread pipe.
                    Process process = new ProcessBuilder(java.toString(), "-cp", helper.toString(),
                            UpdateInstaller.class.getName(), request.toString())
                            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                            .redirectError(ProcessBuilder.Redirect.DISCARD).start();
                    // Polls every 100 ms for helper-ready for up to 15 seconds; if the process
                    // dies or time runs out it is destroyed, forcibly after 5 more seconds, and
                    // the client stays open.
                    long limit = System.nanoTime() + Duration.ofSeconds(15).toNanos();
                    while (!Files.exists(staging.resolve("helper-ready"))) {
                        if (!process.isAlive() || System.nanoTime() > limit) {
                            process.destroy();
                            if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly();
                            throw new IOException("Updater helper did not become ready; client remains open");
                        }
                        Thread.sleep(100);
                    }
                    // From here on the failure handler leaves staging, the pending marker and the
                    // busy flag untouched.
                    handedOff = true;
                    status = "Release verified. Saving and restarting client…";
                    Minecraft.m_91087_().execute(() -> Minecraft.m_91087_().m_91395_());
                }
            } catch (Exception failure) {
                // IOException messages are shown as written; other failures show only their class
                // name, e.g. Update cancelled: InterruptedException.
                status = "Update cancelled: " + (failure instanceof IOException ? failure.getMessage()
                        : failure.getClass().getSimpleName());
                if (!handedOff) {
                    if (staging != null) {
                        try {
                            // Removes the marker, records the status in an outcome file and
                            // deletes the known staging files but not the folder; errors are
                            // ignored so the report still goes out.
                            Files.deleteIfExists(staging.getParent().resolve(".warfare-update.pending"));
                            Files.writeString(staging.resolve("outcome"), status);
                            for (String child : List.of("download.jar", "helper.jar", "helper-ready", "job.properties"))
                                Files.deleteIfExists(staging.resolve(child));
                        } catch (IOException ignored) {
                        }
                    }
                    busy.set(false);
                }
                String finalStatus = status;
                // The status is copied to a final local for the lambda and reported on the client
                // thread; the success path never calls report.
                Minecraft.m_91087_().execute(() -> report.accept(finalStatus));
            }
        }, "warfare-client-update");
        // A daemon thread does not keep the JVM alive on exit.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Streams the HTTP body into a new file, one list of buffers per request, and completes with
     * the path only when exactly the expected byte count arrived.
     */
    static final class JarBody implements HttpResponse.BodySubscriber<Path> {
        private final CompletableFuture<Path> result = new CompletableFuture<>();
        private final Path file;
        private final long expected;
        private OutputStream output;
        private Flow.Subscription subscription;
        private long size;

        JarBody(Path file, long expected) {
            this.file = file;
            this.expected = expected;
            try {
                // CREATE_NEW refuses an existing file; a failure completes the result early, so
                // onSubscribe cancels the stream.
                output = Files.newOutputStream(file, StandardOpenOption.CREATE_NEW);
            } catch (IOException failure) {
                result.completeExceptionally(failure);
            }
        }

        @Override public CompletionStage<Path> getBody() {
            return result;
        }

        @Override public void onSubscribe(Flow.Subscription value) {
            subscription = value;
            if (result.isDone()) value.cancel();
            else value.request(1);
        }

        @Override public void onNext(List<ByteBuffer> buffers) {
            if (result.isDone()) return;
            try {
                // The size check runs before each write, so the file on disk never exceeds the
                // expected byte count.
                byte[] chunk = new byte[64 * 1024];
                for (ByteBuffer buffer : buffers)
                    while (buffer.hasRemaining()) {
                        int count = Math.min(buffer.remaining(), chunk.length);
                        size += count;
                        if (size > expected) throw new IOException("Download exceeds declared size");
                        buffer.get(chunk, 0, count);
                        output.write(chunk, 0, count);
                    }
                // The next list is requested only after this one is fully written, which applies
                // back-pressure.
                subscription.request(1);
            } catch (Exception failure) {
                subscription.cancel();
                onError(failure);
            }
        }

        @Override public void onError(Throwable failure) {
            try {
                // output is null when the constructor could not open the file.
                if (output != null) output.close();
            } catch (IOException ignored) {
            }
            result.completeExceptionally(failure);
        }

        @Override public void onComplete() {
            try {
                output.close();
                // A short body fails here; a long one was already stopped in onNext.
                if (size != expected) throw new IOException("Download ended before declared size");
                result.complete(file);
            } catch (Exception failure) {
                result.completeExceptionally(failure);
            }
        }
    }

    private ClientAutoUpdate() {
    }
}

/*
 * Runs as a separate process that replaces the Warfare mod jar after the game has exited. main
 * reads a job file through Job.read, which checks that the job sits in a staging folder directly
 * inside the mods folder. It then parses the release identity, the old jars with their checksums,
 * a relaunch command, and the parent process id and start time. Once helper-ready is written, main
 * waits for that parent to exit, and install verifies the staged download, moves the matching old
 * jars into a retired folder and moves the download in, putting moved jars back on failure. The
 * outcome text goes into the staging folder; when the folder is consistent, the pending marker and
 * staging files are removed and the launch command, if any, is started.
 */
package dev.warfare.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Detached helper that swaps the mod jar once the client has exited. ClientAutoUpdate starts it as
 * {@code java -cp helper.jar dev.warfare.client.UpdateInstaller <staging>/job.properties}; only
 * this jar is on that class path, so it uses nothing outside the JDK.
 */
public final class UpdateInstaller {
    public record Identity(String version, String sha256, long size) {
        public Identity {
            // The version may hold only 1 to 64 letters, digits, dots, underscores, pluses and
            // minuses, so it contains no path separator when used in the name
            // warfare-<version>.jar. The checksum must be 64 lowercase hex digits, the form
            // checksum produces. A size of 0 is refused.
            if (version == null || !version.matches("[A-Za-z0-9._+-]{1,64}")
                    || sha256 == null || !sha256.matches("[a-f0-9]{64}") || size < 1) {
                throw new IllegalArgumentException("Invalid mod artifact metadata");
            }
        }
    }

    /**
     * name is a bare file name in the mods folder; sha256 is that file's digest in checksum's
     * lowercase hex form.
     */
    public record OldFile(String name, String sha256) {}

    /**
     * (?m) makes ^ and $ match at each line, so a line such as modId = 'warfare' matches anywhere
     * in mods.toml, in any section.
     */
    private static final Pattern MOD_ID = Pattern.compile("(?m)^\\s*modId\\s*=\\s*[\"']warfare[\"']\\s*$");
    /**
     * Captures the value of the first quoted version line, which may be empty; an empty value is
     * later refused by Identity in inspect or by the comparison in verify.
     */
    private static final Pattern VERSION = Pattern.compile("(?m)^\\s*version\\s*=\\s*[\"']([^\"'\\r\\n]*)[\"']\\s*$");
    /** Caps on a jar's contents, so a hostile archive cannot exhaust memory or disk while checked. */
    private static final long UNPACKED_LIMIT = 512L * 1024L * 1024L;
    /**
     * Counts every entry, directories included, as entries walks the archive.
     */
    private static final int ENTRY_LIMIT = 65_536;
    /**
     * Job.read requires the staging folder's name to start with this.
     */
    private static final String STAGING_PREFIX = ".warfare-update-";

    /** The real path of a folder named "mods"; the installer deletes jars only inside it. */
    public static Path directory(Path mods) throws IOException {
        // toRealPath resolves symbolic links and throws if the path does not exist, so the name
        // check below applies to the folder itself, not to a link named mods.
        Path real = mods.toAbsolutePath().normalize().toRealPath();
        if (!Files.isDirectory(real)) throw new IOException("Mods folder is not a directory");
        // getFileName is null for a root path, which is refused as well.
        if (real.getFileName() == null || !real.getFileName().toString().equals("mods"))
            throw new IOException("The mods folder must be named mods");
        return real;
    }

    /**
     * Version (read from META-INF/mods.toml), checksum and size of a Warfare jar. A non-null
     * version must equal the declared one.
     */
    public static Identity inspect(Path jar, String version) throws IOException {
        // NOFOLLOW_LINKS means a symbolic link to a jar is refused rather than followed.
        if (!Files.isRegularFile(jar, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Mod jar not found");
        String declared = modVersion(jar);
        if (declared == null) throw new IOException(jar.getFileName() + " is not the Warfare mod");
        // A null version skips this comparison, so any Warfare jar can be read.
        if (version != null && !version.equals(declared))
            throw new IOException(jar.getFileName() + " is version " + declared + ", expected " + version);
        try {
            return new Identity(declared, checksum(jar), Files.size(jar));
        } catch (IllegalArgumentException invalid) {
            throw new IOException("Invalid Warfare version in " + jar.getFileName());
        }
    }

    /** Checks size, checksum, the Forge identity (mod id and version) and every ZIP entry. */
    public static void verify(Path jar, Identity expected) throws IOException {
        if (!Files.isRegularFile(jar, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Mod jar not found");
        // Cheap checks run first: size, then the full SHA-256, then the manifest; entries, which
        // reads every entry, runs last.
        if (Files.size(jar) != expected.size()) throw new IOException("Size differs from the release");
        if (!checksum(jar).equals(expected.sha256())) throw new IOException("Checksum differs from the release");
        String declared = modVersion(jar);
        if (declared == null) throw new IOException("Download is not the Warfare mod");
        if (!declared.equals(expected.version()))
            throw new IOException("Download is version " + declared + ", expected " + expected.version());
        // Returns nothing; any unsafe, corrupt, oversized or surplus entry throws.
        entries(jar);
    }

    /** Every Warfare jar directly in the mods folder, with its checksum. */
    public static List<OldFile> oldFiles(Path mods) throws IOException {
        List<OldFile> found = new ArrayList<>();
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(mods, "*.jar")) {
            for (Path jar : jars) {
                // modVersion returns null for unreadable archives, so a broken jar is skipped
                // rather than failing the listing.
                if (!Files.isRegularFile(jar, LinkOption.NOFOLLOW_LINKS) || modVersion(jar) == null) continue;
                found.add(new OldFile(jar.getFileName().toString(), checksum(jar)));
                // The check runs after adding, so the 65th match throws and at most 64 are
                // returned, the same cap Job.count puts on old.count.
                if (found.size() > 64) throw new IOException("Too many Warfare jars in the mods folder");
            }
        }
        // Sorting by name makes the result independent of the directory listing order.
        found.sort(Comparator.comparing(OldFile::name));
        return found;
    }

    /** Owner-only access where the file system has POSIX permissions; elsewhere left as is. */
    public static void privatePermissions(Path path, boolean directory) throws IOException {
        // The view is null on file systems without POSIX attributes, and then nothing is changed.
        PosixFileAttributeView view = Files.getFileAttributeView(path, PosixFileAttributeView.class,
                LinkOption.NOFOLLOW_LINKS);
        // Directories also get the execute bit, which is needed to enter them.
        if (view != null) view.setPermissions(PosixFilePermissions.fromString(directory ? "rwx------" : "rw-------"));
    }

    /** Writes a properties file through a temporary sibling, so readers never see half a file. */
    public static void properties(Path file, Properties values) throws IOException {
        // toAbsolutePath comes first because a bare relative name has a null parent.
        Path parent = file.toAbsolutePath().getParent();
        Files.createDirectories(parent);
        // The temporary file sits in the target's folder, so the rename stays within that folder.
        Path temporary = Files.createTempFile(parent, ".warfare-", ".tmp");
        try {
            try (OutputStream output = Files.newOutputStream(temporary)) {
                values.store(output, "Warfare client update");
            }
            try {
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException unsupported) {
                // Without atomic support this falls back to an ordinary replacing move.
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temporary file is gone and this does nothing; it removes
            // the leftover when store or move failed.
            Files.deleteIfExists(temporary);
        }
    }

    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("Usage: UpdateInstaller <staging>/job.properties");
            return;
        }
        Path request = Path.of(args[0]).toAbsolutePath().normalize();
        Job job;
        try {
            // If the job is refused, main returns before touching the mods folder or writing any
            // marker.
            job = Job.read(request);
            // ClientAutoUpdate waits for this file before it stops the game.
            Files.writeString(job.staging.resolve("helper-ready"), "ready");
        } catch (Exception failure) {
            System.err.println("Update job refused: " + reason(failure));
            return;
        }
        // Becomes false only when a rollback left old jars in the retired folder.
        boolean consistent = true;
        String outcome;
        try {
            // waitForClient throws after ten minutes, which lands in the generic catch below
            // before install runs, so the mods folder is left as it was.
            waitForClient(job.parentPid, job.parentStarted);
            outcome = install(job);
        } catch (Rollback failed) {
            consistent = false;
            outcome = "Update failed and the previous jars could not all be restored: " + failed.getMessage()
                    + ". Move the jars in " + job.staging.resolve("retired") + " back to the mods folder.";
        } catch (Exception failure) {
            // Covers verification failures and failed moves whose rollback succeeded; install has
            // already restored the moved jars in that case.
            outcome = "Update failed: " + reason(failure) + ". The previous version was kept.";
        }
        try {
            // A failure to write the outcome is ignored; the same text still goes to standard
            // error.
            Files.writeString(job.staging.resolve("outcome"), outcome);
        } catch (IOException ignored) {
        }
        System.err.println(outcome);
        // After an incomplete rollback, cleanup and the relaunch are skipped.
        if (!consistent) return;
        // The marker stays after a failed rollback, so no new update starts over a broken folder.
        try {
            // The marker is deleted only when it is a regular file under 256 bytes naming this
            // staging folder, so a marker naming another staging folder stays.
            Path pending = job.mods.resolve(".warfare-update.pending");
            if (Files.isRegularFile(pending, LinkOption.NOFOLLOW_LINKS) && Files.size(pending) < 256
                    && Files.readString(pending).trim().equals(job.staging.getFileName().toString()))
                Files.delete(pending);
            // The outcome file and the staging folder itself are kept.
            for (String child : List.of("download.jar", "job.properties", "helper-ready"))
                Files.deleteIfExists(job.staging.resolve(child));
        } catch (IOException ignored) {
        }
        // An empty launch list means no relaunch. Otherwise the command starts in the mods folder
        // with its output discarded and is not waited for.
        if (!job.launch.isEmpty()) {
            try {
                new ProcessBuilder(job.launch).directory(job.mods.toFile())
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            } catch (IOException failure) {
                System.err.println("Relaunch failed: " + reason(failure));
            }
        }
    }

    /** A rollback that left the mods folder incomplete. */
    private static final class Rollback extends Exception {
        /**
         * Carries the original failure's reason and the names of the jars left in retired.
         */
        Rollback(String message) {
            super(message);
        }
    }

    /**
     * A validated job; mods and staging are real paths, and old and launch are immutable copies.
     */
    private record Job(Path mods, Path staging, Identity release, List<OldFile> old, List<String> launch,
                       long parentPid, long parentStarted) {
        static Job read(Path file) throws IOException {
            // The size is capped at 64 KiB before the file is loaded.
            if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) || Files.size(file) > 65_536)
                throw new IOException("Invalid job file");
            Properties values = new Properties();
            try (InputStream input = Files.newInputStream(file)) {
                values.load(input);
            }
            // directory requires an existing folder whose real name is mods.
            Path mods = directory(Path.of(required(values, "mods")));
            // The job must sit in a staging folder directly inside that mods folder.
            Path staging = file.getParent().toRealPath();
            if (!mods.equals(staging.getParent()) || !staging.getFileName().toString().startsWith(STAGING_PREFIX))
                throw new IOException("Job is not in a staging folder of the mods folder");
            Identity release;
            try {
                // A NumberFormatException from Long.parseLong is an IllegalArgumentException, so a
                // malformed size ends in the same catch as a bad identity.
                release = new Identity(required(values, "version"), required(values, "sha256"),
                        Long.parseLong(required(values, "size")));
            } catch (IllegalArgumentException invalid) {
                throw new IOException("Invalid release identity");
            }
            List<OldFile> old = new ArrayList<>();
            for (int i = 0, count = count(values, "old.count"); i < count; i++) {
                // Entries are keyed old.0.name, old.0.sha256, old.1.name and so on, up to count
                // minus one.
                String name = required(values, "old." + i + ".name");
                // Plain jar names only, so an entry can never point outside the mods folder.
                if (!name.endsWith(".jar") || name.startsWith(".") || name.contains("/") || name.contains("\\")
                        || !mods.resolve(name).getParent().equals(mods))
                    throw new IOException("Invalid old jar name");
                String sha256 = required(values, "old." + i + ".sha256");
                if (!sha256.matches("[a-f0-9]{64}")) throw new IOException("Invalid old jar checksum");
                old.add(new OldFile(name, sha256));
            }
            List<String> launch = new ArrayList<>();
            // Keys launch.0, launch.1 and so on form the argument list, the program first.
            for (int i = 0, count = count(values, "launch.count"); i < count; i++)
                launch.add(required(values, "launch." + i));
            try {
                return new Job(mods, staging, release, List.copyOf(old), List.copyOf(launch),
                        Long.parseLong(required(values, "parent.pid")),
                        Long.parseLong(required(values, "parent.started")));
            } catch (NumberFormatException invalid) {
                // Reached when parent.pid or parent.started is not a number.
                throw new IOException("Invalid parent process");
            }
        }

        /**
         * An empty value counts as missing.
         */
        private static String required(Properties values, String key) throws IOException {
            String value = values.getProperty(key);
            if (value == null || value.isEmpty()) throw new IOException("Job misses " + key);
            return value;
        }

        /**
         * Allows 0 to 64 inclusive; the key must be present even when the count is zero, since
         * required rejects a missing one.
         */
        private static int count(Properties values, String key) throws IOException {
            try {
                int count = Integer.parseInt(required(values, key));
                if (count < 0 || count > 64) throw new IOException("Invalid " + key);
                return count;
            } catch (NumberFormatException invalid) {
                throw new IOException("Invalid " + key);
            }
        }
    }

    /**
     * Waits up to ten minutes for the client that wrote the job to exit. The start time tells that
     * client apart from a later process reusing its id.
     */
    private static void waitForClient(long pid, long started) throws Exception {
        // Keeps the handle only if the process start time equals started in epoch milliseconds.
        // orElse(true) keeps it when the system reports no start time. There is no handle at all
        // when no live process has that id.
        Optional<ProcessHandle> client = ProcessHandle.of(pid).filter(handle -> handle.info().startInstant()
                .map(instant -> instant.toEpochMilli() == started).orElse(true));
        // A client that has already exited, or was replaced, lets the install proceed at once.
        if (client.isEmpty()) return;
        try {
            // onExit completes when the process ends; an interrupt or other failure propagates to
            // main's generic catch.
            client.get().onExit().get(10, TimeUnit.MINUTES);
        } catch (TimeoutException timeout) {
            throw new IOException("the game did not exit within ten minutes");
        }
    }

    /**
     * Moves the old Warfare jars aside, then moves the verified download into the mods folder. Any
     * failure puts the old jars back.
     */
    private static String install(Job job) throws IOException, Rollback {
        Path download = job.staging.resolve("download.jar");
        // The download is verified again right before the swap, so a changed file fails before
        // anything moves.
        verify(download, job.release);
        List<Path> current = new ArrayList<>();
        for (OldFile old : job.old) {
            Path jar = job.mods.resolve(old.name());
            // Listed jars that are already gone are skipped.
            if (!Files.exists(jar, LinkOption.NOFOLLOW_LINKS)) continue;
            // Any listed jar whose content changed aborts the install before any move.
            if (!Files.isRegularFile(jar, LinkOption.NOFOLLOW_LINKS) || !checksum(jar).equals(old.sha256()))
                throw new IOException(old.name() + " changed after the update was staged");
            current.add(jar);
        }
        Path retired = Files.createDirectories(job.staging.resolve("retired"));
        List<Path> moved = new ArrayList<>();
        try {
            for (Path jar : current) {
                // There is no REPLACE_EXISTING, so a name clash in retired fails the move and
                // starts the rollback.
                Files.move(jar, retired.resolve(jar.getFileName()));
                // Only finished moves are recorded, so the rollback returns just those.
                moved.add(jar);
            }
            // This move also does not replace, so an existing warfare-<version>.jar that was not
            // moved aside fails it and restores the old jars.
            Files.move(download, job.mods.resolve("warfare-" + job.release.version() + ".jar"));
        } catch (IOException failure) {
            List<String> stuck = new ArrayList<>();
            for (Path jar : moved) {
                try {
                    Files.move(retired.resolve(jar.getFileName()), jar);
                } catch (IOException again) {
                    stuck.add(jar.getFileName().toString());
                }
            }
            // Reports the jars still in retired; when all came back, the original failure is
            // rethrown instead.
            if (!stuck.isEmpty()) throw new Rollback(reason(failure) + "; not restored: " + String.join(", ", stuck));
            throw failure;
        }
        // The old jars are discarded only once the new jar is in place.
        for (Path jar : moved) Files.deleteIfExists(retired.resolve(jar.getFileName()));
        Files.deleteIfExists(retired);
        return "Installed Warfare " + job.release.version() + ".";
    }

    private static String reason(Exception failure) {
        // IOException messages are shown as written; other failures only by class name, such as
        // NullPointerException.
        return failure instanceof IOException && failure.getMessage() != null ? failure.getMessage()
                : failure.getClass().getSimpleName();
    }

    /** The version declared by a jar that is the Warfare mod, or null for any other file. */
    private static String modVersion(Path jar) {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            ZipEntry entry = zip.getEntry("META-INF/mods.toml");
            // Both mods.toml and dev/warfare/Warfare.class must exist. getSize can be -1 when
            // unknown, so the read below enforces the limit on its own.
            if (entry == null || entry.getSize() > 65_536 || zip.getEntry("dev/warfare/Warfare.class") == null) return null;
            String manifest;
            try (InputStream input = zip.getInputStream(entry)) {
                // Reading one byte past the limit detects a longer entry without reading all of
                // it.
                byte[] bytes = input.readNBytes(65_537);
                if (bytes.length > 65_536) return null;
                manifest = new String(bytes, StandardCharsets.UTF_8);
            }
            Matcher version = VERSION.matcher(manifest);
            // Both patterns must match; the first version line's value is returned.
            return MOD_ID.matcher(manifest).find() && version.find() ? version.group(1) : null;
        } catch (IOException | RuntimeException unreadable) {
            // Any read or parse failure means the file is treated as not the Warfare mod.
            return null;
        }
    }

    /** Reads every entry to its end and checks its size and CRC against the central directory. */
    private static void entries(Path jar) throws IOException {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            byte[] buffer = new byte[65_536];
            long total = 0;
            int count = 0;
            for (Enumeration<? extends ZipEntry> all = zip.entries(); all.hasMoreElements(); ) {
                ZipEntry entry = all.nextElement();
                // The counter is incremented before the compare, so the 65,537th entry throws.
                if (++count > ENTRY_LIMIT) throw new IOException("Too many ZIP entries");
                String name = entry.getName();
                // Refuses absolute names, backslashes and any .. segment; for example, a/../b
                // splits into a, .., b.
                if (name.startsWith("/") || name.contains("\\") || List.of(name.split("/")).contains(".."))
                    throw new IOException("Unsafe ZIP entry " + name);
                // Directory entries have their names checked but are not read.
                if (entry.isDirectory()) continue;
                CRC32 crc = new CRC32();
                long size = 0;
                try (InputStream input = zip.getInputStream(entry)) {
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        crc.update(buffer, 0, read);
                        size += read;
                        // total spans all entries, so the 512 MiB cap applies to the whole jar.
                        if ((total += read) > UNPACKED_LIMIT) throw new IOException("Jar unpacks too large");
                    }
                }
                // The bytes actually read must match the central directory's size and CRC.
                if (size != entry.getSize() || crc.getValue() != entry.getCrc())
                    throw new IOException("Corrupt ZIP entry " + name);
            }
        } catch (IOException failure) {
            // Exceptions without a message are replaced so that reason prints text rather than a
            // class name.
            throw failure.getMessage() == null ? new IOException("Unreadable jar") : failure;
        }
    }

    /**
     * Streams 64 KiB chunks, so memory does not grow with file size, and returns lowercase hex as
     * Identity requires.
     */
    private static String checksum(Path file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = Files.newInputStream(file)) {
                byte[] chunk = new byte[65_536];
                for (int read; (read = input.read(chunk)) != -1; ) digest.update(chunk, 0, read);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new AssertionError(impossible);
        }
    }

    private UpdateInstaller() {
    }
}

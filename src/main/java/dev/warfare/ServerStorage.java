/*
 * Moves Warfare data from a legacy location inside a sandbox directory into config/warfare beside
 * that sandbox, in steps that can be rerun after a crash. New storage is assembled in a
 * warfare-migration staging directory, marked with the sandbox path and published with one atomic
 * rename; only afterwards are the legacy directory and course file moved into warfare-legacy. A
 * destination with no matching marker next to surviving legacy data stops startup instead of
 * merging.
 */
package dev.warfare;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.UUID;

/** Keeps server-owned Warfare state beside other configuration instead of in a world save. */
public final class ServerStorage {
    private ServerStorage() {}

    public static Path directory(Path sandbox) {
        // Example: sandbox /srv/mc/world resolves to /srv/mc/config/warfare.
        return sandbox.toAbsolutePath().normalize().getParent().resolve("config/warfare");
    }

    /** A source marker lets an interrupted migration resume; legacy storage next to an unrelated config/warfare is rejected. */
    public static void migrate(Path sandbox) throws IOException {
        var source = sandbox.toAbsolutePath().normalize();
        var legacy = source.resolve("warfare");
        var destination = directory(source);
        var legacyCourseFile = source.resolve("dronecraft/courses.json");
        // The normalized absolute sandbox path is the marker text, so only a destination built
        // from this sandbox counts as a migration to resume.
        var identity = source.toString();
        if (Files.exists(legacy) && Files.exists(destination) &&
                (!Files.isRegularFile(destination.resolve("migration-source.txt")) ||
                !Files.readString(destination.resolve("migration-source.txt")).equals(identity)))
            throw new IOException("Both legacy Warfare storage and config/warfare exist. Preserve both and resolve the storage conflict before startup.");
        // Staging is rebuilt from scratch on each attempt, discarding leftovers of a run that
        // stopped before publishing.
        if (!Files.exists(destination)) {
            var staging = destination.resolveSibling("warfare-migration");
            if (Files.isSymbolicLink(staging)) throw new IOException("Storage staging is a symbolic link");
            if (Files.exists(staging)) try (var walk = Files.walk(staging)) {
                // Reverse order deletes children before their parents.
                for (var path : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(path);
            }
            Files.createDirectories(staging);
            if (Files.exists(legacy)) try (var walk = Files.walk(legacy)) {
                // The walk lists a directory before its contents, so each target directory exists
                // before files are copied in.
                for (var path : walk.toList()) {
                    if (Files.isSymbolicLink(path)) throw new IOException("Storage migration refuses symbolic links: " + path);
                    var target = staging.resolve(legacy.relativize(path));
                    if (Files.isDirectory(path)) Files.createDirectories(target);
                    else Files.copy(path, target, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
            if (Files.exists(legacyCourseFile)) {
                if (Files.isSymbolicLink(legacyCourseFile)) throw new IOException("Course storage is a symbolic link");
                Files.copy(legacyCourseFile, staging.resolve("courses.json"), StandardCopyOption.COPY_ATTRIBUTES);
            }
            // The marker is written last, then the staging directory is published atomically.
            Files.writeString(staging.resolve("migration-source.txt"), identity);
            // The atomic rename either publishes the whole tree or fails, so config/warfare is
            // never seen half-built.
            Files.move(staging, destination, StandardCopyOption.ATOMIC_MOVE);
        }
        var archive = destination.resolveSibling("warfare-legacy");
        // Also runs after a crash between publishing and archiving; the marker check above accepts
        // the destination, so archiving resumes here.
        if (Files.exists(legacy) || Files.exists(legacyCourseFile)) {
            Files.createDirectories(archive);
            if (Files.exists(legacy))
                Files.move(legacy, archive.resolve(source.getFileName() + "-" + UUID.randomUUID()),
                        StandardCopyOption.ATOMIC_MOVE);
            if (Files.exists(legacyCourseFile)) {
                // An existing courses.json is kept; otherwise a copy is written under a temporary
                // name and renamed so the file is never seen half-written.
                if (!Files.exists(destination.resolve("courses.json"))) {
                    var pending = destination.resolve("courses.json.migration");
                    Files.copy(legacyCourseFile, pending, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                    Files.move(pending, destination.resolve("courses.json"), StandardCopyOption.ATOMIC_MOVE);
                }
                Files.move(legacyCourseFile, archive.resolve("courses-" + UUID.randomUUID() + ".json"),
                        StandardCopyOption.ATOMIC_MOVE);
            }
        }
    }
}

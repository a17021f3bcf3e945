/*
 * Keeps per-map battlefield templates and restores them over the live world. Capture copies the
 * region and poi folders of the live or an editor world into a stage, then swaps it in with atomic
 * renames. A journal lets an interrupted swap be finished or undone. Restore copies the template
 * into a ready-marked stage and swaps each root into the live world, rolling back on failure.
 * prepare recovers any half-finished capture and, when schedule has left a request file, stages,
 * swaps, clears overworld emplacement state and removes the request.
 */
package dev.warfare;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

/** Transactional storage for the fixed battlefield snapshot and next-launch replacement. */
final class WorldCycleStore {
    static final String REQUEST = "reset-requested";
    /**
     * Only restore uses this list. Capture copies just region and poi, so an entities root reaches
     * the live world only when the template already contains one.
     */
    private static final List<String> ROOTS = List.of("region", "poi", "entities");

    static Path request(Path world) { return ServerStorage.directory(world).resolve(REQUEST); }

    static Path storage(Path world) {
        Path absolute = world.toAbsolutePath().normalize();
        // Example: /srv/world gives /srv/world-lifecycle. replaceClosed requires stages to sit
        // directly inside this folder.
        return absolute.resolveSibling(absolute.getFileName() + "-lifecycle");
    }

    static void prepare(Path levelPath) throws IOException {
        Path world = levelPath.toAbsolutePath().normalize();
        // An interrupted capture of the active map is settled on every launch, even when no reset
        // was requested.
        recoverTemplate(world);
        if (Files.exists(request(world))) {
            Battlefields.applyPublished(world);
            replaceClosed(world, stage(world));
            resetEmplacements(world);
            // The request is deleted only after every step succeeds, so any failure leaves it in
            // place for the next launch to retry.
            Files.delete(request(world));
        }
    }

    /** Replaces only {@code battlefield-template}; the live world is only read. */
    static Path captureTemplate(Path levelPath) throws IOException {
        return captureTemplate(levelPath, step -> {});
    }

    /**
     * check.before is called with "region", "poi" and then "publish", letting a caller abort
     * between steps; the other overloads pass a check that does nothing.
     */
    static Path captureTemplate(Path levelPath, InstallCheck check) throws IOException {
        return captureTemplateAt(levelPath, Battlefields.templateStore(levelPath, Battlefields.activeId(levelPath)), check);
    }

    /** Captures the live world as the template of the given map. */
    static Path captureTemplateForMap(Path levelPath, String mapId) throws IOException {
        return captureTemplateAt(levelPath, Battlefields.templateStore(levelPath, mapId), step -> {});
    }

    /** Captures an editor world's terrain as the template of the given map. */
    static Path captureEditorTemplate(Path liveLevelPath, Path editor, String mapId) throws IOException {
        // The editor world is the source, but the store is resolved under the live level path.
        return captureTemplateAt(editor, Battlefields.templateStore(liveLevelPath, mapId), step -> {});
    }

    /** Copies an editor build's terrain into the live world. */
    static void copyEditorTerrain(Path editor, Path liveWorld) throws IOException {
        // Files are overwritten but never deleted, so live files the editor lacks stay, and any
        // path containing an entities folder is skipped.
        for (String root : List.of("region", "poi")) copy(editor.resolve(root), liveWorld.resolve(root), true);
    }

    private static Path captureTemplateAt(Path levelPath, Path store, InstallCheck check) throws IOException {
        recoverTemplateAt(store);
        Files.createDirectories(store.resolve("backups"));
        // Checked before anything is staged or moved, so a world without terrain cannot replace
        // the current template.
        if (!Files.isDirectory(levelPath.resolve("region"))) {
            throw new IOException("Current Overworld has no region directory; existing backup preserved");
        }
        Path destination = store.resolve("battlefield-template");
        // recoverTemplateAt accepts only names with exactly these prefixes followed by a
        // 36-character UUID.
        Path staged = store.resolve("template-capture-" + UUID.randomUUID());
        Path previous = store.resolve("backups/template-" + UUID.randomUUID());
        Path journal = store.resolve("template-replacement.json");
        try {
            Files.createDirectories(staged);
            for (String root : List.of("region", "poi")) {
                check.before(root);
                copy(levelPath.resolve(root), staged.resolve(root), true);
            }
            Files.writeString(staged.resolve("README.txt"),
                    "Administrator-saved Overworld terrain. Transient entities and Warfare profiles are excluded.\n");
            Map<String, String> plan = Map.of("stage", staged.getFileName().toString(), "previous", previous.getFileName().toString());
            Path planTemp = journal.resolveSibling("template-replacement.tmp");
            // The plan is written to a temp file and renamed atomically, so recovery never reads a
            // half-written journal. It exists before the old template is moved aside, so a crash
            // after that move can be undone.
            Files.writeString(planTemp, new Gson().toJson(plan));
            Files.move(planTemp, journal, StandardCopyOption.ATOMIC_MOVE);
            // On a first capture there is nothing to back up. A replaced template stays under
            // backups; nothing here deletes it.
            if (Files.exists(destination)) Files.move(destination, previous, StandardCopyOption.ATOMIC_MOVE);
            check.before("publish");
            Files.move(staged, destination, StandardCopyOption.ATOMIC_MOVE);
            Files.delete(journal);
            return destination;
        } catch (IOException saveFailure) {
            try {
                // The backup is restored only when the destination is missing, meaning the failure
                // fell between the two moves; once publish succeeded, the new template is kept.
                if (!Files.exists(destination) && Files.exists(previous)) {
                    Files.move(previous, destination, StandardCopyOption.ATOMIC_MOVE);
                }
                Files.deleteIfExists(journal);
                delete(staged);
            } catch (IOException rollbackFailure) {
                // Rollback errors are attached to the original failure rather than replacing it.
                saveFailure.addSuppressed(rollbackFailure);
            }
            throw saveFailure;
        }
    }

    static void recoverTemplate(Path levelPath) throws IOException {
        recoverTemplateAt(Battlefields.templateStore(levelPath, Battlefields.activeId(levelPath)));
    }

    private static void recoverTemplateAt(Path store) throws IOException {
        Path journal = store.resolve("template-replacement.json");
        if (!Files.exists(journal)) return;
        try {
            JsonObject plan = JsonParser.parseString(Files.readString(journal)).getAsJsonObject();
            String stageName = plan.get("stage").getAsString();
            String previousName = plan.get("previous").getAsString();
            // The patterns admit no path separators, so recovery can only move entries directly
            // inside the store and its backups folder.
            if (!stageName.matches("template-capture-[a-f0-9-]{36}") || !previousName.matches("template-[a-f0-9-]{36}")) {
                throw new IOException("Invalid template replacement journal; backups preserved");
            }
            Path destination = store.resolve("battlefield-template");
            Path staged = store.resolve(stageName);
            Path previous = store.resolve("backups").resolve(previousName);
            // An existing destination means the old template was never moved or the new one was
            // already published, so only the leftover stage is discarded. Otherwise the backup
            // wins over the stage, undoing the capture.
            if (!Files.exists(destination)) {
                if (Files.exists(previous)) Files.move(previous, destination, StandardCopyOption.ATOMIC_MOVE);
                else if (Files.isDirectory(staged)) Files.move(staged, destination, StandardCopyOption.ATOMIC_MOVE);
                else throw new IOException("Interrupted template save has no recoverable snapshot");
            }
            delete(staged);
            Files.delete(journal);
        } catch (RuntimeException invalid) {
            throw new IOException("Invalid template replacement journal; backups preserved", invalid);
        }
    }

    static void schedule(Path levelPath) throws IOException {
        Files.createDirectories(request(levelPath).getParent());
        // Truncating means scheduling twice still leaves a single request and a single restore.
        Files.writeString(request(levelPath), "Restore battlefield on next launch.\n",
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    /** Copies the template's world roots into a fresh stage that is marked ready once complete. */
    static Path stage(Path levelPath) throws IOException {
        Path template = Battlefields.template(levelPath);
        if (!Files.isDirectory(template)) {
            throw new IOException("Battlefield template is missing at " + template
                    + "; live terrain preserved. Use /warfare admin savebackup or the admin Save regeneration backup button before starting a match.");
        }
        Path stage = storage(levelPath).resolve("live-stage-" + UUID.randomUUID());
        Files.createDirectories(stage);
        try {
            // Unlike capture, entity files are copied here. The ready marker is written last, so a
            // stage cut short is refused by replaceClosed.
            for (String root : ROOTS) copy(template.resolve(root), stage.resolve(root), false);
            Files.writeString(stage.resolve("ready"), "Complete battlefield snapshot\n");
            return stage;
        } catch (IOException exception) {
            delete(stage);
            throw exception;
        }
    }

    static void replaceClosed(Path levelPath, Path stage) throws IOException { replaceClosed(levelPath, stage, step -> {}); }

    /** Swaps the live world roots with the staged ones, rolling back on failure. */
    static void replaceClosed(Path levelPath, Path stage, InstallCheck check) throws IOException {
        // storage() is absolute and normalised, so the stage is normalised too before comparing
        // parents.
        if (!stage.toAbsolutePath().normalize().getParent().equals(storage(levelPath))
                || !Files.isRegularFile(stage.resolve("ready"))) {
            throw new IOException("Incomplete or invalid battlefield stage");
        }
        Path transaction = storage(levelPath).resolve("restore-transaction-" + UUID.randomUUID());
        Files.createDirectories(transaction);
        List<String> replacedRoots = new ArrayList<>();
        List<String> installedRoots = new ArrayList<>();
        try {
            for (String root : ROOTS) {
                // Example: if the template has no entities folder, the live one is moved into the
                // transaction and nothing is installed, so the world restarts without it.
                check.before(root);
                if (Files.exists(levelPath.resolve(root))) {
                    Files.move(levelPath.resolve(root), transaction.resolve(root), StandardCopyOption.ATOMIC_MOVE);
                    replacedRoots.add(root);
                }
                if (Files.exists(stage.resolve(root))) {
                    Files.move(stage.resolve(root), levelPath.resolve(root), StandardCopyOption.ATOMIC_MOVE);
                    installedRoots.add(root);
                }
            }
        } catch (IOException replaceFailure) {
            // Installed roots are removed before the originals move back, since an original cannot
            // return while the installed copy occupies its path.
            for (String root : installedRoots) {
                try { delete(levelPath.resolve(root)); } catch (IOException rollbackFailure) {
                    replaceFailure.addSuppressed(rollbackFailure);
                }
            }
            for (String root : replacedRoots) {
                try { Files.move(transaction.resolve(root), levelPath.resolve(root), StandardCopyOption.ATOMIC_MOVE); }
                catch (IOException rollbackFailure) { replaceFailure.addSuppressed(rollbackFailure); }
            }
            // Removing the marker stops the same partly emptied stage from being installed again.
            try { Files.deleteIfExists(stage.resolve("ready")); } catch (IOException rollbackFailure) {
                replaceFailure.addSuppressed(rollbackFailure);
            }
            // The transaction and stage are deleted only after a complete rollback; otherwise they
            // may hold the only copies of moved data.
            if (replaceFailure.getSuppressed().length == 0) {
                try { delete(transaction); delete(stage); } catch (IOException rollbackFailure) {
                    replaceFailure.addSuppressed(rollbackFailure);
                }
            }
            throw replaceFailure;
        }
        // After a successful swap, the stage holds little more than its marker. Every transaction
        // folder is then deleted, including this one with the old roots.
        delete(stage);
        try (Stream<Path> stored = Files.list(storage(levelPath))) {
            for (Path obsolete : stored.toList()) {
                if (obsolete.getFileName().toString().matches("restore-transaction-[a-f0-9-]{36}")) delete(obsolete);
            }
        }
    }

    /** Clears overworld emplacement state so stale entities are not reused after regeneration. */
    static void resetEmplacements(Path levelPath) throws IOException {
        // Only overworld points are reset; points in other dimensions keep their entity, readiness
        // and health.
        Path mortarFile = Battlefields.configuration(levelPath, "mortars.json");
        if (Files.exists(mortarFile)) {
            var mortars = MortarStore.load(mortarFile);
            for (var point : mortars) {
                if (point.dimension.equals("minecraft:overworld")) {
                    point.entity = null;
                    point.readyAt = 0;
                    point.health = point.maxHealth;
                }
            }
            MortarStore.save(mortarFile, mortars);
        }
        Path vehicleFile = Battlefields.configuration(levelPath, "vehicle-spawns.json");
        if (Files.exists(vehicleFile)) {
            var vehicles = VehicleSpawnStore.load(vehicleFile);
            for (var point : vehicles) if (point.dimension.equals("minecraft:overworld")) point.vehicle = null;
            VehicleSpawnStore.save(vehicleFile, vehicles);
        }
    }

    private static void copy(Path source, Path target, boolean skipGeneratedEntities) throws IOException {
        if (!Files.exists(source)) return;
        try (Stream<Path> files = Files.walk(source)) {
            for (Path from : files.toList()) {
                // A symbolic link aborts the copy part-way, leaving whatever was already copied
                // into the target.
                if (Files.isSymbolicLink(from)) throw new IOException("Template contains a symbolic link: " + from);
                Path relative = source.relativize(from);
                boolean entityFile = false;
                // Any component named "entities" marks the path, so nested folders with that name
                // are skipped as well as a top-level one.
                for (Path part : relative) entityFile |= part.toString().equals("entities");
                if (skipGeneratedEntities && entityFile) continue;
                Path to = target.resolve(relative);
                if (Files.isDirectory(from)) Files.createDirectories(to);
                else {
                    Files.createDirectories(to.getParent());
                    Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static void delete(Path root) throws IOException {
        if (!Files.exists(root)) return;
        try (Stream<Path> files = Files.walk(root)) {
            // Reverse order lists children before their parents, so each directory is already
            // empty when it is deleted.
            for (Path file : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(file);
        }
    }

    @FunctionalInterface
    interface InstallCheck { void before(String step) throws IOException; }
}

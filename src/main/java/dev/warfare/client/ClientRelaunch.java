/*
 * Builds a command line that would restart the running game through its launcher, returned as a
 * Plan: an empty command means no automatic restart, and the description is text for the user.
 * current collects the executables of up to 12 ancestor processes and passes them, with the
 * environment, to detect. detect first checks that the mods folder sits in the launcher's instance
 * layout, then tries in order: an ancestor executable, a Flatpak host spawn, a sandboxed flatpak
 * binary, and finally the PATH.
 */
package dev.warfare.client;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ClientRelaunch {
    private ClientRelaunch() {
    }

    public record Plan(List<String> command, String description) {
        /**
         * List.copyOf makes the command immutable and throws on a null list or null elements;
         * supported() is true exactly when the command is non-empty.
         */
        public Plan {
            command = List.copyOf(command);
        }

        public boolean supported() {
            return !command.isEmpty();
        }
    }

    public static Plan detect(Path modsDir, Map<String, String> environment, List<Path> ancestorCommands) throws IOException {
        var mods = UpdateInstaller.directory(modsDir);
        var gameDir = mods.getParent();
        var instance = gameDir == null ? null : gameDir.getParent();
        // Expected layout is <root>/instances/<id>/(minecraft or .minecraft)/mods, with
        // instance.cfg and mmc-pack.json in <id>. For example,
        // /data/launcher/instances/Pack/.minecraft/mods gives the root /data/launcher and the id
        // "Pack".
        if (instance == null
                || !Set.of("minecraft", ".minecraft").contains(gameDir.getFileName().toString())
                || instance.getParent() == null
                || !instance.getParent().getFileName().toString().equals("instances")
                || !Files.isRegularFile(instance.resolve("instance.cfg"))
                || !Files.isRegularFile(instance.resolve("mmc-pack.json"))) {
            return new Plan(List.of(), "Automatic restart needs a recognized Prism instance. Other launchers require a manual update/restart.");
        }
        var launcherRoot = instance.getParent().getParent();
        var instanceId = instance.getFileName().toString();
        // The id is passed as a launch argument, so control characters or more than 128 characters
        // raise an IOException instead of returning an unsupported Plan.
        if (instanceId.chars().anyMatch(Character::isISOControl) || instanceId.length() > 128) {
            throw new IOException("Invalid Prism instance ID");
        }
        // Every successful plan ends with these four arguments: "--dir", the root, "--launch" and
        // the id.
        var args = List.of("--dir", launcherRoot.toString(), "--launch", instanceId);
        for (var path : ancestorCommands) {
            var name = path.getFileName().toString().toLowerCase(java.util.Locale.ROOT);
            // The name is compared in lower case, so "PrismLauncher.exe" also matches; the first
            // executable match in the order of the list wins.
            if ((name.equals("prismlauncher") || name.equals("prismlauncher.exe")) && Files.isExecutable(path)) {
                var command = new ArrayList<String>();
                command.add(path.toString());
                command.addAll(args);
                return new Plan(command, "Prism instance " + instanceId + " will restart; Prism may request account login.");
            }
        }
        // Inside the launcher's Flatpak sandbox, flatpak-spawn --host runs the flatpak command on
        // the host system.
        if ("org.prismlauncher.PrismLauncher".equals(environment.get("FLATPAK_ID"))
                && Files.isExecutable(Path.of("/usr/bin/flatpak-spawn"))) {
            var command = new ArrayList<>(List.of(
                    "/usr/bin/flatpak-spawn", "--host", "flatpak", "run",
                    "org.prismlauncher.PrismLauncher"
            ));
            command.addAll(args);
            return new Plan(
                    command,
                    "Prism Flatpak instance " + instanceId
                            + " will restart through the host launcher."
            );
        }
        var sandboxFlatpak = Path.of("/usr/bin/flatpak");
        // Used when a flatpak binary exists and the root lies under the launcher's per-app data
        // folder.
        if (Files.isExecutable(sandboxFlatpak)
                && launcherRoot.toString()
                .contains("/.var/app/org.prismlauncher.PrismLauncher/")) {
            var command = new ArrayList<>(List.of(
                    sandboxFlatpak.toString(),
                    "run",
                    "org.prismlauncher.PrismLauncher"
            ));
            command.addAll(args);
            return new Plan(command, "Prism Flatpak instance " + instanceId
                    + " will restart; account login may be required.");
        }
        // A missing PATH becomes "", which splits into one empty entry that is skipped, giving the
        // final unsupported plan.
        for (var directory : environment.getOrDefault("PATH", "").split(File.pathSeparator)) {
            if (directory.isEmpty()) {
                continue;
            }
            for (var candidate : List.of("prismlauncher", "prismlauncher.exe")) {
                var path = Path.of(directory).resolve(candidate);
                if (Files.isExecutable(path)) {
                    var command = new ArrayList<String>();
                    command.add(path.toAbsolutePath().toString());
                    command.addAll(args);
                    return new Plan(command, "Prism instance " + instanceId + " will restart; account login may be required.");
                }
            }
        }
        return new Plan(List.of(), "Prism executable was not detected. Launch from Prism to enable automatic restart.");
    }

    public static Plan current(Path modsDir) throws IOException {
        var commands = new ArrayList<Path>();
        var parent = ProcessHandle.current().parent();
        // Walks at most 12 ancestor levels, nearest first; processes whose command cannot be read
        // add nothing.
        for (int depth = 0; depth < 12 && parent.isPresent(); depth++, parent = parent.get().parent()) {
            parent.get().info().command().ifPresent(command -> commands.add(Path.of(command)));
        }
        return detect(modsDir, System.getenv(), commands);
    }
}

/*
 * Runs UpdateInstaller.main in-process against a job file like the one ClientAutoUpdate writes,
 * and checks the resulting mods folder. Before each test, setup creates a mods folder, a staging
 * folder inside it, and an old warfare 1.0.0 jar. job() first runs a java -version process to
 * completion and records its pid as the parent. It then lists the files to retire through
 * UpdateInstaller.oldFiles with their checksums, writes the properties through
 * UpdateInstaller.properties, and places a pending marker naming the staging folder. mod() builds
 * minimal jars whose mods.toml gives the mod id and version the installer inspects. Results are
 * read from the mods folder and the staging folder's outcome file.
 */
package dev.warfare.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateInstallerTest {
    @TempDir Path root;
    Path mods, staging, old;

    @BeforeEach
    void folders() throws IOException {
        mods = Files.createDirectories(root.resolve("minecraft/mods"));
        // Staging lives inside the mods folder; the pending marker written in job() holds this
        // folder's name.
        staging = Files.createDirectory(mods.resolve(".warfare-update-test"));
        old = mod(mods.resolve("warfare-1.0.0.jar"), "warfare", "1.0.0");
    }

    @Test
    void jobReplacesTheOldModJarWithTheDownload() throws Exception {
        Path download = mod(staging.resolve("download.jar"), "warfare", "1.0.1");
        // The download's bytes are captured before the installer runs, so the installed jar is
        // compared against them.
        byte[] expected = Files.readAllBytes(download);

        UpdateInstaller.main(new String[] {job("1.0.1", download).toString()});

        assertArrayEquals(expected, Files.readAllBytes(mods.resolve("warfare-1.0.1.jar")));
        assertFalse(Files.exists(old));
        assertFalse(Files.exists(mods.resolve(".warfare-update.pending")));
        assertTrue(Files.readString(staging.resolve("outcome")).startsWith("Installed Warfare 1.0.1"));
        // After the swap the old jar is gone, the new one is named for version 1.0.1, and oldFiles
        // now finds exactly one file.
        assertEquals(1, UpdateInstaller.oldFiles(mods).size());
    }

    @Test
    void jarThatIsNotTheModIsRefusedAndTheOldJarKept() throws Exception {
        // The mods.toml names othermod, so the installer must refuse the download and leave the
        // 1.0.0 jar byte for byte.
        Path download = mod(staging.resolve("download.jar"), "othermod", "1.0.1");
        byte[] before = Files.readAllBytes(old);

        UpdateInstaller.main(new String[] {job("1.0.1", download).toString()});

        assertArrayEquals(before, Files.readAllBytes(old));
        assertFalse(Files.exists(mods.resolve("warfare-1.0.1.jar")));
        assertTrue(Files.readString(staging.resolve("outcome")).startsWith("Update failed: Download is not the Warfare mod"));
    }

    /** A job as ClientAutoUpdate writes it, from a client process that has already exited. */
    private Path job(String version, Path download) throws Exception {
        // A short process that exits on its own; waitFor makes sure it has ended before its pid
        // goes into the job.
        Process client = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-version")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        client.waitFor();
        // Each file to retire is written as old.i.name and old.i.sha256, for i from 0 to old.count
        // - 1.
        var retire = UpdateInstaller.oldFiles(mods);
        Properties job = new Properties();
        job.setProperty("mods", mods.toString());
        job.setProperty("version", version);
        job.setProperty("sha256", sha256(download));
        job.setProperty("size", Long.toString(Files.size(download)));
        job.setProperty("parent.pid", Long.toString(client.pid()));
        job.setProperty("parent.started", "0");
        job.setProperty("old.count", Integer.toString(retire.size()));
        for (int i = 0; i < retire.size(); i++) {
            job.setProperty("old." + i + ".name", retire.get(i).name());
            job.setProperty("old." + i + ".sha256", retire.get(i).sha256());
        }
        // Zero here means no launch entries follow in the job.
        job.setProperty("launch.count", "0");
        Path file = staging.resolve("job.properties");
        UpdateInstaller.properties(file, job);
        // The marker holds only the staging folder's name, not a path.
        Files.writeString(mods.resolve(".warfare-update.pending"), staging.getFileName().toString());
        return file;
    }

    private static String sha256(Path file) throws Exception {
        // Lowercase hex SHA-256 of the whole file, as stored under sha256 in the job.
        return java.util.HexFormat.of().formatHex(
                java.security.MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
    }

    private static Path mod(Path jar, String modId, String version) throws IOException {
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            // The installer reads the mod id and version from this entry; modId and version are
            // written as quoted TOML strings.
            out.putNextEntry(new JarEntry("META-INF/mods.toml"));
            out.write(("modLoader=\"javafml\"\n[[mods]]\nmodId=\"" + modId + "\"\nversion=\"" + version + "\"\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new JarEntry("dev/warfare/Warfare.class"));
            // Only the four-byte class-file magic, enough for the class entry to exist.
            out.write(new byte[] {(byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE});
        }
        return jar;
    }
}

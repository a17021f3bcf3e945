/*
 * Reads and writes the client update options as a Java properties file. Any missing key falls back
 * to a default: the mods folder passed in, the built-in metadata URL, or enabled. Saving a mods
 * folder also fills in the other two keys, so the written file is complete.
 */
package dev.warfare.client;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public final class ClientUpdateSettings {
    public static final String DEFAULT_METADATA = "http://203.0.113.10:8090/download/version";

    private final Path file;
    private final Properties values = new Properties();

    public ClientUpdateSettings(Path file) throws IOException {
        this.file = file;
        if (Files.exists(file)) {
            // Files over 64 KiB and symbolic links are rejected before reading; a missing file
            // just leaves every default.
            if (Files.size(file) > 65_536 || Files.isSymbolicLink(file)) {
                throw new IOException("Invalid update settings");
            }
            try (InputStream input = Files.newInputStream(file)) {
                values.load(input);
            }
        }
    }

    public Path modsDirectory(Path defaultDirectory) {
        return Path.of(values.getProperty("modsDirectory", defaultDirectory.toString()));
    }

    public String metadata() {
        return values.getProperty("metadataUrl", DEFAULT_METADATA);
    }

    public boolean enabled() {
        // Any value other than "true" (ignoring case) disables updates.
        return Boolean.parseBoolean(values.getProperty("enabled", "true"));
    }

    public void mods(Path directory) throws IOException {
        // UpdateInstaller.directory validates the folder first, so an invalid path throws before
        // anything is written.
        values.setProperty("modsDirectory", UpdateInstaller.directory(directory).toString());
        values.putIfAbsent("metadataUrl", DEFAULT_METADATA);
        values.putIfAbsent("enabled", "true");
        UpdateInstaller.properties(file, values);
    }
}

/*
 * Chooses which warfare jar to offer for download. It scans the loaded jar's folder for names like
 * warfare-1.2.3.jar, sorts them newest first and returns the first one at or above the minimum
 * version that passes valid. Otherwise it falls back to the loaded jar, labelled with the minimum
 * version. The last validated artifact is cached with its modification time and size, so an
 * unchanged file skips reopening the zip. resolve is synchronized because it reads and writes that
 * cache.
 */
package dev.warfare;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

final class ModDownloads {
    record Artifact(Path path, String version) {
        String name() { return "warfare-" + version + ".jar"; }
    }

    /**
     * Two to four numeric parts and an optional suffix are allowed, and group 1 is the version;
     * for example, "warfare-1.20.1-beta.2.jar" gives "1.20.1-beta.2".
     */
    private static final Pattern NAME =
            Pattern.compile("warfare-([0-9]+(?:\\.[0-9]+){1,3}(?:-[A-Za-z0-9.]+)?)\\.jar");
    private Artifact cached;
    private long cachedTime = -1, cachedSize = -1;

    /**
     * Picks the newest valid jar next to the loaded jar at or above the minimum version, else
     * the loaded jar itself.
     */
    synchronized Artifact resolve(Path loadedJar, String minimum) throws IOException {
        if (loadedJar == null) return null;
        Path folder = loadedJar.toAbsolutePath().getParent();
        ArrayList<Artifact> candidates = new ArrayList<>();
        if (Files.isDirectory(folder)) {
            try (DirectoryStream<Path> entries = Files.newDirectoryStream(folder, "warfare-*.jar")) {
                for (Path entry : entries) {
                    Matcher matcher = NAME.matcher(entry.getFileName().toString());
                    // Symbolic links are not counted, because the regular-file check does not
                    // follow links.
                    if (matcher.matches() && Files.isRegularFile(entry, LinkOption.NOFOLLOW_LINKS)) {
                        candidates.add(new Artifact(entry, matcher.group(1)));
                    }
                    // The scan stops with an exception once more than 128 candidates have been
                    // collected.
                    if (candidates.size() > 128) throw new IOException("Too many Warfare download candidates");
                }
            }
        }
        candidates.sort((a, b) -> compareVersions(b.version(), a.version()));
        Artifact best = null;
        for (Artifact candidate : candidates) {
            if (compareVersions(candidate.version(), minimum) < 0) continue;
            long time = Files.getLastModifiedTime(candidate.path(), LinkOption.NOFOLLOW_LINKS).toMillis();
            long size = Files.size(candidate.path());
            // The cache counts only when the path, version, modification time and size all match
            // the previous validation.
            boolean same = candidate.equals(cached) && time == cachedTime && size == cachedSize;
            if (same || valid(candidate)) {
                if (!same) { cached = candidate; cachedTime = time; cachedSize = size; }
                best = candidate; break;
            }
        }
        // The fallback uses the minimum string as its version without reading the loaded jar's
        // manifest.
        if (best == null && Files.isRegularFile(loadedJar)) best = new Artifact(loadedJar, minimum);
        return best;
    }

    private static boolean valid(Artifact candidate) {
        try (ZipFile zip = new ZipFile(candidate.path().toFile())) {
            var entry = zip.getEntry("META-INF/mods.toml");
            // getSize can report an unknown size, so the read below enforces the 64 KiB limit
            // again by taking at most one byte over it.
            if (entry == null || entry.getSize() > 65_536 || zip.getEntry("dev/warfare/Warfare.class") == null) return false;
            String manifest;
            try (InputStream input = zip.getInputStream(entry)) {
                byte[] bytes = input.readNBytes(65_537);
                if (bytes.length > 65_536) return false;
                manifest = new String(bytes, StandardCharsets.UTF_8);
            }
            // The manifest must contain a modId line for warfare and a version line equal to the
            // version in the file name.
            return Pattern.compile("(?m)^\\s*modId\\s*=\\s*[\"']warfare[\"']\\s*$").matcher(manifest).find()
                    && Pattern.compile("(?m)^\\s*version\\s*=\\s*[\"']" + Pattern.quote(candidate.version())
                    + "[\"']\\s*$").matcher(manifest).find();
        } catch (IOException | RuntimeException e) { return false; }
    }

    /**
     * Numeric parts are compared as BigInteger, so "1.10" is newer than "1.9", and missing parts
     * count as 0, so "1.2" equals "1.2.0". A version without a suffix beats one with a suffix
     * ("1.2.0" is newer than "1.2.0-rc1"), and two suffixes are compared as strings. A non-numeric
     * part falls back to comparing the whole strings.
     */
    static int compareVersions(String a, String b) {
        String[] al = a.split("-", 2), bl = b.split("-", 2);
        String[] as = al[0].split("\\."), bs = bl[0].split("\\.");
        try {
            for (int i = 0; i < Math.max(as.length, bs.length); i++) {
                int c = new BigInteger(i < as.length ? as[i] : "0")
                        .compareTo(new BigInteger(i < bs.length ? bs[i] : "0"));
                if (c != 0) return c;
            }
            if (al.length != bl.length) return al.length == 1 ? 1 : -1;
            return al.length == 1 ? 0 : al[1].compareTo(bl[1]);
        } catch (NumberFormatException e) { return a.compareTo(b); }
    }
}

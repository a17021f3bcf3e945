/*
 * Computes a jar's SHA-256 digest and byte size and packs them with a version string into an
 * Identity record, which the record's checks make valid on creation. inspect reads the file twice:
 * once as a stream for the checksum and once for the size.
 */
package dev.warfare;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** Version, SHA-256 checksum and size of a mod jar. */
public final class ModArtifact {
    public record Identity(String version, String sha256, long size) {
        public Identity {
            // The version must be 1 to 64 characters from the allowed set. The digest must be 64
            // lowercase hex characters, which is the form checksum produces. An empty file is
            // rejected because size must be at least 1.
            if (version == null || !version.matches("[A-Za-z0-9._+-]{1,64}")
                    || sha256 == null || !sha256.matches("[a-f0-9]{64}") || size < 1) {
                throw new IllegalArgumentException("Invalid mod artifact metadata");
            }
        }

        /**
         * The comparison is exact, so a digest written in uppercase never matches.
         */
        public boolean matches(String digest) { return sha256.equals(digest); }
    }

    public static String checksum(Path jar) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = Files.newInputStream(jar)) {
                // Reading in 64 KiB chunks keeps memory use flat whatever the size of the jar.
                byte[] chunk = new byte[65536]; int n;
                while ((n = input.read(chunk)) != -1) digest.update(chunk, 0, n);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is required on every Java platform, so its absence is treated as impossible.
            throw new AssertionError(e);
        }
    }

    public static Identity inspect(Path jar, String version) throws IOException {
        return new Identity(version, checksum(jar), Files.size(jar));
    }

    private ModArtifact() {}
}

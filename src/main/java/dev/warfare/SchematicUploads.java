/*
 * Checks uploaded WorldEdit schematics and writes accepted ones into WorldEdit's schematic
 * directory. save checks the filename, decodes the gzip-compressed NBT under compressed, expanded
 * and NBT size budgets, requires the block data format to match the extension, then resolves the
 * target directory. The directory comes from a running WorldEdit by reflection, or otherwise from
 * a properties file in a worldedit folder beside the storage directory. Bytes go to a temporary
 * file that is then moved onto the final name, and save is synchronized so uploads are handled one
 * at a time.
 */
package dev.warfare;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

/** Server-side validation and upload writer for WorldEdit schematics. */
final class SchematicUploads {
    static final int MAX_BYTES = 32 * 1024 * 1024;

    /**
     * Without the WorldEdit class the properties fallback is used; any other reflection or runtime
     * failure becomes an IOException, while an IOException from reading the properties file
     * propagates as is.
     */
    static Path directory(Path storageDirectory) throws IOException {
        try {
            Class<?> worldEdit = Class.forName("com.sk89q.worldedit.WorldEdit");
            Object instance = worldEdit.getMethod("getInstance").invoke(null);
            Object configuration = worldEdit.getMethod("getConfiguration").invoke(instance);
            String saveDirectory = (String) configuration.getClass().getField("saveDir").get(configuration);
            return ((Path) worldEdit.getMethod("getWorkingDirectoryPath", String.class).invoke(instance, saveDirectory))
                .toAbsolutePath().normalize();
        } catch (ClassNotFoundException worldEditMissing) {
            // Without WorldEdit, uses config/worldedit, beside Warfare's config folder, and its
            // properties file, defaulting to "schematics".
            Path configRoot = storageDirectory.toAbsolutePath().normalize().getParent().resolve("worldedit");
            Properties properties = new Properties();
            Path configFile = configRoot.resolve("worldedit.properties");
            if (Files.isRegularFile(configFile)) {
                try (var input = Files.newInputStream(configFile)) {
                    properties.load(input);
                }
            }
            // save-dir takes precedence over saveDir, then "schematics"; a relative value such as
            // "schematics" resolves to configRoot/schematics.
            Path saveDirectory = Path.of(properties.getProperty("save-dir", properties.getProperty("saveDir", "schematics")));
            return (saveDirectory.isAbsolute() ? saveDirectory : configRoot.resolve(saveDirectory)).normalize();
        } catch (ReflectiveOperationException | RuntimeException failed) {
            throw new IOException("Cannot resolve WorldEdit's schematic directory", failed);
        }
    }

    static void validateName(String filename) {
        // One leading letter or digit, up to 119 more letters, digits, dots, underscores or
        // hyphens, then .schem or .schematic in any case; separators cannot match, and ".." is
        // refused separately because the pattern allows repeated dots, so "base.SCHEM" passes and
        // "a..b.schem" fails.
        if (filename == null || !filename.matches("[A-Za-z0-9][A-Za-z0-9._-]{0,119}\\.(?i:schem|schematic)")
                || filename.contains("..")) {
            throw new IllegalArgumentException("Use a simple .schem or .schematic filename (no folders)");
        }
    }

    static void validate(byte[] bytes) throws IOException {
        decoded(bytes);
    }

    private static CompoundTag decoded(byte[] bytes) throws IOException {
        // MAX_BYTES >> 20 is 32, the MiB figure in the message; this check lies outside the try,
        // so it stays an IllegalArgumentException.
        if (bytes.length == 0 || bytes.length > MAX_BYTES) {
            throw new IllegalArgumentException("Schematic must be 1 byte to " + (MAX_BYTES >> 20) + " MiB");
        }
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(bytes));
                FilterInputStream limited = new FilterInputStream(gzip) {
                    private long expandedBytes;

                    @Override
                    public int read() throws IOException {
                        int value = super.read();
                        if (value >= 0 && ++expandedBytes > 128L * 1024L * 1024L) {
                            throw new IOException("Expanded schematic is too large");
                        }
                        return value;
                    }

                    @Override
                    public int read(byte[] buffer, int offset, int length) throws IOException {
                        int read = in.read(buffer, offset, length);
                        if (read > 0 && (expandedBytes += read) > 128L * 1024L * 1024L) {
                            throw new IOException("Expanded schematic is too large");
                        }
                        return read;
                    }
                };
                DataInputStream input = new DataInputStream(limited)) {
            // The NbtAccounter caps the NBT read at 64 MiB; a null root is treated as invalid.
            CompoundTag root = NbtIo.m_128934_(input, new NbtAccounter(64L * 1024L * 1024L));
            if (root == null) throw new IOException("Invalid schematic NBT");
            // 10 = compound tag
            CompoundTag schematic = root.m_128425_("Schematic", 10) ? root.m_128469_("Schematic") : root;
            // Width, Height and Length must read as positive and either Blocks or BlockData must
            // be present.
            if (schematic.m_128451_("Width") <= 0 || schematic.m_128451_("Height") <= 0 || schematic.m_128451_("Length") <= 0
                    || (!schematic.m_128441_("Blocks") && !schematic.m_128441_("BlockData"))) {
                throw new IOException("Not a WorldEdit schematic");
            }
            // Any byte left after the root tag means the upload is not a single schematic and it
            // is refused.
            if (input.read() != -1) throw new IOException("Trailing schematic data");
            return schematic;
        } catch (RuntimeException invalid) {
            throw new IOException("Invalid or oversized schematic NBT", invalid);
        }
    }

    static synchronized Path save(Path storageDirectory, String filename, byte[] bytes) throws IOException {
        validateName(filename);
        CompoundTag schematic = decoded(bytes);
        // .schematic needs a Blocks byte array; .schem needs a BlockData byte array or a Blocks
        // compound.
        boolean legacy = filename.toLowerCase(Locale.ROOT).endsWith(".schematic");
        // 7 = byte array tag, 10 = compound tag
        if (legacy && !schematic.m_128425_("Blocks", 7)
                || !legacy && !schematic.m_128425_("BlockData", 7) && !schematic.m_128425_("Blocks", 10)) {
            throw new IOException("Schematic format does not match its file extension");
        }
        Path directory = directory(storageDirectory);
        Files.createDirectories(directory);
        Path target = directory.resolve(filename);
        // NOFOLLOW_LINKS makes an existing link at the target count as taken, so nothing already
        // there is overwritten.
        if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            throw new FileAlreadyExistsException(filename);
        }
        // The temporary file sits in the target directory so the move stays within one directory;
        // the move has no replace option and fails if the name was taken meanwhile, and the
        // finally block deletes the temporary file only when it was not moved.
        Path partial = Files.createTempFile(directory, ".warfare-upload-", ".tmp");
        try {
            Files.write(partial, bytes);
            Files.move(partial, target);
            return target;
        } finally {
            Files.deleteIfExists(partial);
        }
    }

    private SchematicUploads() {}
}

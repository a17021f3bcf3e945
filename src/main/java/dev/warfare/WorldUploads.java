/*
 * Turns an uploaded world ZIP into a directory of region and poi terrain files plus a checked
 * spawn point. prepare copies the upload into a fresh temp work directory under baseDir with a
 * size cap, then checks every entry name and finds the single level.dat. It parses that file's
 * metadata, extracts only matching .mca and .mcc files while tracking CRCs and total expanded
 * bytes, and then checks each region's chunk table. On any failure the whole work directory is
 * removed. On success the ZIP is deleted, and the returned terrain stays on disk until cleanup
 * deletes its parent work directory.
 */
package dev.warfare;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

final class WorldUploads {
    /**
     * Applied while bytes arrive from the stream, so an oversized upload stops before it is fully
     * written.
     */
    static final long MAX_COMPRESSED = 256L * 1024 * 1024;
    /**
     * Shared by the running total of all extracted terrain bytes and by any single entry's
     * declared size.
     */
    static final long MAX_EXPANDED = 1024L * 1024 * 1024;
    static final int MAX_ENTRIES = 20_000;
    /**
     * terrain is a directory inside the per-upload work directory, and bytes is the total number
     * of extracted terrain bytes.
     */
    record Prepared(String id, String name, Path terrain, int spawnX, int spawnY, int spawnZ, long bytes) {}

    /**
     * The MapInfo is built only so that its constructor runs on id and name, and is then
     * discarded.
     */
    static void validate(String id, String name) {
        Battlefields.validId(id);
        new Battlefields.MapInfo(id, name, false);
    }

    static Prepared prepare(Path baseDir, String id, String name, InputStream upload) throws IOException {
        validate(id, name); Files.createDirectories(baseDir);
        // Each upload gets its own uniquely named work directory, and both the copied ZIP and the
        // extracted terrain live inside it, so one recursive delete removes everything.
        Path work = Files.createTempDirectory(baseDir, "world-upload-"), zip = work.resolve("upload.zip"), terrain = work.resolve("terrain");
        // Any exception, checked or unchecked, removes the work directory; an IOException is
        // rethrown as is, and anything else is wrapped as "Invalid world ZIP".
        try {
            long compressed = 0;
            try (OutputStream out = Files.newOutputStream(zip)) {
                // The running total is checked before each write, so the chunk that crosses the
                // cap is never written; 4096 full 64 KiB reads make exactly 256 MiB and pass, and
                // one more byte throws.
                byte[] buf = new byte[65536]; for (int n; (n = upload.read(buf)) != -1;) {
                    compressed += n; if (compressed > MAX_COMPRESSED) throw new IOException("World ZIP exceeds 256 MiB"); out.write(buf, 0, n);
                }
            }
            Files.createDirectory(terrain);
            long expanded = 0; int overworld = 0; CompoundTag data; try (ZipFile file = new ZipFile(zip.toFile())) {
                ArrayList<? extends ZipEntry> entries = Collections.list(file.entries());
                // The entry count is checked before any name is examined.
                if (entries.size() > MAX_ENTRIES) throw new IOException("World ZIP contains too many entries");
                // The directory holding the single level.dat is the world root inside the ZIP
                HashSet<String> seen = new HashSet<>(); String root = null;
                // Every entry name, including those that are never extracted, must pass safe and
                // be unique, otherwise the upload is rejected.
                for (ZipEntry e : entries) { String raw = e.getName(); safe(raw); if (!seen.add(raw)) throw new IOException("Duplicate ZIP path");
                    // root keeps the trailing slash, so "MyWorld/level.dat" gives "MyWorld/"; a
                    // second level.dat anywhere in the ZIP, nested or not, fails.
                    if (!e.isDirectory() && (raw.equals("level.dat") || raw.endsWith("/level.dat"))) { if (root != null) throw new IOException("ZIP must contain exactly one world level.dat"); root = raw.substring(0, raw.length() - "level.dat".length()); }
                }
                // getSize is the declared size of the stored gzip file; the decompressed NBT is
                // capped separately below.
                if (root == null) throw new IOException("Not a full Minecraft world ZIP: level.dat missing"); ZipEntry level = file.getEntry(root + "level.dat"); if (level.getSize() > 8L * 1024 * 1024) throw new IOException("World metadata exceeds 8 MiB");
                CRC32 crc = new CRC32();
                // The CRC is taken over the raw gzip bytes as they are read from the ZIP, and
                // bounded caps the decompressed NBT at 32 MiB in addition to the NbtAccounter
                // quota.
                try (CheckedInputStream checked = new CheckedInputStream(file.getInputStream(level), crc); GZIPInputStream compressedLevel = new GZIPInputStream(checked); InputStream metadata = bounded(compressedLevel, 32L * 1024 * 1024)) {
                    CompoundTag levelRoot = NbtIo.m_128934_(new DataInputStream(metadata), new NbtAccounter(32L * 1024 * 1024));
                    // Data and the four int keys must be present with the expected tag types; the
                    // read after parsing must hit end of stream, which rejects bytes left after
                    // the NBT root; the CRC is compared once these streams close.
                    if (levelRoot == null || !levelRoot.m_128425_("Data", 10)) throw new IOException("Invalid Minecraft level.dat"); data = levelRoot.m_128469_("Data"); for (String key : List.of("DataVersion", "SpawnX", "SpawnY", "SpawnZ")) if (!data.m_128425_(key, 3)) throw new IOException("World metadata is missing " + key); if (data.m_128451_("DataVersion") > 3465) throw new IOException("World is newer than Minecraft 1.20.1"); if (metadata.read() != -1) throw new IOException("Trailing world metadata");
                } if (crc.getValue() != level.getCrc()) throw new IOException("World metadata ZIP checksum mismatch");
                // Only region/poi terrain files are extracted; everything else in the ZIP is ignored
                for (ZipEntry e : entries) {
                    // Names are made relative to root, so "MyWorld/region/r.-1.2.mca" becomes
                    // "region/r.-1.2.mca"; only region and poi files named r.X.Z.mca or c.X.Z.mcc
                    // are kept.
                    if (e.isDirectory() || !e.getName().startsWith(root)) continue; String entry = e.getName().substring(root.length()); boolean mca = entry.matches("(?:region|poi)/r\\.-?[0-9]+\\.-?[0-9]+\\.mca"),
                            mcc = entry.matches("(?:region|poi)/c\\.-?[0-9]+\\.-?[0-9]+\\.mcc");
                    // An .mca must be empty or at least 8192 bytes, the two 4096-byte header
                    // sectors that validateRegion reserves; an .mcc needs at least one byte; no
                    // entry may declare more than 1 GiB.
                    if (!mca && !mcc) continue; if ((mca ? e.getSize() != 0 && e.getSize() < 8192 : e.getSize() < 1) || e.getSize() > MAX_EXPANDED) throw new IOException("Invalid terrain file size: " + entry + " (" + e.getSize() + " bytes)");
                    // createDirectories makes region/ or poi/ on first use, and CREATE_NEW below
                    // fails if the file already exists.
                    Path out = terrain.resolve(entry); Files.createDirectories(out.getParent()); long written = 0; CRC32 entryCrc = new CRC32();
                    try (InputStream in = file.getInputStream(e); OutputStream target = Files.newOutputStream(out, StandardOpenOption.CREATE_NEW)) {
                        // expanded is cumulative across entries, so the 1 GiB cap covers the whole
                        // terrain rather than each file.
                        byte[] buf = new byte[65536]; for (int n; (n = in.read(buf)) != -1;) { written += n; if ((expanded += n) > MAX_EXPANDED) throw new IOException("Expanded world terrain exceeds 1 GiB"); target.write(buf, 0, n); entryCrc.update(buf, 0, n); }
                    }
                    // The streamed CRC and byte count must match the entry's declared values; only
                    // region .mca files count towards overworld, so poi or .mcc files alone fail
                    // the check below.
                    if (entryCrc.getValue() != e.getCrc()) throw new IOException("Region ZIP checksum mismatch"); if (written != e.getSize()) throw new IOException("Region file size mismatch"); if (mca && entry.startsWith("region/")) overworld++;
                }
            }
            // Runs after every file is extracted, so a sibling .mcc named by an external-chunk
            // stub is already on disk when the stub is checked.
            try (var files = Files.walk(terrain)) { for (Path path : files.filter(p -> p.getFileName().toString().endsWith(".mca")).toList()) validateRegion(path); }
            if (overworld == 0) throw new IOException("ZIP contains no Overworld region files");
            int x = data.m_128451_("SpawnX"), y = data.m_128451_("SpawnY"), z = data.m_128451_("SpawnZ");
            // x and z are widened to long so that Math.abs of Integer.MIN_VALUE cannot stay
            // negative and pass the bound.
            if (Math.abs((long) x) > 29_999_984 || Math.abs((long) z) > 29_999_984 || y < -64 || y > 319) throw new IOException("Invalid world spawn position");
            // The ZIP is no longer needed; the work directory stays because it holds terrain.
            Files.delete(zip); return new Prepared(id, name, terrain, x, y, z, expanded);
        } catch (Exception e) { remove(work); if (e instanceof IOException io) throw io; throw new IOException("Invalid world ZIP", e); }
    }

    /**
     * Rejects empty names, leading slashes, backslashes, colons, control characters and any "." or
     * ".." segment; for example "a/../b" fails on its middle segment.
     */
    private static void safe(String path) throws IOException { if (path.isEmpty() || path.startsWith("/") || path.contains("\\") || path.contains(":") || path.chars().anyMatch(Character::isISOControl)) throw new IOException("Unsafe ZIP path"); for (String part : path.split("/")) if (part.equals("..") || part.equals(".")) throw new IOException("Unsafe ZIP path"); }

    /**
     * Counts bytes through both read methods and throws once the total passes limit; reading
     * exactly limit bytes is allowed, and one more byte throws.
     */
    private static InputStream bounded(InputStream in, long limit) { return new FilterInputStream(in) { long count; @Override public int read() throws IOException { int value = super.read(); if (value >= 0 && ++count > limit) throw new IOException("Expanded world metadata is too large"); return value; } @Override public int read(byte[] block, int off, int len) throws IOException { int value = super.read(block, off, len); if (value > 0 && (count += value) > limit) throw new IOException("Expanded world metadata is too large"); return value; } }; }

    // Checks the 1024-entry chunk location table: sectors in range, no overlaps, sane chunk headers, external .mcc chunks present
    private static void validateRegion(Path file) throws IOException { try (RandomAccessFile region = new RandomAccessFile(file.toFile(), "r")) { long size = region.length(); if (size == 0) return; long sectors = (size + 4095) / 4096; BitSet used = new BitSet(); used.set(0, 2); int[] table = new int[1024]; for (int i = 0; i < table.length; i++) table[i] = region.readInt(); for (int index = 0; index < table.length; index++) { int pointer = table[index], offset = pointer >>> 8, reserved = pointer & 0xFF; if (pointer == 0) continue; int overlap = used.nextSetBit(offset); if (offset < 2 || reserved == 0 || offset + (long) reserved > sectors || (overlap >= 0 && overlap < offset + reserved)) throw new IOException("Invalid region chunk table"); used.set(offset, offset + reserved); long position = offset * 4096L; if (position + 5 > size) throw new IOException("Truncated region chunk header"); region.seek(position); int length = region.readInt(), compression = region.readUnsignedByte(); if (length < 1 || length > reserved * 4096 - 4 || position + 4 + length > size || (compression & 0x7F) < 1 || (compression & 0x7F) > 3) throw new IOException("Invalid region chunk data"); if ((compression & 0x80) != 0) { if (length != 1) throw new IOException("Invalid external chunk stub"); String[] parts = file.getFileName().toString().split("\\."); Path chunk = file.resolveSibling("c." + (Long.parseLong(parts[1]) * 32 + index % 32) + "." + (Long.parseLong(parts[2]) * 32 + index / 32) + ".mcc"); if (!Files.isRegularFile(chunk) || Files.size(chunk) == 0) throw new IOException("External region chunk missing"); } } } }

    /**
     * terrain's parent is the work directory created in prepare, so this removes everything that
     * upload left.
     */
    static void cleanup(Prepared prepared) throws IOException { remove(prepared.terrain().getParent()); }
    /**
     * Reverse order puts children before their parents, so each directory is empty when it is
     * deleted; a path that does not exist returns at once.
     */
    private static void remove(Path directory) throws IOException { if (!Files.exists(directory, LinkOption.NOFOLLOW_LINKS)) return; try (var walk = Files.walk(directory)) { for (Path path : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(path); } }
}

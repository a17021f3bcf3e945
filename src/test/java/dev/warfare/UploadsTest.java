/*
 * Builds world ZIPs, region files, gzipped tags, schematics and PNGs in memory and feeds them to
 * the upload code. World uploads are checked for what they keep, the spawn and byte count they
 * report, each refusal message, and that the uploads folder is empty after any failure. Schematic
 * uploads are checked for name and content rules and for where they land in WorldEdit's folder.
 * Terrain images are checked for shrinking to the byte budget, and mod versions for numeric
 * ordering.
 */
package dev.warfare;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UploadsTest {
    @TempDir Path dir;

    /**
     * Entries are written in the map's iteration order, which is insertion order for the
     * LinkedHashMap worlds and unspecified for Map.of.
     */
    static byte[] zip(Map<String, byte[]> entries) throws IOException {
        var bytes = new ByteArrayOutputStream();
        try (var zip = new ZipOutputStream(bytes)) {
            for (var entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Trailing bytes are written after the tag inside the same gzip stream, to test that extra
     * data is noticed.
     */
    static byte[] gzip(CompoundTag tag, byte... trailing) throws IOException {
        var bytes = new ByteArrayOutputStream();
        try (var out = new DataOutputStream(new GZIPOutputStream(bytes))) {
            NbtIo.m_128941_(tag, out);
            out.write(trailing);
        }
        return bytes.toByteArray();
    }

    /**
     * DataVersion and SpawnY come from the arguments, and SpawnX and SpawnZ are always -120.
     */
    static byte[] level(int dataVersion, int spawnY) throws IOException {
        var data = new CompoundTag();
        for (var key : List.of("DataVersion", "SpawnX", "SpawnY", "SpawnZ"))
            data.m_128405_(key, key.equals("DataVersion") ? dataVersion : key.equals("SpawnY") ? spawnY : -120);
        var root = new CompoundTag();
        root.m_128365_("Data", data);
        return gzip(root);
    }

    /** A world folder with level.dat (spawn -120, 70, -120) and one empty-table region file. */
    static Map<String, byte[]> world(String root, int dataVersion) throws IOException {
        var entries = new LinkedHashMap<String, byte[]>();
        entries.put(root + "level.dat", level(dataVersion, 70));
        // 8192 zero bytes make a region header whose location and timestamp tables are both empty.
        entries.put(root + "region/r.0.0.mca", new byte[8192]);
        return entries;
    }

    /** A region file whose first chunk sits in sector 2 with the given header. */
    private static byte[] region(int pointer, int compression, int length) {
        // 3 sectors of 4096 bytes. The first location entry holds the sector offset above the low
        // byte and the sector count in it, so 2 << 8 | 1 means sector 2, one sector long. The
        // chunk's length int and compression byte sit at the start of that sector, byte 8192.
        return ByteBuffer.allocate(3 * 4096).putInt(0, pointer).putInt(8192, length).put(8196, (byte) compression).array();
    }

    private static Map<String, byte[]> flat(byte[] level, byte[] region) {
        return Map.of("level.dat", level, "region/r.0.0.mca", region);
    }

    private WorldUploads.Prepared prepare(Map<String, byte[]> entries) throws IOException {
        // Every upload uses the id canyon and the name Canyon under the uploads folder.
        return WorldUploads.prepare(dir.resolve("uploads"), "canyon", "Canyon", new ByteArrayInputStream(zip(entries)));
    }

    private void assertNothingLeft() throws IOException {
        // Files.list throws if the uploads folder is missing, so this also requires that prepare
        // created it.
        try (var left = Files.list(dir.resolve("uploads"))) { assertEquals(0, left.count()); }
    }

    @Test
    void worldZipIsReducedToItsTerrainAndSpawn() throws IOException {
        var entries = world("Server World/", 3465);
        // Compression 0x82 marks the chunk as stored outside the region file, so the matching
        // c.-32.64.mcc is needed: region -1, 2 starts at chunk -32, 64.
        entries.put("Server World/region/r.-1.2.mca", region(2 << 8 | 1, 0x82, 1));
        entries.put("Server World/region/c.-32.64.mcc", new byte[]{1});
        entries.put("Server World/poi/r.0.0.mca", region(2 << 8 | 1, 2, 5));
        entries.put("Server World/poi/r.1.0.mca", new byte[0]);
        // Player data and the Nether's DIM-1 regions are not kept in the terrain.
        entries.put("Server World/playerdata/0000.dat", new byte[]{1});
        entries.put("Server World/DIM-1/region/r.0.0.mca", new byte[8192]);

        var prepared = prepare(entries);
        assertEquals(List.of(-120, 70, -120), List.of(prepared.spawnX(), prepared.spawnY(), prepared.spawnZ()));
        // 8192 for r.0.0 plus two 12288-byte region files plus the 1-byte external chunk gives
        // 32769; the empty poi file adds nothing.
        assertEquals(8192 + 2 * 3 * 4096 + 1, prepared.bytes());
        try (var files = Files.walk(prepared.terrain())) {
            assertEquals(List.of("poi/r.0.0.mca", "poi/r.1.0.mca", "region/c.-32.64.mcc", "region/r.-1.2.mca", "region/r.0.0.mca"),
                    files.filter(Files::isRegularFile).map(path -> prepared.terrain().relativize(path).toString()).sorted().toList());
        }
        WorldUploads.cleanup(prepared);
        assertNothingLeft();
    }

    @Test
    void unsafeOrBrokenWorldZipsAreRefusedAndLeaveNothingBehind() throws IOException {
        var cases = new LinkedHashMap<Map<String, byte[]>, String>();
        // Parent steps, absolute paths, a drive letter and a backslash each count as an unsafe ZIP
        // path.
        for (String root : new String[]{"../", "w/../../", "/srv/", "C:/", "w\\"}) cases.put(world(root, 3465), "Unsafe ZIP path");
        var twoLevels = world("a/", 3465);
        twoLevels.put("a/backup/level.dat", level(3465, 70));
        cases.put(twoLevels, "ZIP must contain exactly one world level.dat");
        cases.put(Map.of("w/region/r.0.0.mca", new byte[8192]), "Not a full Minecraft world ZIP: level.dat missing");
        // DataVersion 3466 is refused as newer, while 3465 passes in the other cases.
        cases.put(world("w/", 3466), "World is newer than Minecraft 1.20.1");
        cases.put(flat(level(3465, 320), new byte[8192]), "Invalid world spawn position");
        var noData = new CompoundTag();
        noData.m_128365_("Data", new CompoundTag());
        cases.put(flat(gzip(noData), new byte[8192]), "World metadata is missing DataVersion");
        cases.put(Map.of("level.dat", level(3465, 70), "poi/r.0.0.mca", new byte[8192]), "ZIP contains no Overworld region files");
        cases.put(flat(level(3465, 70), new byte[100]), "Invalid terrain file size: region/r.0.0.mca (100 bytes)");
        // Sector 1 lies inside the 8192-byte header, so the chunk table is rejected.
        cases.put(flat(level(3465, 70), region(1 << 8 | 1, 2, 5)), "Invalid region chunk table");
        cases.put(flat(level(3465, 70), region(2 << 8 | 1, 0x82, 1)), "External region chunk missing");
        for (var entry : cases.entrySet()) {
            assertEquals(entry.getValue(), assertThrows(IOException.class, () -> prepare(entry.getKey())).getMessage());
            assertNothingLeft();
        }
        // Bytes that are not gzip still fail with an IOException, with no message checked.
        assertThrows(IOException.class, () -> prepare(flat(new byte[]{1, 2, 3}, new byte[8192])), "level.dat is not gzip");
        assertThrows(IllegalArgumentException.class, () -> WorldUploads.validate("Bad Id", "Canyon"));
        assertThrows(IllegalArgumentException.class, () -> WorldUploads.validate("canyon", " "));
    }

    @Test
    void uploadOver256MiBIsStoppedWhileCopying() throws IOException {
        var endless = new InputStream() {
            long sent;
            // Zero bytes are reported until the count passes 70000 over the compressed limit, so
            // the stream is only ended after that limit has been crossed.
            @Override public int read() { return sent++ < WorldUploads.MAX_COMPRESSED + 70_000 ? 0 : -1; }
            @Override public int read(byte[] block, int offset, int length) {
                // Each block read fills the full requested length without touching the buffer, so
                // the copy sees a stream of zero bytes.
                if (sent > WorldUploads.MAX_COMPRESSED + 70_000) return -1;
                sent += length;
                return length;
            }
        };
        var error = assertThrows(IOException.class, () -> WorldUploads.prepare(dir.resolve("uploads"), "canyon", "Canyon", endless));
        assertEquals("World ZIP exceeds 256 MiB", error.getMessage());
        assertNothingLeft();
    }

    private static byte[] schematic(int width, String blocks, boolean byteArray, byte... trailing) throws IOException {
        var schematic = new CompoundTag();
        // Height and Length are always 3 and only Width varies; the block key holds either a
        // two-byte array or an empty compound.
        for (var key : List.of("Width", "Height", "Length")) schematic.m_128405_(key, key.equals("Width") ? width : 3);
        if (byteArray) schematic.m_128382_(blocks, new byte[]{0, 1});
        else schematic.m_128365_(blocks, new CompoundTag());
        return gzip(schematic, trailing);
    }

    @Test
    void schematicIsSavedIntoWorldEditsFolderOnceAndBadOnesAreRefused() throws IOException {
        Path config = Files.createDirectories(dir.resolve("config/warfare"));
        // Path parts, hidden names, double dots, other extensions and null are refused by name
        // alone.
        for (String name : new String[]{"../x.schem", "a/b.schem", ".hidden.schem", "x..schem", "x.nbt", null})
            assertThrows(IllegalArgumentException.class, () -> SchematicUploads.validateName(name), name);
        assertThrows(IllegalArgumentException.class, () -> SchematicUploads.validate(new byte[0]));
        assertThrows(IOException.class, () -> SchematicUploads.validate(new byte[]{1, 2, 3}));
        // Width 0, a trailing byte after the tag, and a compound Blocks under a .schematic name
        // each fail with their own message.
        for (var bad : Map.of("Not a WorldEdit schematic", schematic(0, "BlockData", true), "Trailing schematic data", schematic(4, "BlockData", true, (byte) 9),
                "Schematic format does not match its file extension", schematic(4, "Blocks", false)).entrySet())
            assertEquals(bad.getKey(), assertThrows(IOException.class, () -> SchematicUploads.save(config, "new.schematic", bad.getValue())).getMessage());
        // Refused uploads must not create the WorldEdit folder.
        assertFalse(Files.exists(dir.resolve("config/worldedit")));

        byte[] bytes = schematic(4, "BlockData", true);
        Path saved = SchematicUploads.save(config, "Bunker_2.schem", bytes);
        // The schematic folder is found two levels up from config/warfare, under
        // config/worldedit/schematics.
        assertEquals(dir.resolve("config/worldedit/schematics/Bunker_2.schem"), saved);
        assertArrayEquals(bytes, Files.readAllBytes(saved));
        // A second save under the same name fails and leaves the first file as it is.
        assertThrows(FileAlreadyExistsException.class, () -> SchematicUploads.save(config, "Bunker_2.schem", bytes));
        try (var files = Files.list(saved.getParent())) { assertEquals(1, files.count(), "no temporary file is left"); }
        Files.writeString(dir.resolve("config/worldedit/worldedit.properties"), "saveDir=shared\n");
        // A saveDir in worldedit.properties moves new saves to that folder under config/worldedit.
        assertEquals(dir.resolve("config/worldedit/shared/old.schematic"), SchematicUploads.save(config, "old.schematic", schematic(4, "Blocks", true)));
    }

    private static byte[] png(BufferedImage image) throws IOException {
        var bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    @Test
    void terrainImageIsShrunkUntilItFitsTheTransferBudget() throws IOException {
        var noise = new BufferedImage(2048, 1000, BufferedImage.TYPE_INT_RGB);
        // A fixed seed keeps the noise, and so the compressed size, the same on every run.
        var random = new Random(7);
        for (int x = 0; x < 2048; x++) for (int y = 0; y < 1000; y++) noise.setRGB(x, y, random.nextInt());
        byte[] compact = TerrainImages.compact(png(noise));
        assertTrue(compact.length <= TerrainImages.MAX_BYTES);
        TerrainImages.validate(compact);
        var image = ImageIO.read(new ByteArrayInputStream(compact));
        // The 2048 by 1000 image ends at 512 by 250, a quarter on each side with the aspect kept.
        assertEquals(List.of(512, 250), List.of(image.getWidth(), image.getHeight()));

        var small = ImageIO.read(new ByteArrayInputStream(TerrainImages.compact(png(new BufferedImage(300, 200, 1)))));
        assertEquals(List.of(300, 200), List.of(small.getWidth(), small.getHeight()), "small maps are not enlarged");
        assertThrows(IOException.class, () -> TerrainImages.compact(new byte[]{1, 2, 3}));
        // A 1025-pixel width is refused, as are 64 bytes that are not an image.
        assertThrows(IllegalArgumentException.class, () -> TerrainImages.validate(png(new BufferedImage(1025, 1, 1))));
        assertThrows(IllegalArgumentException.class, () -> TerrainImages.validate(new byte[64]));
    }

    @Test
    void modVersionsCompareNumericallyWithReleasesAboveTheirPrereleases() {
        assertTrue(ModDownloads.compareVersions("1.10", "1.9") > 0);
        // Missing trailing parts count as zero, so 1.2 equals 1.2.0.
        assertEquals(0, ModDownloads.compareVersions("1.2", "1.2.0"));
        assertTrue(ModDownloads.compareVersions("1.0", "1.0-beta") > 0);
        assertTrue(ModDownloads.compareVersions("1.0-beta", "1.0-rc1") < 0);
        // A part too large for a long still compares as the larger number.
        assertTrue(ModDownloads.compareVersions("99999999999999999999.0", "1.0") > 0);
    }
}

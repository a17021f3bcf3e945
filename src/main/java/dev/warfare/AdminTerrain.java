/*
 * Renders a top-down, height-shaded PNG map of part of a world directly from its region files.
 * bounds turns x/z corner points into a 16-aligned rectangle padded by 128 blocks. render opens
 * each region file overlapping that rectangle, decodes each overlapping chunk and paints the
 * topmost non-air block of every column, recording its height. A final pass shades each pixel by
 * slope. read and paletteIndex are the low-level helpers for sector reads and packed block-state
 * lookups.
 */
package dev.warfare;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.imageio.ImageIO;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;

final class AdminTerrain {
    /**
     * A rectangle in block coordinates: x and z are the north-west corner, and width and height
     * run along x and z; every value is a multiple of 16.
     */
    record Bounds(int x, int z, int width, int height) {}

    /**
     * One decoded chunk section: its section index y, a colour and an air flag per palette entry,
     * and the packed palette indices of its blocks.
     */
    private record Section(int y, int[] rgb, boolean[] air, long[] data) {}

    static Bounds bounds(List<double[]> corners) {
        // With an empty list all extremes stay 0, giving a 256 by 256 square from -128 to 127 on
        // both axes.
        double minX = 0, maxX = 0, minZ = 0, maxZ = 0;
        if (!corners.isEmpty()) {
            minX = maxX = corners.get(0)[0];
            minZ = maxZ = corners.get(0)[1];
            for (double[] corner : corners) {
                minX = Math.min(minX, corner[0]); maxX = Math.max(maxX, corner[0]);
                minZ = Math.min(minZ, corner[1]); maxZ = Math.max(maxZ, corner[1]);
            }
        }
        // The corner is padded by 128 and floored to a multiple of 16. For corners (10,20) and
        // (50,-30): x = floorDiv(-118,16)*16 = -128 and z = floorDiv(-158,16)*16 = -160.
        int x = Math.floorDiv((int)Math.floor(minX) - 128, 16) * 16;
        int z = Math.floorDiv((int)Math.floor(minZ) - 128, 16) * 16;
        // Adding 15 and then doing /16*16 rounds up to a multiple of 16, e.g.
        // (50+128+128+15)/16*16 = 320. The 2048 cap trims only the east or south side.
        int width = Math.min(2048, ((int)Math.ceil(maxX) + 128 - x + 15) / 16 * 16);
        int height = Math.min(2048, ((int)Math.ceil(maxZ) + 128 - z + 15) / 16 * 16);
        return new Bounds(x, z, width, height);
    }

    /**
     * Every chunk that fails to read or decode is skipped silently. The caller learns how much was
     * drawn only from the "chunks" count.
     */
    static Map<String, Object> render(Path world, Bounds bounds) throws IOException {
        BufferedImage image = new BufferedImage(bounds.width, bounds.height, BufferedImage.TYPE_INT_ARGB);
        int[] heights = new int[bounds.width * bounds.height];
        // MIN_VALUE marks columns where no block was found. Those pixels stay transparent and are
        // skipped by the shading pass.
        Arrays.fill(heights, Integer.MIN_VALUE);
        int loaded = 0;
        // Shared across all chunks and keyed by the full block-state text, so each distinct state
        // is resolved to a colour once.
        Map<String, Integer> colors = new HashMap<>();
        Path region = world.resolve("region");
        // A region file covers 512 by 512 blocks. floorDiv keeps negative coordinates in the right
        // file, e.g. block -1 lies in region -1.
        for (int rz = Math.floorDiv(bounds.z, 512); rz <= Math.floorDiv(bounds.z + bounds.height - 1, 512); rz++) {
            for (int rx = Math.floorDiv(bounds.x, 512); rx <= Math.floorDiv(bounds.x + bounds.width - 1, 512); rx++) {
                // Interruption is checked only between region files, not between chunks.
                if (Thread.currentThread().isInterrupted()) throw new IOException("Terrain rendering interrupted");
                Path file = region.resolve("r." + rx + "." + rz + ".mca");
                if (!Files.isRegularFile(file)) continue;
                try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ)) {
                    // The 4096-byte header has one 4-byte entry per chunk. Its upper three bytes
                    // give the 4096-byte sector offset, and an entry of 0 means the chunk was
                    // never written.
                    ByteBuffer header = ByteBuffer.allocate(4096); read(channel, header, 0); header.flip();
                    for (int cz = 0; cz < 32; cz++) for (int cx = 0; cx < 32; cx++) {
                        int chunkX = rx * 32 + cx, chunkZ = rz * 32 + cz;
                        int originX = chunkX * 16, originZ = chunkZ * 16;
                        if (originX + 16 <= bounds.x || originZ + 16 <= bounds.z || originX >= bounds.x + bounds.width || originZ >= bounds.z + bounds.height) continue;
                        int sector = header.getInt((cx + cz * 32) * 4);
                        if (sector == 0) continue;
                        try {
                            // Each record starts with a 4-byte length that counts the 1-byte
                            // compression type, so the payload is length - 1 bytes starting 5
                            // bytes in.
                            ByteBuffer size = ByteBuffer.allocate(5); read(channel, size, (sector >>> 8) * 4096L); size.flip();
                            int length = size.getInt(), type = size.get() & 255;
                            // A length below 2 leaves no payload. The upper cap keeps a corrupt
                            // length from causing a huge allocation.
                            if (length < 2 || length > 16_777_216) continue;
                            byte[] compressed;
                            // The high bit of the compression type marks a chunk stored in a separate .mcc file
                            if ((type & 0x80) != 0) {
                                Path external = region.resolve("c." + chunkX + "." + chunkZ + ".mcc");
                                if (!Files.isRegularFile(external)) continue;
                                compressed = Files.readAllBytes(external);
                            } else {
                                ByteBuffer payload = ByteBuffer.allocate(length - 1);
                                read(channel, payload, (sector >>> 8) * 4096L + 5L);
                                compressed = payload.array();
                            }
                            InputStream raw = new ByteArrayInputStream(compressed);
                            // Type 1 is GZIP, 2 is zlib and 3 is uncompressed; any other type
                            // skips the chunk.
                            InputStream stream = switch (type & 127) {
                                case 1 -> new GZIPInputStream(raw);
                                case 2 -> new InflaterInputStream(raw);
                                case 3 -> raw;
                                default -> null;
                            };
                            if (stream == null) continue;
                            CompoundTag chunk;
                            try (DataInputStream input = new DataInputStream(stream)) { chunk = NbtIo.m_128928_(input); }
                            ListTag rawSections = chunk.m_128437_("sections", 10);
                            List<Section> sections = new ArrayList<>();
                            for (int s = 0; s < rawSections.size(); s++) {
                                CompoundTag rawSection = rawSections.m_128728_(s);
                                CompoundTag states = rawSection.m_128469_("block_states");
                                ListTag rawPalette = states.m_128437_("palette", 10);
                                // A section with no palette has no blocks to draw.
                                if (rawPalette.isEmpty()) continue;
                                int[] rgb = new int[rawPalette.size()]; boolean[] air = new boolean[rawPalette.size()];
                                for (int p = 0; p < rawPalette.size(); p++) {
                                    CompoundTag state = rawPalette.m_128728_(p); String block = state.m_128461_("Name");
                                    // These three names count as see-through, so the column scan
                                    // continues below them.
                                    air[p] = block.equals("minecraft:air") || block.equals("minecraft:cave_air") || block.equals("minecraft:void_air");
                                    // A state whose colour cannot be resolved gets a fixed
                                    // fallback colour, and that fallback is cached like any other.
                                    rgb[p] = colors.computeIfAbsent(state.toString(), key -> {
                                        try {
                                            return NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), state).m_284242_(null, BlockPos.f_121853_).f_283871_;
                                        } catch (Exception ignored) { return 0x777777; }
                                    });
                                }
                                sections.add(new Section(rawSection.m_128445_("Y"), rgb, air, states.m_128467_("data")));
                            }
                            // Sorting highest first means the first non-air block a column meets
                            // is its topmost one.
                            sections.sort(Comparator.comparingInt(Section::y).reversed());
                            for (int lz = 0; lz < 16; lz++) for (int lx = 0; lx < 16; lx++) {
                                int px = originX + lx - bounds.x, pz = originZ + lz - bounds.z;
                                if (px < 0 || pz < 0 || px >= bounds.width || pz >= bounds.height) continue;
                                for (Section section : sections) {
                                    int found = -1;
                                    for (int y = 15; y >= 0; y--) {
                                        // Blocks are ordered y, then z, then x. For example, lx=3,
                                        // lz=2, y=15 is entry 15*256+2*16+3 = 3875.
                                        int palette = paletteIndex(section.data, y * 256 + lz * 16 + lx, section.rgb.length);
                                        // The palette bound guards against packed values beyond
                                        // the palette. The stored height is section.y*16+y, so
                                        // section 4, level 5 gives 69.
                                        if (palette < section.rgb.length && !section.air[palette]) { found = palette; image.setRGB(px, pz, 0xff000000 | section.rgb[palette]); heights[pz * bounds.width + px] = section.y * 16 + y; break; }
                                    }
                                    if (found >= 0) break;
                                }
                            }
                            // Counts only chunks that decoded fully. The catch below drops a
                            // failing chunk, leaving its pixels empty.
                            loaded++;
                        } catch (IOException | RuntimeException ignored) {
                        }
                    }
                }
            }
        }
        // Shade each column by its height difference to the column north of it
        for (int z = 0; z < bounds.height; z++) for (int x = 0; x < bounds.width; x++) {
            int height = heights[z * bounds.width + x]; if (height == Integer.MIN_VALUE) continue;
            // The top row compares with itself, so its shade is 1.0.
            int previous = z > 0 ? heights[(z - 1) * bounds.width + x] : height;
            // A rise of 4 blocks gives 1 + 4*0.045 = 1.18. A rise of 10 gives 1.45, clamped to
            // 1.20. A drop of 10 gives 0.55, clamped to 0.65.
            double shade = previous == Integer.MIN_VALUE ? 1.0 : Math.max(0.65, Math.min(1.20, 1.0 + (height - previous) * 0.045));
            int pixel = image.getRGB(x, z);
            image.setRGB(x, z, 0xff000000 | ((int)Math.min(255, ((pixel >> 16) & 255) * shade) << 16)
                | ((int)Math.min(255, ((pixel >> 8) & 255) * shade) << 8) | (int)Math.min(255, (pixel & 255) * shade));
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ImageIO.write(image, "png", output);
        // "updated" is the render time in epoch milliseconds, and the PNG is embedded as a base64
        // data URL.
        return Map.of("x", bounds.x, "z", bounds.z, "width", bounds.width, "height", bounds.height, "chunks", loaded, "updated", System.currentTimeMillis(),
            "image", "data:image/png;base64," + Base64.getEncoder().encodeToString(output.toByteArray()));
    }

    /**
     * Loops because a positional channel read may fill only part of the buffer.
     */
    private static void read(FileChannel channel, ByteBuffer buffer, long position) throws IOException {
        while (buffer.hasRemaining()) {
            int read = channel.read(buffer, position);
            // -1 means end of file. Treating 0 as failure too prevents an endless loop on a
            // stalled read.
            if (read <= 0) throw new EOFException();
            position += read;
        }
    }

    // Reads one entry of a packed block-state array; entries never span two longs
    static int paletteIndex(long[] packed, int index, int paletteSize) {
        // A single-entry palette needs no data, so every block is entry 0.
        if (paletteSize <= 1) return 0;
        // At least 4 bits, otherwise enough for the largest index. A palette of 20 gives 5 bits
        // and 12 entries per long, so index 100 is long 8 at bit offset 20.
        int bits = Math.max(4, 32 - Integer.numberOfLeadingZeros(paletteSize - 1));
        int perLong = 64 / bits, array = index / perLong;
        // An index past the end of the array, such as with empty data, reads as palette entry 0.
        return array >= packed.length ? 0 : (int)((packed[array] >>> ((index % perLong) * bits)) & ((1L << bits) - 1));
    }
}

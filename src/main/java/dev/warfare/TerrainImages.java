/*
 * Shrinks arbitrary image bytes into a PNG no larger than MAX_BYTES, and checks that received
 * bytes start with a PNG header whose dimensions stay within MAX_SIDE. compact tries successively
 * smaller sizes until the encoding fits, while validate only inspects the header and never decodes
 * pixel data.
 */
package dev.warfare;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

final class TerrainImages {
    static final int MAX_SIDE = 1024;
    static final int MAX_BYTES = 768 * 1024;

    static byte[] compact(byte[] bytes) throws IOException {
        BufferedImage source = ImageIO.read(new ByteArrayInputStream(bytes));
        if (source == null) {
            throw new IOException("Invalid terrain image");
        }
        // Halve the longest side until the encoded PNG fits the budget
        for (int side = MAX_SIDE; side >= 128; side /= 2) {
            // Scale is capped at 1 so images are never enlarged; a 3000x1500 image at side 1024
            // gets a scale of about 0.341, giving 1024x512.
            double scale = Math.min(1, (double) side / Math.max(source.getWidth(), source.getHeight()));
            int width = Math.max(1, (int) (source.getWidth() * scale));
            int height = Math.max(1, (int) (source.getHeight() * scale));
            BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = scaled.createGraphics();
            try {
                graphics.drawImage(source, 0, 0, width, height, null);
            } finally {
                graphics.dispose();
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            ImageIO.write(scaled, "png", output);
            // Sides tried are 1024, 512, 256 and 128, and the first encoding within 786432 bytes
            // is returned.
            if (output.size() <= MAX_BYTES) return output.toByteArray();
        }
        throw new IOException("Terrain image exceeds transfer budget");
    }

    static void validate(byte[] bytes) {
        // 33 bytes is the smallest length that holds the 8-byte signature, the header chunk's
        // length and type fields, its 13 data bytes and its 4-byte checksum.
        if (bytes == null || bytes.length < 33 || bytes.length > MAX_BYTES) throw new IllegalArgumentException("Invalid terrain image length");
        var buffer = ByteBuffer.wrap(bytes);
        if (buffer.getLong() != 0x89504E470D0A1A0AL || buffer.getInt() != 13 || buffer.getInt() != 0x49484452) {
            throw new IllegalArgumentException("Invalid PNG header");
        }
        int width = buffer.getInt();
        int height = buffer.getInt();
        // ByteBuffer reads big-endian, as PNG stores these fields, so a width of 2^31 or more
        // reads as negative and is rejected by the lower bound.
        if (width < 1 || height < 1 || width > MAX_SIDE || height > MAX_SIDE) {
            throw new IllegalArgumentException("Terrain image dimensions exceed limit");
        }
    }

    private TerrainImages() {}
}

// Stand-in for Minecraft 1.20.1 (blaze3d): only the members this mod calls.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/** A decoded image: only its size is kept. */
public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;

    public NativeImage(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static NativeImage m_271751_(byte[] png) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        if (image == null) throw new IOException("Not an image");
        return new NativeImage(image.getWidth(), image.getHeight());
    }

    public int m_84982_() { return width; }
    public int m_85084_() { return height; }
    /**
     * Frees nothing here, unlike Minecraft's NativeImage, which frees its native pixel memory on
     * close.
     */
    @Override public void close() {}
}

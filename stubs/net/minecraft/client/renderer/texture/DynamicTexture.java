// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture implements AutoCloseable {
    private NativeImage pixels;

    public DynamicTexture(NativeImage image) { this.pixels = image; }

    @Override public void close() {
        if (pixels != null) pixels.close();
        pixels = null;
    }
}

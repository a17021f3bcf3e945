/*
 * Holds the map terrain texture sent by the server. receive decodes and registers it, request asks
 * for it every 5 seconds until it arrives, and draw stretches it over the map. The x, z, width and
 * height accessors give its world placement, or 0 when none has arrived. loadedTerrain is the
 * fallback that samples chunks the client has already loaded, and reset releases the texture.
 */
package dev.warfare.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.warfare.Network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/** Server-provided terrain texture and loaded-chunk preview for the deployment map. */
public final class RespawnTerrain {
    private static ResourceLocation texture;
    private static Network.MapTerrain terrain;
    private static int textureWidth;
    private static int textureHeight;
    private static long lastRequest;

    private RespawnTerrain() {}

    public static void receive(Network.MapTerrain next) {
        // A repeated revision is ignored, so the same terrain is not decoded and registered again.
        if (terrain != null && terrain.revision() == next.revision()) return;
        NativeImage image = null;
        try {
            image = NativeImage.m_271751_(next.png());
            // Either side above 1024 is rejected through the catch below, which closes the image
            // and leaves the current texture in place.
            if (image.m_84982_() > 1024 || image.m_85084_() > 1024)
                throw new IllegalArgumentException("Terrain texture too large");
            TextureManager textures = Minecraft.m_91087_().m_91097_();
            ResourceLocation next_texture =
                    textures.m_118490_(
                            "warfare_respawn_terrain",
                            new DynamicTexture(image));
            textureWidth = image.m_84982_();
            textureHeight = image.m_85084_();
            // The dynamic texture now owns the image.
            image = null;
            // The old texture is released only after the new one is registered, so a failed load
            // never leaves the map without one.
            if (texture != null) textures.m_118513_(texture);
            texture = next_texture;
            terrain = next;
        } catch (Exception e) {
            if (image != null) image.close();
            System.getLogger("Warfare").log(
                    System.Logger.Level.WARNING,
                    "Unable to load respawn terrain",
                    e);
        }
    }

    public static void request() {
        long now = System.currentTimeMillis();
        // Sends the terrain request at most once every 5000 ms, and only while no texture has been
        // loaded.
        if (!ready() && now - lastRequest >= 5_000) {
            lastRequest = now;
            Network.action(7);
        }
    }

    public static boolean ready() {
        return texture != null;
    }

    /** Draws a coarse preview from the chunks the client has loaded. */
    public static void loadedTerrain(GuiGraphics graphics, int x, int y,
            int areaWidth, int areaHeight, double centerX, double centerZ,
            double blocksPerPixel) {
        ClientLevel world = Minecraft.m_91087_().f_91073_;
        if (world == null) return;
        int sample = 8;
        // Samples one block per 8×8-pixel cell, at the cell's centre. For example, with an area
        // 650 wide, the first column is offset (0 + 4 − 325) × blocksPerPixel from centerX.
        for (int offsetY = 0; offsetY < areaHeight; offsetY += sample) {
            for (int offsetX = 0; offsetX < areaWidth; offsetX += sample) {
                int blockX = (int) Math.floor(centerX
                        + (offsetX + sample * 0.5 - areaWidth * 0.5)
                                * blocksPerPixel);
                int blockZ = (int) Math.floor(centerZ
                        + (offsetY + sample * 0.5 - areaHeight * 0.5)
                                * blocksPerPixel);
                // The false flag asks only for a chunk that is already present. A null result
                // skips the cell and leaves it blank.
                LevelChunk chunk = world.m_7726_().m_62227_(
                        Math.floorDiv(blockX, 16), Math.floorDiv(blockZ, 16),
                        false);
                if (chunk == null) continue;
                // blockX & 15 gives the position within the chunk, which is correct for negative
                // coordinates too, since floorDiv picks the chunk.
                int surface = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE,
                        blockX & 15, blockZ & 15);
                BlockPos position = new BlockPos(blockX, surface, blockZ);
                int color = chunk.m_8055_(position)
                        .m_284242_(world, position).f_283871_;
                // A colour of 0 is skipped. Other colours are made fully opaque, and the last cell
                // in a row or column is cut at the area edge.
                if (color != 0)
                    graphics.m_280509_(x + offsetX, y + offsetY,
                            x + Math.min(areaWidth, offsetX + sample),
                            y + Math.min(areaHeight, offsetY + sample),
                            0xFF000000 | color);
            }
        }
    }

    public static int x() {
        return terrain == null ? 0 : terrain.x();
    }

    public static int z() {
        return terrain == null ? 0 : terrain.z();
    }

    public static int width() {
        return terrain == null ? 0 : terrain.width();
    }

    public static int height() {
        return terrain == null ? 0 : terrain.height();
    }

    public static void draw(GuiGraphics graphics, int x, int y, int width,
            int height) {
        // No texture or a size of zero means nothing to draw.
        if (texture == null || width <= 0 || height <= 0) return;
        graphics.m_280262_();
        RenderSystem.setShaderColor(1, 1, 1, 1);
        RenderSystem.enableBlend();
        RenderSystem.disableDepthTest();
        try {
            graphics.m_280411_(texture, x, y, width, height,
                    0.0F, 0.0F, textureWidth, textureHeight, textureWidth,
                    textureHeight);
        } finally {
            // Restores depth testing and turns off blending even if the blit throws.
            RenderSystem.enableDepthTest();
            RenderSystem.disableBlend();
        }
    }

    public static void reset() {
        if (texture != null) Minecraft.m_91087_().m_91097_()
                .m_118513_(texture);
        // Clearing lastRequest lets the next request go out at once instead of waiting 5000 ms.
        texture = null; terrain = null; lastRequest = 0;
    }
}

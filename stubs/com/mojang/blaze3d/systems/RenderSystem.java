// Stand-in for Minecraft 1.20.1 (blaze3d): only the members this mod calls. Nothing is drawn.
package com.mojang.blaze3d.systems;

public class RenderSystem {
    public static void enableBlend() {}
    public static void disableBlend() {}
    public static void enableDepthTest() {}
    public static void disableDepthTest() {}
    public static void setShaderColor(float red, float green, float blue, float alpha) {}
}

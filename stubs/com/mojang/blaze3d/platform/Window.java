// Stand-in for Minecraft 1.20.1 (blaze3d): only the members this mod calls.
package com.mojang.blaze3d.platform;

/** A fixed 1920x1080 window at GUI scale 2; there is no native window (handle 0). */
public class Window {
    private final int width = 1920;
    private final int height = 1080;
    private final int scale = 2;

    public long m_85439_() { return 0L; }
    public int m_85443_() { return width; }
    public int m_85444_() { return height; }
    public int m_85445_() { return width / scale; }
    public int m_85446_() { return height / scale; }
}

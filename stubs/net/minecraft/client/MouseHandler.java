// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.client;

public class MouseHandler {
    public MouseHandler(Minecraft minecraft) {}

    public void m_91599_() {}
}

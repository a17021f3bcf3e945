// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.client;

public class MouseHandler {
    private final Minecraft f_91503_;

    public MouseHandler(Minecraft minecraft) { this.f_91503_ = minecraft; }

    public void m_91599_() {}
}

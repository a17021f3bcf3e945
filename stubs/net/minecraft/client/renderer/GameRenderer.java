// Stand-in for Minecraft 1.20.1: only the members this mod calls. Nothing is rendered.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

public class GameRenderer {
    private final Camera f_109054_ = new Camera();

    public GameRenderer(Minecraft minecraft) {}

    public Camera m_109153_() { return f_109054_; }
    public float m_172790_() { return 16 * 16 * 4.0F; }
    public void m_109106_(Entity entity) {}
}

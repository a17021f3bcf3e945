// Stand-in for Minecraft 1.20.1: only the members this mod calls. Nothing is rendered.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public class GameRenderer {
    private final Minecraft f_109059_;
    private final Camera f_109054_ = new Camera();
    private PostChain f_109050_;

    public GameRenderer(Minecraft minecraft) { this.f_109059_ = minecraft; }

    public Camera m_109153_() { return f_109054_; }
    public float m_172790_() { return 16 * 16 * 4.0F; }
    public PostChain m_109149_() { return f_109050_; }
    public void m_109086_() { f_109050_ = null; }
    void m_109128_(ResourceLocation location) { f_109050_ = new PostChain(location); }
    public void m_109106_(Entity entity) { f_109050_ = null; }
}

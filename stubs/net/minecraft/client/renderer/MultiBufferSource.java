// Stand-in for Minecraft 1.20.1: only the members this mod calls. Nothing is drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);

    class BufferSource implements MultiBufferSource {
        private final VertexConsumer sink = new VertexConsumer() {};

        @Override public VertexConsumer m_6299_(RenderType type) { return sink; }
        public void m_109911_() {}
        public void m_109912_(RenderType type) {}
    }
}

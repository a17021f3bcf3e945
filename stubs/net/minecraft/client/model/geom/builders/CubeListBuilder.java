// Stand-in for Minecraft 1.20.1: only the members this mod calls. Boxes are counted, not built.
package net.minecraft.client.model.geom.builders;

public class CubeListBuilder {
    private int boxes;

    public static CubeListBuilder m_171558_() { return new CubeListBuilder(); }

    /**
     * The texture offset is ignored here, unlike Minecraft.
     */
    public CubeListBuilder m_171514_(int u, int v) { return this; }

    public CubeListBuilder m_171481_(float x, float y, float z, float width, float height, float depth) {
        boxes++;
        return this;
    }
}

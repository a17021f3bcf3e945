// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.entity.Entity;
import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    private final Quaternionf cameraOrientation = new Quaternionf();

    /**
     * Unlike Minecraft, which asks the entity's renderer, this only frustum-tests the bounding
     * box.
     */
    public boolean m_114397_(Entity entity, Frustum frustum, double cameraX, double cameraY, double cameraZ) {
        return frustum.m_113029_(entity.m_20191_());
    }

    public Quaternionf m_253208_() { return cameraOrientation; }
}

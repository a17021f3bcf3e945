// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

public class EntityHitResult extends HitResult {
    /**
     * The entity is not kept, unlike Minecraft.
     */
    public EntityHitResult(Entity entity, Vec3 location) { super(location); }

    @Override public Type m_6662_() { return Type.ENTITY; }
}

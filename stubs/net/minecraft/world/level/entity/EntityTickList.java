// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.level.entity;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.world.entity.Entity;

public class EntityTickList {
    private final Set<Entity> entities = new LinkedHashSet<>();

    /**
     * Nothing is ever added here, so this is always false.
     */
    public boolean m_156914_(Entity entity) {return entities.contains(entity);}
}

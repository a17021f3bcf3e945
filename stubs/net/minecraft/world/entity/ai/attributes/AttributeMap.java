// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

public class AttributeMap {
    private final Map<Attribute, AttributeInstance> instances = new LinkedHashMap<>();

    public AttributeMap(AttributeSupplier supplier) {
        if (supplier != null) supplier.values().forEach((attribute, value) -> instances.put(attribute, new AttributeInstance(attribute, value)));
    }

    /** getInstance: an attribute the type did not declare is created with its default value. */
    public AttributeInstance m_22146_(Attribute attribute) {
        // Minecraft returns null here for undeclared attributes.
        return instances.computeIfAbsent(attribute, a -> new AttributeInstance(a, a.m_22082_()));
    }
    public double m_22181_(Attribute attribute) { return m_22146_(attribute).m_22135_(); }
}

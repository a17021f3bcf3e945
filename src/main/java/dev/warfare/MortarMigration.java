/*
 * Marks missing warfare entity-type mappings named mortar or mortar_shell as ignored, so worlds
 * that still hold them load without those types.
 */
package dev.warfare;

import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.MissingMappingsEvent;

final class MortarMigration {
    /** Ignores missing mappings for the removed mortar entity types. */
    static void missing(MissingMappingsEvent event) {
        for (var mapping : event.getMappings(ForgeRegistries.Keys.ENTITY_TYPES, "warfare")) {
            if (mapping.getKey().m_135815_().equals("mortar") || mapping.getKey().m_135815_().equals("mortar_shell"))
                mapping.ignore();
        }
    }
}

/*
 * Moves content saved under the old dronecraft namespace over to the mod's current ids. It does
 * this by answering missing-mapping events and by adding registry aliases when each registry is
 * filled. Items and sounds map by matching path; the entity type maps only for the path drone.
 */
package dev.warfare.drone;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.MissingMappingsEvent;
import net.minecraftforge.registries.RegisterEvent;

public final class LegacyContent {

    private LegacyContent() {}

    @SubscribeEvent
    public static void missing(MissingMappingsEvent event) {
        // The raw List cast turns the event's wildcard mapping list into one the loop can walk.
        // Old item paths with no current item are left unmapped here.
        for (MissingMappingsEvent.Mapping mapping : (List<MissingMappingsEvent.Mapping>) (List) event.getMappings(ForgeRegistries.Keys.ITEMS, "dronecraft")) {
            Item item = ForgeRegistries.ITEMS.getValue(DroneCraft.id(mapping.getKey().m_135815_()));
            if (item != null) {
                mapping.remap(item);
            }
        }
        for (MissingMappingsEvent.Mapping mapping : (List<MissingMappingsEvent.Mapping>) (List) event.getMappings(ForgeRegistries.Keys.ENTITY_TYPES, "dronecraft")) {
            if (mapping.getKey().m_135815_().equals("drone")) {
                mapping.remap(DroneCraft.DRONE);
            }
        }
        for (MissingMappingsEvent.Mapping mapping : (List<MissingMappingsEvent.Mapping>) (List) event.getMappings(ForgeRegistries.Keys.SOUND_EVENTS, "dronecraft")) {
            // Sound ids are looked up in DroneSounds.EVENTS, so that map must already be filled
            // when this runs.
            SoundEvent sound = DroneSounds.EVENTS.get(mapping.getKey().m_135815_());
            if (sound != null) {
                mapping.remap(sound);
            }
        }
    }

    /**
     * Acts only for the item, entity type and sound registries; any other key passes through
     * untouched.
     */
    public static void aliases(RegisterEvent event) {
        if (event.getRegistryKey().equals(ForgeRegistries.Keys.ITEMS)) {
            var registry = (ForgeRegistry<Item>) ForgeRegistries.ITEMS;
            // Adds one old id per drone variant, plus the two remote items, each keeping the same
            // path.
            for (DroneVariant variant : DroneCraft.DRONE_ITEMS.keySet()) {
                registry.addAlias(new ResourceLocation("dronecraft", variant.itemId()), DroneCraft.id(variant.itemId()));
            }
            for (String item : new String[] {"remote", "multi_remote"}) {
                registry.addAlias(new ResourceLocation("dronecraft", item), DroneCraft.id(item));
            }
        }

        if (event.getRegistryKey().equals(ForgeRegistries.Keys.ENTITY_TYPES)) {
            ((ForgeRegistry<EntityType<?>>) ForgeRegistries.ENTITY_TYPES)
                    .addAlias(new ResourceLocation("dronecraft", "drone"), DroneCraft.id("drone"));
        }

        if (event.getRegistryKey().equals(ForgeRegistries.Keys.SOUND_EVENTS)) {
            var registry = (ForgeRegistry<SoundEvent>) ForgeRegistries.SOUND_EVENTS;
            for (String id : DroneSounds.EVENTS.keySet()) {
                registry.addAlias(new ResourceLocation("dronecraft", id), DroneCraft.id(id));
            }
        }
    }
}

/*
 * Decides which vehicle ids and entities are supported, gives catalogued ids their display labels,
 * and restores a vehicle to full health, energy and ammunition. The label table is read once from
 * a bundled JSON resource when the class loads, so a missing or unreadable resource fails class
 * initialisation.
 */
package dev.warfare;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.google.gson.JsonParser;

import immersive_aircraft.entity.AircraftEntity;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;

final class VehicleCatalog {
    private static final Map<String, String> WINGS = names();

    private static Map<String, String> names() {
        // Each top-level key is an id and its string value is the label. A missing resource or a
        // read error becomes an IllegalStateException.
        try (var input = VehicleCatalog.class.getResourceAsStream("/warfare-wings-vehicles.json")) {
            if (input == null) throw new IllegalStateException("Missing Warfare Wings catalog");
            var values = new LinkedHashMap<String, String>();
            JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8))
                    .getAsJsonObject().entrySet()
                    .forEach(entry -> values.put(entry.getKey(), entry.getValue().getAsString()));
            return Map.copyOf(values);
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Null is rejected. Example: mcsp:t90a_green matches the pattern, while an id with uppercase
     * letters passes only if it is catalogued.
     */
    static boolean supportedId(String id) {
        // Any mcsp vehicle id, or one listed in the Warfare Wings catalog.
        return id != null && (id.matches("mcsp:[a-z0-9_./-]+") || WINGS.containsKey(id));
    }

    static boolean supportedEntity(Entity entity) {
        return entity instanceof VehicleEntity || entity instanceof AircraftEntity;
    }

    /**
     * Entities other than VehicleEntity are left untouched.
     */
    static void provision(Entity entity) {
        if (entity instanceof VehicleEntity vehicle) {
            vehicle.setHealth(vehicle.getMaxHealth());
            if (vehicle.hasEnergyStorage()) {
                vehicle.getEnergyStorage().receiveEnergy(Integer.MAX_VALUE, false);
            }
            VehicleAmmo.provision(vehicle);
        }
    }

    /**
     * Ids not in the catalog, mcsp ids included, are shown as the raw id.
     */
    static String label(String id) { return WINGS.getOrDefault(id, id); }

    static Map<String, String> wingNames() { return WINGS; }

    private VehicleCatalog() {}
}

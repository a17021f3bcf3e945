package dev.warfare;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.ArrayList;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Checks every MCSP vehicle with temporary entities that are never added to the level: a stand-in
 * driver takes seat zero, bots fill every other seat and no more, and ejecting bots frees their
 * seats while the driver stays. Returns the number of vehicles checked or throws on the first
 * failure.
 */
final class VehicleCrewDiagnostics {
    static int validate(ServerLevel level) {
        int checked = 0;
        for (var id : ForgeRegistries.ENTITY_TYPES.getKeys()) {
            if (!id.m_135827_().equals("mcsp")) continue;
            // The result may be null. The instanceof test skips it and the finally guards the
            // discard.
            Entity entity = ForgeRegistries.ENTITY_TYPES.getValue(id).m_20615_(level);
            var temporary = new ArrayList<Entity>();
            try {
                // Vehicles without any seat carry no crew and are not counted.
                if (!(entity instanceof VehicleEntity vehicle) || vehicle.getMaxPassengers() < 1) continue;
                var driver = new ArmorStand(level, 0, level.m_151558_() - 12, 0);
                temporary.add(driver);
                // The driver must land at index 0, the seat the bots never take.
                if (!driver.m_7998_(vehicle, true) || vehicle.getNthEntity(0) != driver) {
                    throw new IllegalStateException(id + ": driver seat refused");
                }
                // Seat 0 is the driver's, so 4 passengers means bots on seats 1 to 3.
                int seats = vehicle.getMaxPassengers() - 1;
                for (int seat = 1; seat <= seats; seat++) {
                    var bot = SoldierEntity.TYPE.get().m_20615_(level);
                    temporary.add(bot);
                    if (!BotVehicleCrew.occupySeat(bot, vehicle, seat) || vehicle.getSeatIndex(bot) != seat) {
                        throw new IllegalStateException(id + ": bot could not take seat " + seat);
                    }
                }
                // Every passenger seat is now taken, so no further bot may board.
                if (BotVehicleCrew.freeSeat(vehicle) >= 0) {
                    throw new IllegalStateException(id + ": free seat left beyond native capacity");
                }
                // The count excludes the driver, so it must equal the bot seats exactly.
                if (BotVehicleCrew.ejectPassengers(vehicle) != seats) {
                    throw new IllegalStateException(id + ": not every bot was ejected");
                }
                if (vehicle.getNthEntity(0) != driver || vehicle.m_20197_().size() != 1) {
                    throw new IllegalStateException(id + ": driver not preserved");
                }
                checked++;
            } finally {
                // Riders dismount first, then every temporary entity is discarded even when a
                // check throws.
                for (var rider : temporary) {
                    rider.m_8127_();
                    rider.m_146870_();
                }
                if (entity != null) {
                    entity.m_146870_();
                    entity.invalidateCaps();
                }
            }
        }
        return checked;
    }

    private VehicleCrewDiagnostics() {}
}

// Stand-in for Immersive Aircraft: only the members this mod calls.
package immersive_aircraft.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class AircraftEntity extends VehicleEntity {
    public AircraftEntity(EntityType<?> type, Level level) {
        super(type, level);
    }
}

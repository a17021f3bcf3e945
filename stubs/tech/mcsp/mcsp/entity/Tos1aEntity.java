// Stand-in for MCSP: only the members this mod calls.
package tech.mcsp.mcsp.entity;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** The TOS-1A launcher: one rocket per barrel slot. */
public class Tos1aEntity extends VehicleEntity {
    public Tos1aEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public int getMaxBarrel() {
        return m_6643_();
    }

    public void syncAmmoFromItems() {
    }
}

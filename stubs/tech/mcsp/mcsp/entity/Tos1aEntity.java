// Stand-in for MCSP: only the members this mod calls.
package tech.mcsp.mcsp.entity;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import tech.mcsp.mcsp.Mcsp;

/** The TOS-1A launcher: one rocket per barrel slot; a driver, the gunner at the launcher, a commander. */
public class Tos1aEntity extends VehicleEntity {
    public Tos1aEntity(EntityType<?> type, Level level) {
        super(type, level);
        maxHealth = 300.0F;
        items = new ItemStack[24];
        gun("TOS", 24, Mcsp.MLRS_SHELLS.get());
        seat();
        seat("TOS");
        seat();
    }

    public int getMaxBarrel() {
        return m_6643_();
    }

    public void syncAmmoFromItems() {
    }
}

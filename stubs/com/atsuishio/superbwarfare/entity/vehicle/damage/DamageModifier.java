// Stand-in for SuperbWarfare: only the members this mod calls.
package com.atsuishio.superbwarfare.entity.vehicle.damage;

import net.minecraft.world.damagesource.DamageSource;

/** Scales damage a vehicle takes by source; the stand-in leaves it unchanged. */
public class DamageModifier {
    public float compute(DamageSource source, float damage) {
        return damage;
    }
}

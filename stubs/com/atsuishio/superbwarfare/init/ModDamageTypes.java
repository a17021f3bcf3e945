// Stand-in for SuperbWarfare: only the members this mod calls.
package com.atsuishio.superbwarfare.init;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;

public final class ModDamageTypes {
    public static final ResourceKey<DamageType> VEHICLE_STRIKE =
        ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("superbwarfare", "vehicle_strike"));

    private ModDamageTypes() {}

    public static DamageSource causeVehicleStrikeDamage(RegistryAccess access, Entity direct, Entity attacker) {
        Registry<DamageType> types = access.m_175515_(Registries.f_268580_);
        // The mod's damage types come with its data pack; the stand-in adds this one on first use.
        if (!types.m_7804_(VEHICLE_STRIKE.m_135782_()))
            Registry.m_122965_(types, VEHICLE_STRIKE.m_135782_(), new DamageType("vehicle_strike"));
        return new DamageSource(types.m_246971_(VEHICLE_STRIKE), direct, attacker);
    }
}

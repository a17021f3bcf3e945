// Stand-in for TacZ: the mod's entry; registers its gun, ammo and attachment items and its bullet damage type.
package com.tacz.guns;

import com.tacz.guns.item.AmmoItem;
import com.tacz.guns.item.AttachmentItem;
import com.tacz.guns.item.ModernKineticGunItem;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.item.Item;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

@Mod("tacz")
public final class GunMod {
    public GunMod() {
        DeferredRegister<Item> items = DeferredRegister.create(ForgeRegistries.ITEMS, "tacz");
        items.register("gun", () -> ModernKineticGunItem.INSTANCE);
        items.register("ammo", () -> AmmoItem.INSTANCE);
        items.register("attachment", () -> AttachmentItem.INSTANCE);
        items.register(FMLJavaModLoadingContext.get().getModEventBus());
        // Damage types come with the mod's data pack; the stand-in puts its bullet type in directly.
        Registry<DamageType> types = RegistryAccess.global(Registries.f_268580_);
        ResourceLocation bullet = new ResourceLocation("tacz", "bullet");
        if (!types.m_7804_(bullet)) Registry.m_122965_(types, bullet, new DamageType("bullet"));
    }
}

// Stand-in for SuperbWarfare: the mod's entry; registers the items this mod hands out.
package com.atsuishio.superbwarfare;

import com.atsuishio.superbwarfare.item.common.ammo.MortarShell;

import net.minecraft.world.item.Item;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

@Mod("superbwarfare")
public final class SuperbWarfare {
    /** The equipment ids this mod's EquipmentCatalog and Gear name in the superbwarfare namespace. */
    private static final String[] ITEMS = {"hand_grenade", "rgo_grenade", "m18_smoke_grenade", "claymore_mine",
        "blu_43_mine", "barbed_wire", "c4_bomb", "lunge_mine", "sandbag", "armor_plate", "knife", "hammer",
        "steel_hammer", "diamond_hammer", "cemented_carbide_hammer", "netherite_hammer", "golden_hammer"};

    public SuperbWarfare() {
        DeferredRegister<Item> items = DeferredRegister.create(ForgeRegistries.ITEMS, "superbwarfare");
        for (String id : ITEMS) items.register(id, () -> new Item(new Item.Properties()));
        items.register("mortar_shell", () -> new MortarShell(new Item.Properties()));
        items.register(FMLJavaModLoadingContext.get().getModEventBus());
    }
}

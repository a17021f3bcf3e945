// Stand-in for First Aid: the mod's entry; registers the items and effect this mod hands out.
package ichttt.mods.firstaid;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.item.Item;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

@Mod("firstaid")
public final class FirstAid {
    public FirstAid() {
        DeferredRegister<Item> items = DeferredRegister.create(ForgeRegistries.ITEMS, "firstaid");
        for (String id : new String[] {"bandage", "plaster", "morphine"}) items.register(id, () -> new Item(new Item.Properties()));
        DeferredRegister<MobEffect> effects = DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "firstaid");
        effects.register("morphine", () -> new MobEffect(MobEffectCategory.BENEFICIAL, 0));
        items.register(FMLJavaModLoadingContext.get().getModEventBus());
        effects.register(FMLJavaModLoadingContext.get().getModEventBus());
    }
}

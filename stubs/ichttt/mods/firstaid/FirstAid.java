// Stand-in for First Aid: the mod's entry; registers the items and effect this mod hands out, and its damage model.
package ichttt.mods.firstaid;

import ichttt.mods.firstaid.api.CapabilityExtendedHealthSystem;
import ichttt.mods.firstaid.api.damagesystem.AbstractPlayerDamageModel;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.item.Item;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

@Mod("firstaid")
public final class FirstAid {
    public FirstAid() {
        DeferredRegister<Item> items = DeferredRegister.create(ForgeRegistries.ITEMS, "firstaid");
        // Plain items and an effect with no behaviour: using them heals nothing, unlike First
        // Aid's own bandage, plaster and morphine.
        for (String id : new String[] {"bandage", "plaster", "morphine"}) items.register(id, () -> new Item(new Item.Properties()));
        DeferredRegister<MobEffect> effects = DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "firstaid");
        effects.register("morphine", () -> new MobEffect(MobEffectCategory.BENEFICIAL, 0));
        items.register(FMLJavaModLoadingContext.get().getModEventBus());
        effects.register(FMLJavaModLoadingContext.get().getModEventBus());
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, FirstAid::hurt);
    }

    /** The health a player's hurt takes off comes off its body parts: the head first for a projectile at head height. */
    private static void hurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        AbstractPlayerDamageModel model = player.getCapability(CapabilityExtendedHealthSystem.INSTANCE).orElse(null);
        if (model == null) return;
        Entity direct = event.getSource().m_7640_();
        // One fixed part order is used here; First Aid itself spreads damage over body parts by
        // damage type with its own distributions.
        model.damage(Math.min(player.m_21223_(), Math.max(0.0F, event.getAmount() - player.m_6103_())),
            direct instanceof Projectile && direct.m_20186_() >= player.m_20191_().f_82292_ - 0.5);
    }
}

// Stand-in for MCSP: the mod's entry; registers the vehicle types and ammunition this mod names.
package tech.mcsp.mcsp;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import tech.mcsp.mcsp.entity.Tos1aEntity;

@Mod("mcsp")
public final class Mcsp {
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "mcsp");
    private static final DeferredRegister<EntityType<?>> TYPES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "mcsp");
    public static final RegistryObject<Item> AP_125 = ammo("125mm_ap");
    public static final RegistryObject<Item> HE_125 = ammo("125mm_he");
    public static final RegistryObject<Item> BULLET_762 = ammo("bullet762");
    public static final RegistryObject<Item> MLRS_SHELLS = ammo("mlrs_shells");

    public Mcsp() {
        TYPES.register("t90a_green", () -> EntityType.Builder.<VehicleEntity>m_20704_(T90a::new, MobCategory.MISC)
            .m_20699_(3.6F, 2.2F).m_20712_("mcsp:t90a_green"));
        TYPES.register("tos1a", () -> EntityType.Builder.<Tos1aEntity>m_20704_(Tos1aEntity::new, MobCategory.MISC)
            .m_20699_(3.4F, 2.6F).m_20712_("mcsp:tos1a"));
        ITEMS.register(FMLJavaModLoadingContext.get().getModEventBus());
        TYPES.register(FMLJavaModLoadingContext.get().getModEventBus());
    }

    private static RegistryObject<Item> ammo(String id) {
        return ITEMS.register(id, () -> new Item(new Item.Properties()));
    }

    /** The T-90A tank: the driver fires the cannon and its coaxial gun, the commander a machine gun, one passenger. */
    private static final class T90a extends VehicleEntity {
        T90a(EntityType<?> type, Level level) {
            super(type, level);
            maxHealth = 500.0F;
            items = new ItemStack[27];
            gun("Cannon", 1, AP_125.get(), HE_125.get());
            gun("Coax", 250, BULLET_762.get());
            gun("Commander MG", 100, BULLET_762.get());
            seat("Cannon", "Coax");
            seat("Commander MG");
            seat();
        }
    }
}

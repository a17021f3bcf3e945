/*
 * Declares two armor items, a helmet and a vest, in the "warfare" item registry and lists them in
 * a creative tab. register must be called with the mod event bus so that the deferred
 * registrations are attached and the tab listener runs when tab contents are built; HELMET and
 * VEST resolve only after that registration. Both pieces use iron armor stats and hand their
 * client rendering to UaArmorRenderer.
 */
package dev.warfare;

import dev.warfare.client.UaArmorRenderer;

import java.util.function.Consumer;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class UaArmor {
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "warfare");

    public static final RegistryObject<Item> HELMET = ITEMS.register("ua_helmet", () -> new Piece(ArmorItem.Type.HELMET));
    public static final RegistryObject<Item> VEST = ITEMS.register("ua_vest", () -> new Piece(ArmorItem.Type.CHESTPLATE));

    public static void register(IEventBus bus) {
        ITEMS.register(bus);
        bus.addListener((BuildCreativeModeTabContentsEvent event) -> {
            // Items are added only when the tab being built is f_256797_, and every other tab is
            // left unchanged.
            if (event.getTabKey().equals(CreativeModeTabs.f_256797_)) {
                event.accept(HELMET);
                event.accept(VEST);
            }
        });
    }

    private static final class Piece extends ArmorItem {
        Piece(ArmorItem.Type type) {
            super(ArmorMaterials.IRON, type, new Item.Properties());
        }

        @Override
        public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String suffix) {
            // The same texture path is returned for every stack, entity, slot and suffix.
            return "minecraft:textures/atlas/blocks.png";
        }

        @Override
        public void initializeClient(Consumer<IClientItemExtensions> consumer) {
            consumer.accept(new UaArmorRenderer());
        }
    }

    private UaArmor() {}
}

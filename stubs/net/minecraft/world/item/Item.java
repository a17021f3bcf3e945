// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public class Item implements ItemLike {
    /** Items placing each block (filled by BlockItem). */
    public static final Map<Block, Item> f_41373_ = new HashMap<>();

    private final int maxStackSize;
    private final int maxDamage;
    /** Registry id of a vanilla item ("minecraft:tnt"); null for a mod item. */
    String id;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
    }

    public static Item m_41439_(Block block) {return f_41373_.getOrDefault(block, Items.f_41852_);}

    public Item m_5456_() {return this;}

    public int m_41459_() {return maxStackSize;}
    public int m_41462_() {return maxDamage;}
    public boolean m_41465_() {return maxDamage > 0;}

    public ItemStack m_7968_() {return new ItemStack(this);}

    /**
     * A mod item gets item.unknown here; the game builds the key from the registry id for every
     * item.
     */
    public String m_5524_() {return "item." + (id == null ? "unknown" : id.replace(':', '.'));}
    public String m_5671_(ItemStack stack) {return m_5524_();}
    public Component m_7626_(ItemStack stack) {return Component.m_237115_(m_5671_(stack));}

    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // This stub passes for every item; the game's version starts eating when the item is
        // edible.
        return InteractionResultHolder.m_19098_(player.m_21120_(hand));
    }
    public InteractionResult m_6225_(UseOnContext context) {return InteractionResult.PASS;}
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {}

    /** Forge IForgeItem: texture of worn armour (null = vanilla). */
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {return null;}
    /** Forge IForgeItem: client-side renderers (not used on the server). */
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {}

    /**
     * The game prints the registry id's path for every item; here a mod item shows its class name.
     */
    @Override public String toString() {return id == null ? getClass().getSimpleName() : id.substring(id.indexOf(':') + 1);}

    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;

        public Properties m_41487_(int size) {
            if (maxDamage > 0) throw new RuntimeException("Unable to have damage AND stack.");
            maxStackSize = size;
            return this;
        }

        public Properties m_41503_(int damage) {
            maxDamage = damage;
            maxStackSize = 1;
            return this;
        }
        public Properties m_41499_(int damage) {return maxDamage == 0 ? m_41503_(damage) : this;}
    }
}

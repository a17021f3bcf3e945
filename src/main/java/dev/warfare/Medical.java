/*
 * Hands out First Aid supply stacks for a role and saves, resets and restores a player's First Aid
 * state. backup writes the damage model, the current health and any morphine effect into the
 * player's persistent data under three keys. reset fully heals every body part and clears
 * absorption and morphine. restore reads those keys back and then removes them, so it acts only
 * after a backup and only once per backup. model throws when the First Aid capability is absent,
 * so every state method needs that capability on the player.
 */
package dev.warfare;

import ichttt.mods.firstaid.api.CapabilityExtendedHealthSystem;
import ichttt.mods.firstaid.api.damagesystem.AbstractDamageablePart;
import ichttt.mods.firstaid.api.damagesystem.AbstractPlayerDamageModel;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/** First Aid supplies plus backup, reset and restore of a player's First Aid state. */
public final class Medical {
    /**
     * backup writes these three keys. restore reads them and removes them, and the BACKUP key
     * alone decides whether restore does anything.
     */
    private static final String BACKUP = "WarfareFirstAid";
    private static final String HEALTH = "WarfareOriginalHealth";
    private static final String MORPHINE = "WarfareOriginalMorphine";

    private static AbstractPlayerDamageModel model(ServerPlayer player) {
        return player.getCapability(CapabilityExtendedHealthSystem.INSTANCE)
                .orElseThrow(() -> new IllegalStateException("First Aid health capability is missing."));
    }

    /**
     * role indexes the three LoadoutCatalog arrays, so it must be within their bounds; for
     * example, role 2 takes its counts from BANDAGES[2], PLASTERS[2] and MORPHINE[2].
     */
    public static List<ItemStack> supplies(int role) {
        return List.of(
                item("bandage", LoadoutCatalog.BANDAGES[role]),
                item("plaster", LoadoutCatalog.PLASTERS[role]),
                item("morphine", LoadoutCatalog.MORPHINE[role]));
    }

    private static ItemStack item(String key, int count) {
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation("firstaid", key));
        // A null lookup and the Items.f_41852_ result are both treated as missing, so an absent
        // firstaid item stops the loadout with an exception.
        if (item == null || item == Items.f_41852_) {
            throw new IllegalStateException("Missing First Aid item: " + key);
        }
        return new ItemStack(item, count);
    }

    /**
     * Only the three ids that supplies hands out, in the firstaid namespace, count as supplies; a
     * stack whose item has no registry key returns false.
     */
    public static boolean isSupply(ItemStack stack) {
        ResourceLocation registry = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return registry != null && registry.m_135827_().equals("firstaid")
                && Set.of("bandage", "plaster", "morphine").contains(registry.m_135815_());
    }

    /** Stores the player's First Aid body state, health and morphine effect. */
    public static void backup(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        data.m_128365_(BACKUP, model(player).serializeNBT().m_6426_());
        data.m_128350_(HEALTH, player.m_21223_());
        MobEffect morphine = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("firstaid", "morphine"));
        // When the player has no morphine, the key is removed, so a morphine entry left by an
        // earlier backup is not brought back by restore.
        if (morphine != null && player.m_21023_(morphine)) data.m_128365_(MORPHINE, player.m_21124_(morphine).m_19555_(new CompoundTag()));
        else data.m_128473_(MORPHINE);
    }

    public static void reset(ServerPlayer player) {
        AbstractPlayerDamageModel health = model(player);
        // Dropping the active healer stops a heal that was in progress from continuing after the
        // reset; each part then gets its full max health and zero absorption.
        for (AbstractDamageablePart part : health) {
            part.activeHealer = null; part.heal(part.getMaxHealth(), player, true); part.setAbsorption(0F);
        }
        health.setAbsorption(0F);
        clearMorphine(player);
        // Resync is scheduled after all parts change, so the client sees the reset state in one
        // update.
        health.scheduleResync();
    }

    public static void restore(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        // Without a stored BACKUP entry, restore leaves health, morphine and the body parts
        // untouched.
        if (!data.m_128441_(BACKUP)) return;
        AbstractPlayerDamageModel health = model(player);
        // Healers and absorption are cleared before deserializing, so any of that state the backup
        // does not carry is not left over from before.
        for (AbstractDamageablePart part : health) { part.activeHealer = null; part.setAbsorption(0F); }
        health.deserializeNBT(data.m_128469_(BACKUP));
        // Current morphine is removed first, so the player ends up with only the saved effect, or
        // none if nothing was stored.
        clearMorphine(player);
        if (data.m_128441_(MORPHINE)) {
            MobEffectInstance effect = MobEffectInstance.m_19560_(data.m_128469_(MORPHINE));
            if (effect != null) player.m_7292_(effect);
        }
        for (AbstractDamageablePart part : health) part.heal(0F, player, true);
        // Saved health is capped at the current maximum; for example, a saved value of 20 with a
        // maximum of 16 sets 16.
        player.m_21153_(Math.min(player.m_21233_(), data.m_128457_(HEALTH)));
        // Removing all three keys makes a second restore call return early at the BACKUP check.
        health.scheduleResync(); data.m_128473_(BACKUP); data.m_128473_(HEALTH); data.m_128473_(MORPHINE);
    }

    private static void clearMorphine(ServerPlayer player) {
        MobEffect morphine = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("firstaid", "morphine"));
        if (morphine != null) player.m_21195_(morphine);
    }

    private Medical() {}
}

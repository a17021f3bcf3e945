/*
 * Builds the item stacks that make up an issued kit: armour and patches from the brimm registry,
 * TacZ guns with their attachments and ammunition, and Superb Warfare equipment resolved through
 * the Forge item registry. The organized methods gather everything into one list: the two guns,
 * melee, two utilities and medical supplies padded to nine slots, then class gear and ammunition
 * stacks, each with a role string. A missing registry entry or an attachment the gun does not
 * carry throws IllegalStateException instead of returning a partial kit. validateCatalog builds a
 * kit for each supported weapon and attachment pair so that these failures show up ahead of play.
 */
package dev.warfare;

import blackoutInteractive.brimmArmors.common.items.ArmorPatch;
import blackoutInteractive.brimmArmors.common.items.BrimmArmor;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.api.item.builder.AmmoItemBuilder;
import com.tacz.guns.api.item.builder.AttachmentItemBuilder;
import com.tacz.guns.api.item.builder.GunItemBuilder;
import com.tacz.guns.api.item.gun.FireMode;
import com.tacz.guns.resource.pojo.data.gun.GunData;

import dev.warfare.drone.DroneItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

public final class Gear {
    /**
     * Takes the id from HELMETS or VESTS and puts "brimm:" in front of ids with no colon, so "x"
     * becomes "brimm:x". The stack is returned only when the registered item is an ArmorItem whose
     * m_40402_ value is HEAD for a helmet or CHEST for a vest; anything else throws.
     */
    public static ItemStack armor(int index, boolean helmet) {
        String id = helmet ? LoadoutCatalog.HELMETS[index] : LoadoutCatalog.VESTS[index];
        if (!id.contains(":")) id = "brimm:" + id;
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
        if (item instanceof ArmorItem armor && armor.m_40402_() == (helmet ? EquipmentSlot.HEAD : EquipmentSlot.CHEST)) return new ItemStack(item);
        throw new IllegalStateException("Missing issued armour: " + id);
    }
    public static ItemStack utility(int index) { return nativeItem(EquipmentCatalog.UTILITIES[index]); }

    /**
     * Changes the given stack and returns it. CanPlaceOn gets one entry for every block key in the
     * registry, so the list grows with the number of installed blocks.
     */
    public static ItemStack allowPlacement(ItemStack item) {
        ListTag blocks = new ListTag();
        for (ResourceLocation block : ForgeRegistries.BLOCKS.getKeys()) blocks.add(StringTag.m_129297_(block.toString()));
        item.m_41784_().m_128365_("CanPlaceOn", blocks);
        return item;
    }
    /**
     * Builds a one-off Entry that nativeItem turns into superbwarfare:mortar_shell, with
     * ClassRules.MORTAR_SHELLS as the stack size.
     */
    public static ItemStack mortarShells() {
        return nativeItem(new EquipmentCatalog.Entry("mortar_shell", "Mortar shells", ClassRules.MORTAR_SHELLS));
    }
    public static ItemStack melee(int index) {
        ItemStack item = nativeItem(EquipmentCatalog.MELEE[index]);
        // Only melee indexes 2 through 7 inclusive get a CanDestroy list of every registered
        // block. Other indexes come back as nativeItem made them.
        if (index >= 2 && index <= 7) {
            ListTag blocks = new ListTag();
            for (ResourceLocation block : ForgeRegistries.BLOCKS.getKeys()) blocks.add(StringTag.m_129297_(block.toString()));
            item.m_41784_().m_128365_("CanDestroy", blocks);
        }
        return item;
    }

    /**
     * An empty id returns ItemStack.f_41583_ without a registry lookup. Ids with no colon go in
     * the superbwarfare namespace. A null lookup or Items.f_41852_ throws. Block items may be
     * placed only on the three mineable tags and four blocks named here.
     */
    private static ItemStack nativeItem(EquipmentCatalog.Entry entry) {
        if (entry.id().isEmpty()) return ItemStack.f_41583_;
        ResourceLocation id = entry.id().contains(":") ? new ResourceLocation(entry.id()) : new ResourceLocation("superbwarfare", entry.id());
        Item item = ForgeRegistries.ITEMS.getValue(id);
        if (item == null || item == Items.f_41852_) throw new IllegalStateException("Missing Superb Warfare equipment: " + id);
        ItemStack stack = new ItemStack(item, entry.count());
        if (item instanceof BlockItem) {
            ListTag targets = new ListTag();
            for (String target : List.of("#minecraft:mineable/pickaxe", "#minecraft:mineable/shovel", "#minecraft:mineable/axe", "minecraft:grass_block", "minecraft:stone", "minecraft:dirt", "minecraft:sand")) targets.add(StringTag.m_129297_(target));
            stack.m_41784_().m_128365_("CanPlaceOn", targets);
        }
        return stack;
    }

    /**
     * Index 0 means no patch. Unlike armor(), an unregistered patch id gives ItemStack.f_41583_
     * and does not throw.
     */
    public static ItemStack patch(int index) {
        if (index == 0) return ItemStack.f_41583_;
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation("brimm", EquipmentCatalog.PATCH_IDS[index]));
        return item == null ? ItemStack.f_41583_ : new ItemStack(item);
    }
    /**
     * Checks only the vest slot. The result is true only for a BrimmArmor with a non-null,
     * non-empty patchesPositions list. armor() throws if the vest is not registered.
     */
    public static boolean supportsPatch(int armorIndex) {
        ItemStack armor = armor(armorIndex, false);
        return armor.m_41720_() instanceof BrimmArmor brimm && brimm.patchesPositions(armor) != null && !brimm.patchesPositions(armor).isEmpty();
    }
    public static ItemStack patchedArmor(Database.Loadout loadout) { return patchedArmor(loadout, loadout.armor()); }
    /**
     * The caller can pass an armour index other than the loadout's own, as equipArmor does with
     * the team-issued vest. The patch is set only when the vest is a BrimmArmor with patch
     * positions and the patch stack's item is an ArmorPatch; otherwise the vest is returned
     * unpatched.
     */
    public static ItemStack patchedArmor(Database.Loadout loadout, int armor) {
        ItemStack armorStack = armor(armor, false);
        ItemStack patchStack = patch(loadout.patch());
        if (armorStack.m_41720_() instanceof BrimmArmor brimm && patchStack.m_41720_() instanceof ArmorPatch patch && brimm.patchesPositions(armorStack) != null && !brimm.patchesPositions(armorStack).isEmpty()) brimm.setPatch(armorStack, patch);
        return armorStack;
    }
    /**
     * DroneItem instances always count. In the warfare namespace only the five listed paths count.
     * In superbwarfare, mortar_shell and any path equal to a UTILITIES id count. Every other
     * namespace gives false.
     */
    public static boolean isEquipment(ItemStack stack) {
        if (stack.m_41720_() instanceof DroneItem) return true;
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (id != null && id.m_135827_().equals("warfare")) return Set.of("ammo_pile", "drone", "thermal_drone", "attack_drone", "remote").contains(id.m_135815_());
        if (id == null || !id.m_135827_().equals("superbwarfare")) return false;
        if (id.m_135815_().equals("mortar_shell")) return true;
        for (EquipmentCatalog.Entry utility : EquipmentCatalog.UTILITIES) if (utility.id().equals(id.m_135815_())) return true;
        return false;
    }

    /**
     * A server player's team comes from Warfare.INSTANCE, or is 0 when there is no instance. Any
     * other entity throws, because it cannot supply a team.
     */
    public static void equipArmor(LivingEntity player, Database.Loadout loadout) {
        if (player instanceof ServerPlayer sp) equipArmor(player, loadout, Warfare.INSTANCE == null ? 0 : Warfare.INSTANCE.team(sp));
        else throw new IllegalArgumentException("NPC armour requires an explicit team");
    }
    /**
     * With no Warfare instance, the vest index comes from MapClassGear.DEFAULT and the helmet uses
     * the same index. Otherwise both come from the per-team issue for the class. Legs and feet are
     * set to ItemStack.f_41583_.
     */
    public static void equipArmor(LivingEntity player, Database.Loadout loadout, int team) {
        int armor = Warfare.INSTANCE == null ? MapClassGear.DEFAULT.armor(loadout.classId()) : Warfare.INSTANCE.issuedArmor(team, loadout.classId());
        int helmet = Warfare.INSTANCE == null ? armor : Warfare.INSTANCE.issuedHelmet(team, loadout.classId());
        player.m_8061_(EquipmentSlot.HEAD, armor(helmet, true));
        player.m_8061_(EquipmentSlot.CHEST, patchedArmor(loadout, armor));
        player.m_8061_(EquipmentSlot.LEGS, ItemStack.f_41583_);
        player.m_8061_(EquipmentSlot.FEET, ItemStack.f_41583_);
    }
    /**
     * Uses a fixed Loadout(0, 2, 0) with primary false, so attachments come from that loadout's
     * secondary slots.
     */
    public static ItemStack gun(int weapon) { return gun(weapon, new Database.Loadout(0, 2, 0), false); }
    /**
     * Returns ItemStack.f_41583_ when TacZ has no gun index for the id, and organized treats that
     * as a missing gun.
     */
    public static ItemStack gun(int weapon, Database.Loadout loadout, boolean primary) {
        LoadoutCatalog.Weapon definition = LoadoutCatalog.WEAPONS[weapon];
        var index = TimelessAPI.getCommonGunIndex(new ResourceLocation(definition.id()));
        if (index.isEmpty()) return ItemStack.f_41583_;
        GunData data = index.get().getGunData();
        int ammo = data.getAmmoAmount();
        // Attachment category 4 is the magazine. A non-zero choice there starts the gun with the
        // first extended-magazine capacity, if the gun defines one, instead of the base capacity.
        if (loadout.attachment(primary, 4) > 0) { int[] large = data.getExtendedMagAmmoAmount(); if (large != null && large.length > 0) ammo = large[0]; }
        var modes = data.getFireModeSet();
        // AUTO is chosen when the gun offers it; otherwise the first listed mode is used.
        var selectedFireMode = modes.contains(FireMode.AUTO) ? FireMode.AUTO : modes.get(0);
        GunItemBuilder builder = GunItemBuilder.create().setId(new ResourceLocation(definition.id())).setAmmoCount(ammo).setAmmoInBarrel(weapon != 50).setFireMode(selectedFireMode);
        // Entry i of attachments lists the choices for types[i], so both arrays must keep the same
        // order here, in organized and in validateCatalog. put skips empty strings, so an empty
        // choice adds nothing.
        String[][] attachments = {LoadoutCatalog.OPTICS, LoadoutCatalog.MUZZLES, LoadoutCatalog.GRIPS, LoadoutCatalog.LASERS, LoadoutCatalog.MAGAZINES};
        AttachmentType[] types = {AttachmentType.SCOPE, AttachmentType.MUZZLE, AttachmentType.GRIP, AttachmentType.LASER, AttachmentType.EXTENDED_MAG};
        for (int i = 0; i < types.length; i++) put(builder, types[i], attachments[i][loadout.attachment(primary, i)]);
        return builder.build();
    }
    private static void put(GunItemBuilder builder, AttachmentType type, String attachment) {
        if (!attachment.isEmpty()) builder.putAttachment(type, new ResourceLocation(attachment));
    }

    /**
     * An empty id gives ItemStack.f_41583_ instead of building a stack.
     */
    public static ItemStack attachment(String id) { return id.isEmpty() ? ItemStack.f_41583_ : AttachmentItemBuilder.create().setId(new ResourceLocation(id)).build(); }
    public static ItemStack ammo(int weapon, int count) { return AmmoItemBuilder.create().setId(new ResourceLocation(LoadoutCatalog.WEAPONS[weapon].ammo())).setCount(count).build(); }
    /**
     * Uses launcher 50 and returns only the items.
     */
    public static List<ItemStack> deployment(Database.Loadout loadout) { return organized(loadout).items(); }
    /**
     * The two lists start at nine entries each when medical supplies fill no more than four slots.
     * After that, each class extra and each ammunition stack adds one role as it is appended.
     */
    public record Organized(List<ItemStack> items, List<String> roles) {}
    public static Organized organizedPlayer(Database.Loadout loadout, ProgressionData data) {
        // The loadout is checked against the player's progression before anything is built. The
        // launcher then comes from classLauncher for the player's gun 50 data.
        ProgressionCatalog.require(loadout, data);
        return organized(loadout, ProgressionCatalog.classLauncher(data.gun(50)));
    }
    public static Organized organized(Database.Loadout loadout) { return organized(loadout, 50); }
    private static Organized organized(Database.Loadout loadout, int launcher) {
        ItemStack primary = gun(loadout.primary(), loadout, true), secondary = gun(loadout.secondary(), loadout, false);
        if (primary.m_41619_() || secondary.m_41619_()) throw new IllegalStateException("Selected TacZ guns are missing. Restore the TacZ default gun pack.");
        String[][] attachments = {LoadoutCatalog.OPTICS, LoadoutCatalog.MUZZLES, LoadoutCatalog.GRIPS, LoadoutCatalog.LASERS, LoadoutCatalog.MAGAZINES};
        AttachmentType[] types = {AttachmentType.SCOPE, AttachmentType.MUZZLE, AttachmentType.GRIP, AttachmentType.LASER, AttachmentType.EXTENDED_MAG};
        // Reads back the attachment id that each built gun reports and compares it with the
        // selection, so a combination the gun pack rejects fails here.
        for (int i = 0; i < types.length; i++) {
            expect(primary, types[i], attachments[i][loadout.attachment(true, i)]);
            expect(secondary, types[i], attachments[i][loadout.attachment(false, i)]);
        }
        List<ItemStack> items = new ArrayList<>();
        items.add(primary); items.add(secondary); items.add(melee(ClassRules.melee(loadout.classId()))); items.add(utility(loadout.utility())); items.add(utility(loadout.secondaryUtility()));
        items.addAll(Medical.supplies(ClassRules.medicalKit(loadout.classId())));
        while (items.size() < 9) items.add(ItemStack.f_41583_);
        List<String> roles = new ArrayList<>(List.of("primary", "secondary", "melee", "utility-primary", "utility-secondary", "bandage", "plaster", "morphine", "class-tool"));
        int classStart = items.size();
        ClassEquipment.addGear(items, loadout, launcher);
        for (int i = classStart; i < items.size(); i++) roles.add("class-extra." + (i - classStart));
        // A launcher primary gets 6 reserve rounds, or 2 when it is weapon 50 in the HEAVY class.
        // Any other primary gets ClassRules.reserve for the class, using the RESERVES entry chosen
        // by the class's medical kit.
        addAmmo(items, roles, "primary-ammo", loadout.primary(), LoadoutCatalog.WEAPONS[loadout.primary()].category().equals("LAUNCHER") ? (loadout.primary() == 50 && loadout.classId() == ClassRules.HEAVY ? 2 : 6) : ClassRules.reserve(loadout.classId(), LoadoutCatalog.RESERVES[ClassRules.medicalKit(loadout.classId())]));
        addAmmo(items, roles, "secondary-ammo", loadout.secondary(), 68);
        // Both lists are copied, so callers get fixed snapshots.
        return new Organized(List.copyOf(items), List.copyOf(roles));
    }
    /**
     * Throws when the item is not an IGun or its attachment id for this type is not the expected
     * one. An empty expectation skips the check.
     */
    private static void expect(ItemStack weapon, AttachmentType type, String expected) {
        if (!expected.isEmpty() && (!(weapon.m_41720_() instanceof IGun gun) || !gun.getAttachmentId(weapon, type).equals(new ResourceLocation(expected)))) throw new IllegalStateException("The gun pack cannot equip " + expected + " on " + IGun.getIGunOrNull(weapon).getGunId(weapon) + ". Choose a compatible attachment.");
    }
    /**
     * Checks that the ammo is registered before splitting reserve into stacks capped by the
     * stack's m_41741_ value. If that value is 60, a reserve of 68 becomes stacks of 60 and 8 with
     * roles prefix.0 and prefix.1. A reserve of 0 or less adds nothing.
     */
    private static void addAmmo(List<ItemStack> items, List<String> roles, String prefix, int weapon, int reserve) {
        if (TimelessAPI.getCommonAmmoIndex(new ResourceLocation(LoadoutCatalog.WEAPONS[weapon].ammo())).isEmpty()) throw new IllegalStateException("Selected TacZ ammunition is missing from the gun pack.");
        for (int slot = 0; reserve > 0; slot++) {
            roles.add(prefix + "." + slot);
            ItemStack stack = ammo(weapon, 1);
            if (stack.m_41619_()) throw new IllegalStateException("TacZ ammunition is missing from the gun pack.");
            int count = Math.min(reserve, stack.m_41741_());
            stack.m_41764_(count);
            items.add(stack);
            reserve -= count;
        }
    }

    /**
     * Pistols are tested in the secondary slot and every other category in the primary, starting
     * from Loadout(1, 2, 1). Each supported option builds a full deployment, and the first failure
     * throws. The return value is the number of combinations built.
     */
    public static int validateCatalog() {
        int validated = 0;
        String[][] attachments = {LoadoutCatalog.OPTICS, LoadoutCatalog.MUZZLES, LoadoutCatalog.GRIPS, LoadoutCatalog.LASERS, LoadoutCatalog.MAGAZINES};
        for (int weapon = 0; weapon < LoadoutCatalog.WEAPONS.length; weapon++) {
            boolean primary = !LoadoutCatalog.WEAPONS[weapon].category().equals("PISTOL");
            Database.Loadout base = new Database.Loadout(1, 2, 1).withWeapon(primary, weapon);
            for (int category = 0; category < attachments.length; category++) for (int option = 0; option < attachments[category].length; option++) {
                if (!LoadoutCatalog.supports(weapon, attachments[category][option])) continue;
                deployment(base.withAttachment(primary, category, option));
                validated++;
            }
        }
        return validated;
    }

    private Gear() {}
}

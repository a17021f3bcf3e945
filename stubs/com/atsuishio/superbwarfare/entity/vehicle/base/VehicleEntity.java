// Stand-in for SuperbWarfare: only the members this mod calls.
package com.atsuishio.superbwarfare.entity.vehicle.base;

import com.atsuishio.superbwarfare.data.gun.AmmoConsumer;
import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.vehicle.subdata.SeatInfo;
import com.atsuishio.superbwarfare.entity.vehicle.damage.DamageModifier;
import com.atsuishio.superbwarfare.tools.OBB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.Item;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A vehicle: health, seats (passengers by seat index), guns by id with the selected weapon per
 * seat, and item slots (its item handler). A plain vehicle has no seats, guns or slots; subclasses
 * fill them with seat and gun.
 */
public class VehicleEntity extends Entity {
    public static final EntityDataAccessor<String> AI_TURRET_TARGET_UUID =
        SynchedEntityData.m_135353_(VehicleEntity.class, EntityDataSerializers.f_135030_);
    public static final EntityDataAccessor<String> AI_PASSENGER_WEAPON_TARGET_UUID =
        SynchedEntityData.m_135353_(VehicleEntity.class, EntityDataSerializers.f_135030_);

    protected float maxHealth = 100.0F;
    private float health = Float.NaN;
    protected final List<SeatInfo> seats = new ArrayList<>();
    protected final Map<String, GunData> guns = new LinkedHashMap<>();
    protected ItemStack[] items = new ItemStack[0];
    private final Map<Integer, Integer> weaponIndex = new HashMap<>();
    private final Map<UUID, Integer> seatOf = new HashMap<>();
    private final DamageModifier damageModifier = new DamageModifier();
    protected final List<OBB> obbs = new ArrayList<>();
    private final Energy energy = new Energy();
    private final IItemHandler slots = new Slots();

    public VehicleEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    protected void m_8097_() {
        m_20088_().m_135372_(AI_TURRET_TARGET_UUID, "undefined");
        m_20088_().m_135372_(AI_PASSENGER_WEAPON_TARGET_UUID, "undefined");
    }

    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128441_("Health")) health = tag.m_128457_("Health");
    }

    protected void m_7380_(CompoundTag tag) {
        tag.m_128350_("Health", getHealth());
    }

    /** Adds the next seat, controlling these guns. */
    protected void seat(String... weapons) {
        seats.add(new SeatInfo(List.of(weapons), false));
    }

    /** Adds a gun with its magazine size, fed from the item slots by these ammunition items. */
    protected void gun(String id, int magazine, Item... ammo) {
        GunData data = new GunData(this);
        data.compute().magazine = magazine;
        for (Item item : ammo) data.compute().getAmmoConsumers().add(new AmmoConsumer(AmmoConsumer.AmmoConsumeType.ITEM,
            ForgeRegistries.ITEMS.getKey(item).toString(), new ItemStack(item)));
        guns.put(id, data);
    }

    /** Falls under gravity (0.04 a tick, drag 0.98) with its motion, stopped by set blocks; it rests on the ground. */
    @Override
    public void m_8119_() {
        super.m_8119_();
        m_20256_(m_20184_().m_82520_(0.0, -0.04, 0.0));
        m_6478_(MoverType.SELF, m_20184_());
        m_20256_(m_20184_().m_82490_(0.98));
    }

    // Health

    public float getHealth() {
        return Float.isNaN(health) ? getMaxHealth() : health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, getMaxHealth()));
    }

    public float getMaxHealth() {
        return maxHealth;
    }

    public DamageModifier getDamageModifier() {
        return damageModifier;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_213877_() || getHealth() <= 0.0F) return false;
        float damage = getDamageModifier().compute(source, amount);
        if (damage <= 0.0F) return false;
        setHealth(getHealth() - damage);
        if (getHealth() <= 0.0F) m_146870_();
        return true;
    }

    public boolean hasEnergyStorage() {
        return false;
    }

    public Energy getEnergyStorage() {
        return energy;
    }

    public boolean hasDecoy() {
        return false;
    }

    public String getDecoyState() {
        return "";
    }

    public void releaseDecoy() {
    }

    public List<OBB> getOBBs() {
        return obbs;
    }

    public void updateOBB() {
    }

    // Seats

    public int getMaxPassengers() {
        return seats.size();
    }

    protected boolean m_7310_(Entity passenger) {
        return m_20197_().size() < getMaxPassengers();
    }

    /** interact: a player gets in when a seat is free. */
    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        return player.m_20329_(this) ? InteractionResult.CONSUME : InteractionResult.PASS;
    }

    public SeatInfo getSeat(int seat) {
        return seat >= 0 && seat < seats.size() ? seats.get(seat) : null;
    }

    /** The passenger's seat, giving it the first free seat when it has none; -1 if not aboard. */
    public int getSeatIndex(Entity passenger) {
        if (passenger == null || !m_20197_().contains(passenger)) return -1;
        Integer seat = seatOf.get(passenger.m_20148_());
        if (seat != null && seat < getMaxPassengers() && occupant(seat, passenger) == null) return seat;
        for (int free = 0; free < getMaxPassengers(); free++) {
            if (occupant(free, passenger) == null) {
                seatOf.put(passenger.m_20148_(), free);
                return free;
            }
        }
        seatOf.remove(passenger.m_20148_());
        return -1;
    }

    public Entity getNthEntity(int seat) {
        for (Entity passenger : m_20197_()) if (getSeatIndex(passenger) == seat) return passenger;
        return null;
    }

    public boolean changeSeat(Entity passenger, int seat) {
        if (seat < 0 || seat >= getMaxPassengers() || !m_20197_().contains(passenger)
                || occupant(seat, passenger) != null) return false;
        seatOf.put(passenger.m_20148_(), seat);
        return true;
    }

    /** Another passenger recorded in the seat, or null. */
    private Entity occupant(int seat, Entity except) {
        for (Entity other : m_20197_()) {
            if (other != except && Integer.valueOf(seat).equals(seatOf.get(other.m_20148_()))) return other;
        }
        return null;
    }

    public boolean hasWeapon(int seat) {
        SeatInfo info = getSeat(seat);
        return info != null && !info.weapons().isEmpty();
    }

    public boolean isEnclosed(int seat) {
        return false;
    }

    public int getTurretControllerIndex() {
        return -1;
    }

    public int getPassengerWeaponStationControllerIndex() {
        return -1;
    }

    // Guns

    public Map<String, GunData> getGunDataMap() {
        return guns;
    }

    public GunData getGunData(String id) {
        return guns.get(id);
    }

    public GunData getGunData(int seat, int weapon) {
        SeatInfo info = getSeat(seat);
        return info == null || weapon < 0 || weapon >= info.weapons().size() ? null : guns.get(info.weapons().get(weapon));
    }

    public GunData getGunData(Entity passenger) {
        int seat = getSeatIndex(passenger);
        return getGunData(seat, weaponIndex.getOrDefault(seat, 0));
    }

    public String getGunName(int seat) {
        SeatInfo info = getSeat(seat);
        int weapon = weaponIndex.getOrDefault(seat, 0);
        return info == null || weapon >= info.weapons().size() ? "" : info.weapons().get(weapon);
    }

    public void setWeaponIndex(int seat, int weapon) {
        weaponIndex.put(seat, weapon);
    }

    public void modifyGunData(int seat, Consumer<GunData> change) {
        GunData data = getGunData(seat, weaponIndex.getOrDefault(seat, 0));
        if (data != null) change.accept(data);
    }

    public void modifyGunData(String id, Consumer<GunData> change) {
        GunData data = guns.get(id);
        if (data != null) change.accept(data);
    }

    public Vec3 getShootPos(Entity shooter, float partialTicks) {
        return shooter.m_146892_();
    }

    // Item slots

    public int m_6643_() {
        return items.length;
    }

    public ItemStack m_8020_(int slot) {
        return slot >= 0 && slot < items.length && items[slot] != null ? items[slot] : ItemStack.f_41583_;
    }

    public void m_6836_(int slot, ItemStack stack) {
        if (slot >= 0 && slot < items.length) items[slot] = stack;
    }

    public ItemStack m_7407_(int slot, int count) {
        ItemStack stack = m_8020_(slot);
        if (stack.m_41619_() || count <= 0) return ItemStack.f_41583_;
        ItemStack taken = stack.m_255036_(Math.min(count, stack.m_41613_()));
        stack.m_41774_(taken.m_41613_());
        return taken;
    }

    public int m_6893_() {
        return 64;
    }

    /** The item slots as the vehicle's item handler; a vehicle without slots has none. */
    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> capability) {
        // Only the one-argument getCapability is overridden here. Forge's default for that form
        // forwards to the two-argument form with a null side, but a caller that asks with a side
        // goes straight to CapabilityProvider and never sees these slots.
        if (capability != ForgeCapabilities.ITEM_HANDLER || items.length == 0) return super.getCapability(capability);
        @SuppressWarnings("unchecked") T handler = (T) slots;
        return LazyOptional.of(() -> handler);
    }

    private final class Slots implements IItemHandler {
        @Override
        public int getSlots() {
            return m_6643_();
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return m_8020_(slot);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            ItemStack present = m_8020_(slot);
            if (stack.m_41619_() || !present.m_41619_() && !ItemStack.m_150942_(present, stack)) return stack;
            int moved = Math.min(stack.m_41613_(), Math.min(m_6893_(), stack.m_41741_()) - present.m_41613_());
            if (moved <= 0) return stack;
            if (!simulate && present.m_41619_()) m_6836_(slot, stack.m_255036_(moved));
            else if (!simulate) present.m_41769_(moved);
            return moved == stack.m_41613_() ? ItemStack.f_41583_ : stack.m_255036_(stack.m_41613_() - moved);
        }
    }

    /** Energy storage of an electric vehicle; the plain vehicle stores none. */
    public static final class Energy {
        private int energy;
        private int capacity;

        public int receiveEnergy(int amount, boolean simulate) {
            int accepted = Math.max(0, Math.min(amount, capacity - energy));
            if (!simulate) energy += accepted;
            return accepted;
        }
    }
}

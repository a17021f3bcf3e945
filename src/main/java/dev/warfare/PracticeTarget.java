/*
 * Counts hits in synced entity data instead of losing health, and turns each new hit into a fading
 * pulse on every side. The server raises HITS when damaged and sets it to 0 on a plain
 * right-click; each tick compares HITS with the last value seen to start or clear the pulse. The
 * variant is clamped on every read, write and load.
 */
package dev.warfare;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A practice target that never breaks: a hit makes it pulse (and the gong swing) for half a
 * second, right-click stops that, and sneak-right-click in Creative removes it.
 */
public final class PracticeTarget extends LivingEntity {
    private static final EntityDataAccessor<Integer> VARIANT = SynchedEntityData.m_135353_(PracticeTarget.class, EntityDataSerializers.f_135028_);
    /** Counts hits so both sides see when a new one lands; right-click sets it back to 0. */
    private static final EntityDataAccessor<Integer> HITS = SynchedEntityData.m_135353_(PracticeTarget.class, EntityDataSerializers.f_135028_);
    private static final int PULSE_TICKS = 10;

    /**
     * -1 until the first tick, so a count already present when the entity first ticks starts no
     * pulse.
     */
    private int seenHits = -1;
    /**
     * Integer.MIN_VALUE means no pulse; pulse() then returns 0.
     */
    private int pulseStart = Integer.MIN_VALUE;

    public PracticeTarget(EntityType<? extends PracticeTarget> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(VARIANT, 0);
        f_19804_.m_135372_(HITS, 0);
    }

    /** 0 to 3, an index into PracticeTargetPolicy.IDS. */
    public int variant() {
        return Mth.m_14045_(f_19804_.m_135370_(VARIANT), 0, PracticeTargetPolicy.IDS.length - 1);
    }

    public void variant(int variant) {
        f_19804_.m_135381_(VARIANT, Mth.m_14045_(variant, 0, PracticeTargetPolicy.IDS.length - 1));
    }

    /** 1 right after a hit, fading to 0 over half a second. */
    public float pulse(float partialTicks) {
        if (pulseStart == Integer.MIN_VALUE) return 0F;
        // A hit seen at tick 100 and read at tick 104 with partialTicks 0.5 gives age 4.5 and
        // pulse 0.55; from age 10 on it is 0.
        float age = f_19797_ - pulseStart + partialTicks;
        return age < 0F || age >= PULSE_TICKS ? 0F : 1F - age / PULSE_TICKS;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        int hits = f_19804_.m_135370_(HITS);
        // A rising count starts a pulse at this tick; a falling one, from the right-click reset,
        // clears it; an unchanged count lets a running pulse fade.
        if (seenHits >= 0 && hits > seenHits) pulseStart = f_19797_;
        else if (hits < seenHits) pulseStart = Integer.MIN_VALUE;
        seenHits = hits;
    }

    /** Takes no damage; the hit only counts. */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Only the server counts, and a removed target counts nothing; health is never touched,
        // which is why the target never breaks.
        if (m_9236_().f_46443_ || m_213877_()) return false;
        f_19804_.m_135381_(HITS, f_19804_.m_135370_(HITS) + 1);
        return true;
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        if (!m_9236_().f_46443_) {
            // Sneaking in Creative removes the target; any other right-click sets HITS to 0, which
            // clears the pulse on each side's next tick.
            if (player.m_6144_() && player.m_7500_()) m_146870_();
            else f_19804_.m_135381_(HITS, 0);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public boolean m_6087_() {
        return !m_213877_();
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Only the variant is stored, so a reloaded target's hit count starts again at 0.
        tag.m_128405_("Variant", variant());
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A missing key reads as 0 and an out-of-range value is clamped by variant(int).
        variant(tag.m_128451_("Variant"));
    }

    // A target wears and holds nothing.
    @Override
    public Iterable<ItemStack> m_6168_() {
        return List.of();
    }

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return ItemStack.f_41583_;
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
    }

    @Override
    public HumanoidArm m_5737_() {
        return HumanoidArm.RIGHT;
    }
}

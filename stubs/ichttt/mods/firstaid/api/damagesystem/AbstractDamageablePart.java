// Stand-in for First Aid: only the members this mod calls.
package ichttt.mods.firstaid.api.damagesystem;

import ichttt.mods.firstaid.api.enums.EnumPlayerPart;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

/** One body part: current health up to its maximum, absorption, and the healer at work on it. */
public class AbstractDamageablePart {
    public final EnumPlayerPart part;
    public float currentHealth;
    public Object activeHealer;
    private final int maxHealth;
    private float absorption;

    public AbstractDamageablePart(EnumPlayerPart part, int maxHealth) {
        this.part = part;
        this.maxHealth = maxHealth;
        this.currentHealth = maxHealth;
    }

    public int getMaxHealth() {
        return maxHealth;
    }

    public float getAbsorption() {
        return absorption;
    }

    public void setAbsorption(float absorption) {
        this.absorption = absorption;
    }

    /** Adds health up to the maximum and returns what could not be used. */
    public float heal(float amount, Player player, boolean applyDebuff) {
        float healed = Math.max(0.0F, Math.min(amount, maxHealth - currentHealth));
        currentHealth = Math.min(maxHealth, currentHealth + healed);
        return amount - healed;
    }

    CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.m_128350_("Health", currentHealth);
        tag.m_128350_("Absorption", absorption);
        return tag;
    }

    void deserializeNBT(CompoundTag tag) {
        currentHealth = Math.min(maxHealth, tag.m_128457_("Health"));
        absorption = tag.m_128457_("Absorption");
    }
}

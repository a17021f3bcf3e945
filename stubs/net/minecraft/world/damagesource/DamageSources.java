// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;

public class DamageSources {
    public DamageSources() {}

    public DamageSources(RegistryAccess registries) {}

    public DamageSource m_269079_(ResourceKey<DamageType> key) { return new DamageSource(holder(key)); }
    public DamageSource m_269299_(ResourceKey<DamageType> key, Entity direct, Entity causing) {
        return new DamageSource(holder(key), direct, causing);
    }

    /** genericKill */
    public DamageSource m_287172_() { return m_269079_(DamageTypes.f_286979_); }
    /** generic */
    /** fellOutOfWorld */
    /** mobAttack */
    /** playerAttack */
    public DamageSource m_269075_(net.minecraft.world.entity.player.Player player) { return m_269299_(DamageTypes.PLAYER_ATTACK, player, player); }
    /** explosion(direct source, causing entity) */
    public DamageSource m_269036_(Entity source, Entity causing) {
        return m_269299_(causing != null && source != null ? DamageTypes.PLAYER_EXPLOSION : DamageTypes.EXPLOSION, source, causing);
    }

    /**
     * Builds a fresh holder with the key's path as message id, unlike Minecraft, which uses the
     * registered type and its own message id.
     */
    private static Holder<DamageType> holder(ResourceKey<DamageType> key) {
        return new Holder.Reference<>(key, new DamageType(key.m_135782_().m_135815_()));
    }
}

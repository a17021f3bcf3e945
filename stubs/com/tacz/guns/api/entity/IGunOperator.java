// Stand-in for TacZ: only the members this mod calls.
package com.tacz.guns.api.entity;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.entity.EntityKineticBullet;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * The gun handling of a living entity. Shooting spends a round from the drawn gun's magazine and
 * fires the gun's bullet from the shooter's eyes along the given pitch and yaw into its level;
 * reloading refills the magazine from the gun's dummy ammo.
 */
public interface IGunOperator {
    /**
     * This stub keeps one operator per entity in a weak map, unlike TacZ, which casts the entity
     * itself to this interface.
     */
    static IGunOperator fromLivingEntity(LivingEntity entity) {
        synchronized (Operator.ALL) {
            return Operator.ALL.computeIfAbsent(entity, Operator::new);
        }
    }

    void draw(Supplier<ItemStack> gun);

    void aim(boolean aiming);

    ShootResult shoot(Supplier<Float> pitch, Supplier<Float> yaw);

    void reload();

    void bolt();

    final class Operator implements IGunOperator {
        private static final Map<LivingEntity, Operator> ALL = new WeakHashMap<>();
        private final WeakReference<LivingEntity> shooter;
        private Supplier<ItemStack> drawn;

        private Operator(LivingEntity shooter) {
            this.shooter = new WeakReference<>(shooter);
        }

        @Override public void draw(Supplier<ItemStack> gun) {
            drawn = gun;
        }

        @Override public void aim(boolean aiming) {
        }

        @Override public ShootResult shoot(Supplier<Float> pitch, Supplier<Float> yaw) {
            ItemStack gun = drawn == null ? null : drawn.get();
            if (IGun.getIGunOrNull(gun) == null) return ShootResult.NOT_DRAW;
            CompoundTag tag = gun.m_41784_();
            int ammo = tag.m_128451_("GunCurrentAmmoCount");
            if (ammo <= 0) return ShootResult.NO_AMMO;
            tag.m_128405_("GunCurrentAmmoCount", ammo - 1);
            LivingEntity entity = shooter.get();
            if (entity != null && entity.m_9236_() != null)
                entity.m_9236_().m_7967_(new EntityKineticBullet(entity.m_9236_(), entity, IGun.getIGunOrNull(gun).getGunId(gun), pitch.get(), yaw.get()));
            return ShootResult.SUCCESS;
        }

        /**
         * Ammo moves from DummyAmmo into the magazine at once here, unlike TacZ, where a reload
         * takes time.
         */
        @Override public void reload() {
            ItemStack gun = drawn == null ? null : drawn.get();
            IGun item = IGun.getIGunOrNull(gun);
            if (item == null) return;
            CompoundTag tag = gun.m_41784_();
            int magazine = TimelessAPI.getCommonGunIndex(item.getGunId(gun))
                .map(index -> index.getGunData().getAmmoAmount()).orElse(0);
            int current = tag.m_128451_("GunCurrentAmmoCount");
            int taken = Math.min(Math.max(0, magazine - current), tag.m_128451_("DummyAmmo"));
            tag.m_128405_("GunCurrentAmmoCount", current + taken);
            tag.m_128405_("DummyAmmo", tag.m_128451_("DummyAmmo") - taken);
        }

        @Override public void bolt() {
        }
    }
}

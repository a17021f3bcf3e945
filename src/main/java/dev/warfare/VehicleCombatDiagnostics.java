/*
 * Runs a live self-test of vehicle combat in a server level and returns a summary, or throws
 * IllegalStateException naming the first failed check. It builds a temporary arena below the build
 * limit and spawns a tank probe. It then checks that a soldier's route avoids the hull, that a
 * direct move cannot pass through it, and that a bullet hit loses the expected reduced health.
 * Every overwritten block is saved first and restored, and both entities are removed, even when a
 * check fails.
 */
package dev.warfare;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.LinkedHashMap;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

final class VehicleCombatDiagnostics {
    static String validate(ServerLevel level) {
        // 12 blocks below the maximum build height leaves room for the arena's layers 1 below to 4
        // above the floor.
        var floor = new BlockPos(0, level.m_151558_() - 12, 0);
        var original = new LinkedHashMap<BlockPos, BlockState>();
        // The soldier is created but never added to the level; only the tank is spawned.
        var soldier = SoldierEntity.TYPE.get().m_20615_(level);
        // A T-90A serves as the tank probe.
        var tank = (VehicleEntity) ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("mcsp:t90a_green"))
                .m_20615_(level);
        try {
            // Clears x -4..28, z -14..14 and y -1..4 around the floor, 33 * 29 * 6 = 5742 blocks.
            // The y -1 layer becomes the floor and the rest becomes air.
            for (int x = -4; x <= 28; x++) {
                for (int z = -14; z <= 14; z++) {
                    for (int y = -1; y <= 4; y++) {
                        var pos = floor.m_7918_(x, y, z);
                        original.put(pos, level.m_8055_(pos));
                        level.m_7731_(pos, y < 0 ? Blocks.f_50069_.m_49966_() : Blocks.f_50016_.m_49966_(), 18);
                    }
                }
            }
            // Place the tank between the soldier and its goal.
            tank.m_7678_(12.5, floor.m_123342_(), 0.5, 0, 0);
            tank.setHealth(tank.getMaxHealth());
            tank.updateOBB();
            if (!level.m_7967_(tank)) throw new IllegalStateException("Cannot add tank probe");

            // A follow range of 96 lets the soldier plan the roughly 22-block route from x 2.5 to
            // the goal block at x 24.
            soldier.m_21051_(Attributes.f_22277_).m_22100_(96);
            soldier.m_7678_(2.5, floor.m_123342_(), 0.5, 0, 0);
            soldier.m_6853_(true);
            var path = soldier.m_21573_().m_7864_(floor.m_7918_(24, 0, 0), 0);
            if (path == null || !path.m_77403_()) throw new IllegalStateException("Soldier could not route around tank");

            var hulls = new VehicleObstacles();
            // Every node's block centre is tested against the hulls, not just the nodes near the
            // tank.
            for (int index = 0; index < path.m_77398_(); index++) {
                var node = path.m_77375_(index);
                if (hulls.blocked(soldier, node.f_77271_ + 0.5, node.f_77272_, node.f_77273_ + 0.5)) {
                    throw new IllegalStateException("Route intersects tank hull");
                }
            }
            // Try to walk straight through the tank.
            soldier.m_6478_(MoverType.SELF, new Vec3(22, 0, 0));
            // A 22-block move would carry the soldier past the tank at x 12.5. It must stop short
            // of the tank and overlap no hull box.
            if (soldier.m_20185_() >= tank.m_20185_()
                    || VehicleObstacles.hulls(tank).stream().anyMatch(soldier.m_20191_()::m_82381_)) {
                throw new IllegalStateException("Swept movement passed through tank");
            }

            // The damage type is the registered tacz:bullet, caused by the soldier.
            var source = new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_)
                    .m_246971_(ResourceKey.m_135785_(Registries.f_268580_,
                            new ResourceLocation("tacz:bullet"))), soldier);
            // The expected loss is the native modifier result after bullet reduction.
            var expected = tank.getDamageModifier().compute(source, 10);
            var healthBefore = tank.getHealth();
            tank.m_6469_(source, 10);
            var applied = healthBefore - tank.getHealth();
            // The health loss must match the reduced native value within 0.005.
            if (Math.abs(applied - VehicleGunDamage.reduce(expected)) > 0.005f) {
                throw new IllegalStateException("Armoured bullet scaling mismatch: native=" + expected
                        + ", health loss=" + applied);
            }
            return "Soldier routed around T-90A and could not walk through it; TacZ hit dealt "
                    + String.format(Locale.ROOT, "%.2f", applied) + " damage (reduced armoured bullet damage).";
        } finally {
            // Restores each saved state with the same flags used to clear it.
            soldier.m_21573_().m_26573_();
            soldier.m_146870_();
            tank.m_146870_();
            original.forEach((pos, state) -> level.m_7731_(pos, state, 18));
        }
    }

    private VehicleCombatDiagnostics() {}
}

/*
 * Keeps editor preview pieces in the world for each level's draft emplacement points: ammo points
 * become ammo pile blocks, and every other type becomes a stationary mortar that cannot fire.
 * replace tears down the previous previews and installs new models without entities, then tick
 * places pieces in loaded spots, at most two per call across all levels, and keeps unplaced models
 * for later calls. Spawned mortars are tagged in persistent data so that replace can also find and
 * discard tagged ones that are no longer tracked.
 */
package dev.warfare;

import com.atsuishio.superbwarfare.entity.vehicle.MortarEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

final class EditorEmplacements {
    private static final String TAG = "WarfareEditorEmplacement";

    /**
     * entity holds the UUID of the spawned preview, or null while nothing is placed for that
     * point.
     */
    private record Model(MortarStore.Point point, UUID entity) {
    }

    private final Map<ServerLevel, List<Model>> models = new HashMap<>();

    void replace(ServerLevel level, List<MortarStore.Point> points) {
        for (Model model : models.getOrDefault(level, List.of())) remove(level, model);
        // Any tagged mortar in the level is discarded, including ones no model tracks any more.
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof MortarEntity && entity.getPersistentData().m_128471_(TAG)) entity.m_146870_();
        }
        models.put(level, points.stream().map(point -> new Model(point, null)).toList());
        // tick runs immediately, so up to two pieces appear as soon as the points are replaced.
        tick();
    }

    private void remove(ServerLevel level, Model model) {
        if (model.entity != null) {
            Entity entity = level.m_8791_(model.entity);
            if (entity != null) entity.m_146870_();
        }
        if (model.point.type.equals("ammo")) {
            BlockPos position = BlockPos.m_274561_(model.point.x, model.point.y, model.point.z);
            // An ammo pile is removed only when its spot passes m_45805_ and the block there is
            // still the pile.
            if (level.m_46805_(position) && level.m_8055_(position).m_60713_(ClassEquipment.PILE.get()))
                AmmoPileAssembly.remove(level, position);
        }
    }

    void tick() {
        // At most two new pieces are placed per call.
        int created = 0;
        // The created counter spans all levels, so one call never places more than two pieces in
        // total.
        for (Map.Entry<ServerLevel, List<Model>> entry : models.entrySet()) {
            ServerLevel level = entry.getKey();
            ArrayList<Model> kept = new ArrayList<>();
            for (Model model : entry.getValue()) {
                MortarStore.Point point = model.point;
                BlockPos position = BlockPos.m_274561_(point.x, point.y, point.z);
                // Spots that fail m_46805_ are kept unchanged and retried on a later tick.
                if (!level.m_46805_(position)) {
                    kept.add(model);
                    continue;
                }
                if (point.type.equals("ammo")) {
                    // An existing pile is expanded and untracked rather than placed again; placing
                    // a new pile uses up one of the two per-call slots.
                    if (level.m_8055_(position).m_60713_(ClassEquipment.PILE.get())) {
                        AmmoPileAssembly.expand(level, position, AmmoPileFootprint.facing(point.yaw));
                        ClassEquipment.untrackPile(level, position);
                    } else if (created < 2 && AmmoPileAssembly.place(level, position, AmmoPileFootprint.facing(point.yaw), ClassEquipment.PILE.get().m_49966_())) {
                        ClassEquipment.untrackPile(level, position);
                        created++;
                    }
                    kept.add(model);
                    continue;
                }
                Entity existing = model.entity != null ? level.m_8791_(model.entity) : null;
                if (existing instanceof PreviewMortar) {
                    kept.add(model);
                    continue;
                }
                // Any other entity found under the stored UUID is discarded and replaced with a
                // fresh preview.
                if (existing != null) existing.m_146870_();
                if (created >= 2) {
                    kept.add(model);
                    continue;
                }
                PreviewMortar mortar = new PreviewMortar(level, point);
                mortar.m_7678_(point.x, point.y, point.z, point.yaw, -70);
                mortar.getPersistentData().m_128379_(TAG, true);
                mortar.m_20331_(true);
                mortar.m_20242_(true);
                mortar.m_20088_().m_135381_(MortarEntity.INTELLIGENT, false);
                mortar.m_20088_().m_135381_(MortarEntity.TARGET_YAW, point.yaw);
                mortar.m_20088_().m_135381_(MortarEntity.TARGET_PITCH, -70f);
                mortar.m_6593_(Mortars.healthLabel(point));
                mortar.m_20340_(true);
                // The mortar is kept only when the block 0.1 below passes m_280296_, the level's
                // space check on its box passes and m_7967_ succeeds. Otherwise it is discarded,
                // and the old model stays so the point is retried later.
                if (level.m_8055_(BlockPos.m_274561_(point.x, point.y - 0.1, point.z)).m_280296_() && level.m_45756_(mortar, mortar.m_20191_()) && level.m_7967_(mortar)) {
                    kept.add(new Model(point, mortar.m_20148_()));
                    created++;
                } else {
                    mortar.m_146870_();
                    kept.add(model);
                }
            }
            // setValue on an entry during iteration over the map is allowed, and it swaps in an
            // unmodifiable list.
            entry.setValue(List.copyOf(kept));
        }
    }

    private static final class PreviewMortar extends MortarEntity {
        private final MortarStore.Point point;

        PreviewMortar(ServerLevel level, MortarStore.Point point) {
            super(level, point.yaw);
            this.point = point;
        }

        @Override
        public void m_8119_() {
            // After the normal tick, the mortar is pinned back to its point and its motion is set
            // to Vec3.f_82478_, so it cannot drift away.
            super.m_8119_();
            m_6034_(point.x, point.y, point.z);
            m_20256_(Vec3.f_82478_);
        }

        @Override
        public void vehicleShoot(LivingEntity shooter, String ammo) {
            // Editor previews never fire.
        }
    }

    void clear() {
        // Only the models are dropped; placed entities and ammo piles stay in the world.
        models.clear();
    }
}

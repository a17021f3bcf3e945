/*
 * Decides whether a character is rendered: first against a configured distance limit, then, unless
 * thermal vision or disabled occlusion short-circuits it, by casting up to eleven block rays from
 * the camera to the entity's grown box corners and three points on its centre line. Results are
 * cached per entity with the tick, camera and entity position. A shared per-tick ray budget caps
 * the work, and clear resets the cache and budget together.
 */
package dev.warfare.client;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import dev.warfare.DisplayConfig;
import dev.warfare.SoldierEntity;
import dev.warfare.drone.client.ThermalVision;

import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Cached occlusion rays deciding whether a character is rendered. */
public final class CharacterVisibility {
    private record Sight(long tick, Vec3 camera, Vec3 position, boolean visible) {}

    /**
     * Weak keys let unloaded entities drop out, and on a new tick the map is emptied once it holds
     * over 512 entries.
     */
    private static final WeakHashMap<Entity, Sight> CACHE = new WeakHashMap<>();
    private static long budgetTick = Long.MIN_VALUE;
    private static int rays;

    public static int distance(Entity entity) {
        return entity instanceof SoldierEntity ? DisplayConfig.BOTS.get() : DisplayConfig.PLAYERS.get();
    }

    public static void clear() {
        CACHE.clear();
        budgetTick = Long.MIN_VALUE;
        rays = 0;
    }

    /** Players and soldiers riding a vehicle, which are not rendered on their own. */
    public static boolean vehiclePassenger(Entity entity) {
        return (entity instanceof Player || entity instanceof SoldierEntity)
                && entity.m_20201_() instanceof VehicleEntity;
    }

    public static boolean visible(Entity entity, Vec3 camera) {
        if (vehiclePassenger(entity)) return false;
        int distance = distance(entity);
        // The comparison is against the square of the limit, so a limit of 64 gives 4096.
        if (entity.m_20182_().m_82557_(camera) >= (double) distance * distance) return false;
        Minecraft client = Minecraft.m_91087_();
        if (ThermalVision.heatTarget(entity) || !DisplayConfig.OCCLUSION.get()
                || client.f_91073_ == null || client.f_91074_ == null || entity == client.m_91288_()) return true;
        long tick = client.f_91073_.m_46467_();
        if (tick != budgetTick) {
            budgetTick = tick;
            rays = 0;
            if (CACHE.size() > 512) CACHE.clear();
        }
        Sight cached = CACHE.get(entity);
        // A visible result is reused for up to 4 later ticks and a hidden one only within the same
        // tick, and only while camera and entity have each moved less than the 0.01 threshold.
        if (cached != null && tick - cached.tick() < (cached.visible() ? 5 : 1)
                && cached.camera().m_82557_(camera) < 0.01
                && cached.position().m_82557_(entity.m_20182_()) < 0.01) {
            return cached.visible();
        }
        // Each uncached check may need 11 rays and a tick allows 66, so at least six checks fit;
        // later ones return visible without casting.
        if (rays + 11 > 66) return true; // ray budget for this tick exhausted: fail open
        AABB box = entity.m_20191_().m_82400_(0.4);
        boolean seen = false;
        for (int i = 0; i < 11; i++) {
            // Indices 0 to 7 pick box corners from their three low bits, e.g. i=5 takes the second
            // x, first y and second z bound; 8, 9 and 10 sample the centre line at 50%, 95% and
            // 10% of height.
            Vec3 point = i < 8 ? new Vec3(
                    (i & 1) == 0 ? box.f_82288_ : box.f_82291_,
                    (i & 2) == 0 ? box.f_82289_ : box.f_82292_,
                    (i & 4) == 0 ? box.f_82290_ : box.f_82293_)
                    : new Vec3(entity.m_20185_(),
                    entity.m_20186_() + entity.m_20206_() * (i == 8 ? 0.5 : i == 9 ? 0.95 : 0.1),
                    entity.m_20189_());
            rays++;
            BlockHitResult hit = client.f_91073_.m_45547_(new ClipContext(camera, point,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, client.f_91074_));
            if (hit.m_6662_() == HitResult.Type.MISS) { seen = true; break; }
            BlockPos pos = hit.m_82425_();
            BlockState state = client.f_91073_.m_8055_(pos);
            // A hit block failing either state test does not block sight, so the entity counts as
            // seen through it.
            if (!state.m_60804_(client.f_91073_, pos)
                    || !state.m_60838_(client.f_91073_, pos)) { seen = true; break; }
        }
        CACHE.put(entity, new Sight(tick, camera, entity.m_20182_(), seen));
        return seen;
    }

    private CharacterVisibility() {}
}

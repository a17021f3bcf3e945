/*
 * Draws double chevron markers above living friendly entities, identified by UUID in
 * ClientState.friendlyIds, after ScoutMarkers has drawn. Each candidate is range-checked against
 * CharacterVisibility.distance and projected to the screen. A marker shows only when a collider
 * ray from the camera to the entity's torso misses every block. Ray results are cached per entity
 * id in a static map and reused until two game ticks pass or the camera or torso moves. reset()
 * empties the cache, which also clears itself past 128 entries.
 */
package dev.warfare.client;

import dev.warfare.Navigation;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class FriendlyMarkers {
    private FriendlyMarkers() {}

    /**
     * Cached ray result: the tick it was cast, its start, the torso point it aimed at, and whether
     * it hit nothing.
     */
    private record Sight(long tick, Vec3 eye, Vec3 body, boolean clear) {}
    private static final Map<Integer, Sight> sight = new HashMap<>();

    static void reset() {
        sight.clear();
    }

    static void render(GuiGraphics gfx, int width, int height) {
        ScoutMarkers.render(gfx, width, height);
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null || !ClientState.fresh() || ClientState.friendlyIds.isEmpty()) return;
        gfx.m_286007_(() -> renderMarkers(gfx, width, height));
    }

    private static void renderMarkers(GuiGraphics gfx, int width, int height) {
        Minecraft minecraft = Minecraft.m_91087_();
        Camera camera = minecraft.f_91063_.m_109153_();
        Vec3 eye = camera.m_90583_();
        float partialTick = minecraft.m_91296_();
        Navigation.Projector projector = new Navigation.Projector(
                camera.m_90590_(), camera.m_90589_(), Hud.cameraFov, width, height);
        // Entries for departed entities are never removed one by one, so the whole map is dropped
        // once it passes 128.
        if (sight.size() > 128) sight.clear();
        for (Entity entity : minecraft.f_91073_.m_104735_()) {
            // Skips the local player, non-living entities, and entities failing m_6084_ or with
            // m_20145_ set.
            if (!ClientState.friendlyIds.contains(entity.m_20148_()) || entity == minecraft.f_91074_
                    || !(entity instanceof LivingEntity living) || !living.m_6084_() || living.m_20145_()) continue;
            double distanceSqr = entity.m_20182_().m_82557_(eye);
            double limit = CharacterVisibility.distance(entity);
            if (distanceSqr >= limit * limit) continue;
            Vec3 feet = entity.m_20318_(partialTick);
            // The ray aims at 80% of the entity's height, while the marker is anchored 0.22 above
            // its head.
            double torsoY = feet.f_82480_ + entity.m_20206_() * 0.8;
            Navigation.Marker projected = projector.project(feet.f_82479_ - eye.f_82479_,
                    feet.f_82480_ + entity.m_20206_() + 0.22 - eye.f_82480_, feet.f_82481_ - eye.f_82481_);
            if (!projected.visible()) continue;
            long gameTick = minecraft.f_91073_.m_46467_();
            Sight previous = sight.get(entity.m_19879_());
            // A ray is recast when there is no entry, the entry is at least 2 ticks old, or the
            // camera or torso has moved more than 0.25 blocks (0.0625 squared).
            if (previous == null || gameTick - previous.tick() >= 2
                    || previous.eye().m_82557_(eye) > 0.0625
                    || previous.body().m_82531_(feet.f_82479_, torsoY, feet.f_82481_) > 0.0625) {
                Vec3 body = new Vec3(feet.f_82479_, torsoY, feet.f_82481_);
                ClipContext clip = new ClipContext(eye, body,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, minecraft.f_91074_);
                previous = new Sight(
                        gameTick, eye, body, minecraft.f_91073_.m_45547_(clip).m_6662_() == HitResult.Type.MISS);
                sight.put(entity.m_19879_(), previous);
            }
            // Markers show only when no block is between the camera and the body.
            if (!previous.clear()) continue;

            int screenX = (int) projected.x();
            int screenY = (int) projected.y() - 7;
            double meters = Math.sqrt(distanceSqr);
            // Opacity fades over the far part of the range, a quarter of the limit but at most
            // 128. With a limit of 64 the fade is 16, so at 56 m alpha is 230 × 8 / 16 = 115, and
            // at 48 m or nearer it is the full 230.
            int alpha = (int) (230 * Math.min(1, (limit - meters) / Math.min(128, limit * 0.25)));
            int fill = (alpha << 24) | 0x62bdce;
            int edge = (alpha << 24) | 0xb151e;
            // Chevrons shrink beyond 48 m; the second is drawn 4px above the first.
            int half = meters > 48 ? 3 : 4;
            chevron(gfx, screenX, screenY, half, edge, fill);
            chevron(gfx, screenX, screenY - 4, half, edge, fill);
        }
    }

    /**
     * Draws a downward-pointing V whose arms meet at (x, y + half). The first loop lays 3×3 edge
     * squares and the second overlays 1×1 fill squares on the same pixels, leaving a one-pixel
     * outline.
     */
    private static void chevron(GuiGraphics gfx, int x, int y, int half, int edge, int fill) {
        for (int i = 0; i <= half; i++) {
            gfx.m_280509_(x - half + i - 1, y + i - 1, x - half + i + 2, y + i + 2, edge);
            gfx.m_280509_(x + half - i - 1, y + i - 1, x + half - i + 2, y + i + 2, edge);
        }
        for (int i = 0; i <= half; i++) {
            gfx.m_280509_(x - half + i, y + i, x - half + i + 1, y + i + 1, fill);
            gfx.m_280509_(x + half - i, y + i, x + half - i + 1, y + i + 1, fill);
        }
    }
}

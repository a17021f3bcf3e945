/*
 * Takes over two checks inside LevelRenderer.renderLevel: the per-entity frustum test and the
 * chunk-compiled test. warfare$visible runs the vanilla frustum test, narrows it for players and
 * soldiers through CharacterVisibility, and stores in warfare$distantHumanoid whether the entity
 * may be drawn even if its chunk is not compiled. warfare$compiled reads and clears that flag on
 * the next chunk-compiled call, so this relies on renderLevel calling the frustum test before the
 * compiled test for the same entity. Each check has two redirects, one per method name, grouped so
 * that exactly one of each pair must apply.
 */
package dev.warfare.mixin;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import dev.warfare.DisplayConfig;
import dev.warfare.SoldierEntity;
import dev.warfare.client.CharacterVisibility;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Group;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = LevelRenderer.class, remap = false)
public abstract class BattleRenderMixin {
    /**
     * Written by warfare$visible and consumed once by warfare$compiled, carrying the override from
     * one redirected call to the next.
     */
    @Unique private boolean warfare$distantHumanoid;
    /**
     * Keeps the debug line to at most one write per renderer instance.
     */
    @Unique private boolean warfare$logged;

    @Unique
    private boolean warfare$visible(EntityRenderDispatcher dispatcher, Entity entity, Frustum frustum, double x, double y, double z) {
        // Vanilla frustum test first; the character rule can only turn a true result false, never
        // reveal an entity that vanilla culled.
        boolean visible = dispatcher.m_114397_(entity, frustum, x, y, z);
        if (visible && (entity instanceof Player || entity instanceof SoldierEntity)) visible = CharacterVisibility.visible(entity, new Vec3(x, y, z));
        // Squared distance to the camera coordinates; the limit 1024 * 256 = 262144 is 512 blocks
        // squared.
        double distanceSquared = entity.m_20275_(x, y, z);
        boolean vehicle = entity instanceof VehicleEntity && DisplayConfig.VEHICLES.get() > 0 && entity.m_9236_().m_46805_(entity.m_20183_());
        // Override holds for any visible qualifying vehicle at any range, or for visible players
        // and soldiers within 512 blocks; e.g. a soldier 300 blocks away gives 90000 < 262144, so
        // its chunk check is bypassed.
        warfare$distantHumanoid = visible && vehicle || visible && (entity instanceof Player || entity instanceof SoldierEntity) && distanceSquared < 1024.0D * 256.0D;
        // Because the humanoid clause needs less than 262144, a flag set beyond that distance can
        // only come from the vehicle clause; the system property warfare.visibilityDebug must also
        // be true.
        if (warfare$distantHumanoid && distanceSquared > 1024.0D * 256.0D && !warfare$logged && Boolean.getBoolean("warfare.visibilityDebug")) {
            warfare$logged = true;
            // Logs the entity type and its distance rounded to whole blocks.
            System.getLogger("WarfareVisibilityQA").log(System.Logger.Level.INFO, "Rendering tracked {0} at {1} blocks beyond terrain cap", entity.m_6095_().toString(), Math.round(Math.sqrt(distanceSquared)));
        }
        // Returns the frustum result, not the override; the override only affects the chunk check
        // that follows.
        return visible;
    }

    /**
     * Targets the call by its named form; the m_114397_ redirect below covers the other name, and
     * the group demands exactly one match.
     */
    @Redirect(method = {"renderLevel", "m_109599_"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/entity/EntityRenderDispatcher;shouldRender(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/client/renderer/culling/Frustum;DDD)Z"), require = 0, remap = false)
    @Group(name = "warfareFrustum", min = 1, max = 1)
    private boolean warfare$frustumDev(EntityRenderDispatcher dispatcher, Entity entity, Frustum frustum, double x, double y, double z) {
        return warfare$visible(dispatcher, entity, frustum, x, y, z);
    }

    @Redirect(method = {"renderLevel", "m_109599_"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/entity/EntityRenderDispatcher;m_114397_(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/client/renderer/culling/Frustum;DDD)Z"), require = 0, remap = false)
    @Group(name = "warfareFrustum", min = 1, max = 1)
    private boolean warfare$frustumForge(EntityRenderDispatcher dispatcher, Entity entity, Frustum frustum, double x, double y, double z) {
        return warfare$visible(dispatcher, entity, frustum, x, y, z);
    }

    @Unique
    private boolean warfare$compiled(LevelRenderer renderer, BlockPos position) {
        // Read and clear together: a flag left set would bypass the chunk check for the next,
        // unrelated call.
        boolean override = warfare$distantHumanoid;
        warfare$distantHumanoid = false;
        // Short-circuits, so the real compiled check is skipped whenever the override holds.
        return override || renderer.m_202430_(position);
    }

    /**
     * Named form of the terrain check; paired in a group with the m_202430_ form below so that
     * exactly one applies.
     */
    @Redirect(method = {"renderLevel", "m_109599_"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/LevelRenderer;isChunkCompiled(Lnet/minecraft/core/BlockPos;)Z"), require = 0, remap = false)
    @Group(name = "warfareTerrain", min = 1, max = 1)
    private boolean warfare$terrainDev(LevelRenderer renderer, BlockPos position) {
        return warfare$compiled(renderer, position);
    }

    @Redirect(method = {"renderLevel", "m_109599_"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/LevelRenderer;m_202430_(Lnet/minecraft/core/BlockPos;)Z"), require = 0, remap = false)
    @Group(name = "warfareTerrain", min = 1, max = 1)
    private boolean warfare$terrainForge(LevelRenderer renderer, BlockPos position) {
        return warfare$compiled(renderer, position);
    }
}

/*
 * Renders editor outlines from the latest snapshot: for each marker a ring, a cross with a
 * vertical post and a floating label, and for each region a box. A received snapshot is turned
 * once into cached meshes, and identical resends only refresh the receive time. A client tick
 * drops everything when there is no world or player, or when EditorOutlineGeometry.visible rejects
 * the snapshot for the current dimension and receive time. Every 10 ticks the same tick sorts the
 * meshes nearest-first. Rendering after particles applies the same visibility test. It draws lines
 * under a per-frame segment budget, flushes them, then draws at most 24 labels, so nearer markers
 * win both limits.
 */
package dev.warfare.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.warfare.EditorOutlineGeometry;
import dev.warfare.EditorOutlineSnapshot;
import dev.warfare.MapRegions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client renderer for gameplay-editor marker and region outlines. */
@Mod.EventBusSubscriber(modid = "warfare", value = Dist.CLIENT)
public final class EditorOutlines {
    private EditorOutlines() {}

    /**
     * Precomputed per-marker geometry; bounds is the marker's radius square, 3 blocks tall, and is
     * used only for frustum tests.
     */
    private record Mesh(EditorOutlineSnapshot.Marker marker, Vec3[] ring, Vec3[] accents, AABB bounds, String label) {}

    private static EditorOutlineSnapshot snapshot = EditorOutlineSnapshot.CLEAR;
    private static long received;
    private static final List<Mesh> meshes = new ArrayList<>();
    /**
     * Counts client ticks to throttle the distance sort; only its value modulo 10 matters.
     */
    private static int ticks;

    public static void receive(EditorOutlineSnapshot incoming) {
        // Every snapshot renews the local receive time, even an unchanged one.
        received = System.currentTimeMillis();
        // An unchanged snapshot keeps the meshes already built.
        if (incoming.equals(snapshot)) return;
        snapshot = incoming;
        meshes.clear();
        for (EditorOutlineSnapshot.Marker marker : incoming.markers()) {
            // Three segments as point pairs: an X arm and a Z arm of 1.3 blocks at 0.1 above the
            // marker, and a post rising to 2.2.
            Vec3[] accents = {
                    new Vec3(marker.x() - 0.65, marker.y() + 0.1, marker.z()), new Vec3(marker.x() + 0.65, marker.y() + 0.1, marker.z()),
                    new Vec3(marker.x(), marker.y() + 0.1, marker.z() - 0.65), new Vec3(marker.x(), marker.y() + 0.1, marker.z() + 0.65),
                    new Vec3(marker.x(), marker.y() + 0.1, marker.z()), new Vec3(marker.x(), marker.y() + 2.2, marker.z())
            };
            // Kinds 0 to 3 have names, and any other kind is labelled Ammo; zone and kinds 3 and
            // up show the radius cut to an int, so a kind 3 named A with radius 12.7 reads Mortar
            // • A • r=12.
            String label = (marker.kind() == 0 ? "Zone" : marker.kind() == 1 ? "Team spawn" : marker.kind() == 2 ? "Vehicle" : marker.kind() == 3 ? "Mortar" : "Ammo")
                    + " \u2022 " + marker.name() + (marker.kind() == 0 || marker.kind() >= 3 ? " \u2022 r=" + (int) marker.radius() : "");
            meshes.add(new Mesh(marker, EditorOutlineGeometry.ring(marker), accents,
                    new AABB(marker.x() - marker.radius(), marker.y(), marker.z() - marker.radius(), marker.x() + marker.radius(), marker.y() + 3, marker.z() + marker.radius()),
                    label));
        }
    }

    /**
     * Clearing received to zero, along with the snapshot, lets the visibility check treat the
     * state as stale until a new snapshot arrives.
     */
    private static void reset() { snapshot = EditorOutlineSnapshot.CLEAR; meshes.clear(); received = 0L; }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        reset();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Drop the last snapshot locally once it is no longer visible.
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null
                || !EditorOutlineGeometry.visible(snapshot.dimension(),
                minecraft.f_91073_.m_46472_().m_135782_().toString(), received, System.currentTimeMillis())) { reset(); return; }
        // Sorting by squared distance from the player puts near markers first for the segment
        // budget and the label cap.
        if (++ticks % 10 == 0) {
            Vec3 eye = minecraft.f_91074_.m_20182_();
            meshes.sort(Comparator.comparingDouble(mesh -> eye.m_82531_(mesh.marker().x(), mesh.marker().y(), mesh.marker().z())));
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null
                || !EditorOutlineGeometry.visible(snapshot.dimension(),
                minecraft.f_91073_.m_46472_().m_135782_().toString(), received, System.currentTimeMillis())) return;

        Vec3 camera = event.getCamera().m_90583_();
        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        // The pose is shifted by the negative camera position so vertices can be given in world
        // coordinates.
        pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        MultiBufferSource.BufferSource source = minecraft.m_91269_().m_110104_();
        VertexConsumer lines = source.m_6299_(RenderType.m_110504_());
        int segments = 0;

        for (Mesh mesh : meshes) {
            // Stops before a mesh whose ring plus its accent segments could go past the frame
            // budget; the -4 leaves one more segment of room than the 3 accents.
            if (segments > EditorOutlineGeometry.FRAME_SEGMENTS - mesh.ring().length - 4) break;
            EditorOutlineSnapshot.Marker marker = mesh.marker();
            // Skips markers beyond radius + 96 blocks, compared squared: radius 20 allows 116² =
            // 13456, and markers outside the view frustum are also skipped.
            if (camera.m_82531_(marker.x(), marker.y(), marker.z()) > Math.pow(marker.radius() + 96, 2)
                    || !event.getFrustum().m_113029_(mesh.bounds())) continue;
            int color = EditorOutlineGeometry.color(marker);
            float red = ((color >> 16) & 255) / 255.0f;
            float green = ((color >> 8) & 255) / 255.0f;
            float blue = (color & 255) / 255.0f;
            Vec3[] ring = mesh.ring();
            // The modulo joins the last ring point back to the first, so an n-point ring gives n
            // segments.
            for (int i = 0; i < ring.length; i++) line(pose, lines, ring[i], ring[(i + 1) % ring.length], red, green, blue);
            for (int i = 0; i < mesh.accents().length; i += 2) line(pose, lines, mesh.accents()[i], mesh.accents()[i + 1], red, green, blue);
            segments += ring.length + 3;
        }

        for (MapRegions.Region region : snapshot.regions()) {
            if (segments > EditorOutlineGeometry.FRAME_SEGMENTS - 12) break;
            AABB box = new AABB(region.minX(), region.minY(), region.minZ(), region.maxX(), region.maxY(), region.maxZ());
            if (!event.getFrustum().m_113029_(box)) continue;
            // Type red gives 1, 0.25, 0.2; green gives 0.25, 1, 0.2; any other type a dim 0.25,
            // 0.2, 0.2.
            float red = region.type().equals("red") ? 1 : 0.25f, green = region.type().equals("green") ? 1 : 0.2f, blue = 0.2f;
            Vec3[] c = new Vec3[8];
            // Corner index bits choose max over min: bit 1 for X, bit 2 for Y, bit 4 for Z, so
            // c[7] is the max corner.
            for (int i = 0; i < 8; i++) c[i] = new Vec3((i & 1) == 0 ? region.minX() : region.maxX(), (i & 2) == 0 ? region.minY() : region.maxY(), (i & 4) == 0 ? region.minZ() : region.maxZ());
            // Each corner is joined to the corner that sets one more clear bit, which yields each
            // of the 12 box edges once.
            for (int i = 0; i < 8; i++) for (int bit : new int[]{1, 2, 4}) if ((i & bit) == 0) line(pose, lines, c[i], c[i | bit], red, green, blue);
            segments += 12;
        }
        // The line batch is flushed here so it is drawn before the text that follows is added to
        // the same source.
        source.m_109912_(RenderType.m_110504_());

        int labels = 0;
        for (Mesh mesh : meshes) {
            EditorOutlineSnapshot.Marker marker = mesh.marker();
            if (labels >= 24) break;
            // Labels need the marker within 64 blocks (4096 squared) and in the frustum.
            if (camera.m_82531_(marker.x(), marker.y(), marker.z()) > 4096
                    || !event.getFrustum().m_113029_(mesh.bounds())) continue;
            labels++;
            pose.m_85836_();
            // The label is placed at 2.4, just above the 2.2 post top, then rotated to face the
            // camera and scaled down with Y flipped so text reads upright.
            pose.m_85837_(marker.x(), marker.y() + 2.4, marker.z());
            pose.m_252781_(event.getCamera().m_253121_());
            pose.m_85841_(-0.025f, -0.025f, 0.025f);
            String text = minecraft.f_91062_.m_92834_(mesh.label(), 260);
            // Half the width is subtracted so the text is centred on the marker.
            minecraft.f_91062_.m_271703_(text, -minecraft.f_91062_.m_92895_(text) / 2.0f, 0, EditorOutlineGeometry.color(marker), false,
                    pose.m_85850_().m_252922_(), source, Font.DisplayMode.NORMAL, 0x99111410, 0x00F000F0);
            pose.m_85849_();
        }
        source.m_109911_();
        // This pop matches the push made before the camera translation.
        pose.m_85849_();
    }

    private static void line(PoseStack pose, VertexConsumer lines, Vec3 a, Vec3 b, float red, float green, float blue) {
        // The line normal is the unit direction from a to b and is written on both vertices.
        double dx = b.f_82479_ - a.f_82479_, dy = b.f_82480_ - a.f_82480_, dz = b.f_82481_ - a.f_82481_, inverseLen = 1.0 / Math.sqrt(dx * dx + dy * dy + dz * dz);
        PoseStack.Pose last = pose.m_85850_();
        lines.m_252986_(last.m_252922_(), (float) a.f_82479_, (float) a.f_82480_, (float) a.f_82481_).m_85950_(red, green, blue, 1.0f).m_252939_(last.m_252943_(), (float) (dx * inverseLen), (float) (dy * inverseLen), (float) (dz * inverseLen)).m_5752_();
        lines.m_252986_(last.m_252922_(), (float) b.f_82479_, (float) b.f_82480_, (float) b.f_82481_).m_85950_(red, green, blue, 1.0f).m_252939_(last.m_252943_(), (float) (dx * inverseLen), (float) (dy * inverseLen), (float) (dz * inverseLen)).m_5752_();
    }
}

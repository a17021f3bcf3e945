/*
 * Turns the calling player's WorldEdit cuboid selection into a MapRegions.Region, reaching
 * WorldEdit only through reflection. It adapts the player and their level, fetches the player's
 * session, and checks that the selection is in that level and is a cuboid. It then reads the
 * minimum and maximum corners. Every reflection failure becomes an IllegalArgumentException with a
 * message for the player.
 */
package dev.warfare;

import java.lang.reflect.InvocationTargetException;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Optional WorldEdit adapter, accessed by reflection so WorldEdit is not a compile-time dependency. */
final class WorldEditRegions {
    static MapRegions.Region selection(ServerPlayer player, String regionId, String label) {
        // A null player, or one failing the check at level 2, is refused before WorldEdit is
        // looked up.
        if (player == null || !player.m_20310_(2)) {
            throw new IllegalArgumentException("Use the in-game admin panel as an operator");
        }
        try {
            Class<?> forgeAdapter = Class.forName("com.sk89q.worldedit.forge.ForgeAdapter");
            Object adapted = forgeAdapter.getMethod("adaptPlayer", ServerPlayer.class).invoke(null, player);
            Class<?> edit = Class.forName("com.sk89q.worldedit.WorldEdit");
            Object editor = edit.getMethod("getInstance").invoke(null);
            Object manager = edit.getMethod("getSessionManager").invoke(editor);
            Class<?> owner = Class.forName("com.sk89q.worldedit.session.SessionOwner");
            Object session = manager.getClass().getMethod("get", owner).invoke(manager, adapted);
            Class<?> localSession = Class.forName("com.sk89q.worldedit.LocalSession");
            Object world = forgeAdapter.getMethod("adapt", ServerLevel.class).invoke(null, player.m_284548_());
            // A selection made in another world is refused before it is read.
            if (!world.equals(localSession.getMethod("getSelectionWorld").invoke(session))) {
                throw new IllegalArgumentException("WorldEdit selection must be in this map editor world");
            }
            Object region = localSession.getMethod("getSelection", Class.forName("com.sk89q.worldedit.world.World"))
                    .invoke(session, world);
            // The class name must match exactly, so any other region shape is refused.
            if (!region.getClass().getName().equals("com.sk89q.worldedit.regions.CuboidRegion")) {
                throw new IllegalArgumentException("Use a WorldEdit cuboid selection (//sel cuboid)");
            }
            Class<?> regionType = Class.forName("com.sk89q.worldedit.regions.Region");
            Object min = regionType.getMethod("getMinimumPoint").invoke(region);
            Object max = regionType.getMethod("getMaximumPoint").invoke(region);
            Class<?> vector = Class.forName("com.sk89q.worldedit.math.BlockVector3");
            // Corners are inclusive block coordinates, so 1 is added to the maximum. Example: x
            // from 10 to 12 becomes 10.0 to 13.0, covering three blocks.
            return new MapRegions.Region(regionId, label,
                    number(vector, min, "getX"), number(vector, min, "getY"), number(vector, min, "getZ"),
                    number(vector, max, "getX") + 1.0, number(vector, max, "getY") + 1.0, number(vector, max, "getZ") + 1.0);
        } catch (ClassNotFoundException missing) {
            throw new IllegalArgumentException("WorldEdit must be installed on the server");
        } catch (InvocationTargetException incomplete) {
            throw new IllegalArgumentException("Complete both corners of a WorldEdit cuboid selection first", incomplete.getCause());
        } catch (ReflectiveOperationException incompatible) {
            throw new IllegalArgumentException("Unsupported WorldEdit version", incompatible);
        }
    }

    private static double number(Class<?> vector, Object point, String method) throws ReflectiveOperationException {
        // Each coordinate comes back boxed as a Number and is widened to double.
        return ((Number) vector.getMethod(method).invoke(point)).doubleValue();
    }

    private WorldEditRegions() {}
}

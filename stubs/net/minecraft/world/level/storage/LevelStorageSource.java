// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.level.storage;

import java.nio.file.Path;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class LevelStorageSource {
    /** Access to one world folder. */
    public static class LevelStorageAccess implements AutoCloseable {
        private final Path levelDir;

        public LevelStorageAccess(Path levelDir) {
            this.levelDir = levelDir;
        }

        public Path m_78283_(LevelResource resource) {return levelDir.resolve(resource.m_78187_()).normalize();}

        /** The overworld's folder is the world folder; other dimensions live under dimensions/<namespace>/<path>. */
        public Path m_197394_(ResourceKey<Level> dimension) {
            if (dimension.equals(Level.f_46428_)) return levelDir;
            var id = dimension.m_135782_();
            return levelDir.resolve("dimensions").resolve(id.m_135827_()).resolve(id.m_135815_());
        }

        @Override public void close() {}
    }
}

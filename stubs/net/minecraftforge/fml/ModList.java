// Stand-in for Forge 47: only the members this mod calls. Every mod the code names counts as loaded;
// its file is where the running classes come from.
package net.minecraftforge.fml;

import java.lang.annotation.Annotation;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ModList {
    public static final class ModInfo {
        private final String modId;
        private final String version;

        ModInfo(String modId, String version) {
            this.modId = modId;
            this.version = version;
        }

        public String getModId() {
            return modId;
        }

        public String getVersion() {
            return version;
        }
    }

    public static final class ModFile {
        private final Path filePath;

        ModFile(Path filePath) {
            this.filePath = filePath;
        }

        public Path getFilePath() {
            return filePath;
        }
    }

    public static final class ModFileInfo {
        private final ModFile file;
        private final List<ModInfo> mods;

        ModFileInfo(ModFile file, List<ModInfo> mods) {
            this.file = file;
            this.mods = mods;
        }

        public ModFile getFile() {
            return file;
        }

        public List<ModInfo> getMods() {
            return mods;
        }
    }

    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModFileInfo> files = new ConcurrentHashMap<>();
    private final List<Class<?>> scanned = new ArrayList<>();

    public static ModList get() {
        return INSTANCE;
    }

    /** Lets the start name a mod's file and version; otherwise the running classes and "0.0.0". */
    public void add(String modId, String version, Path file) {
        files.put(modId, new ModFileInfo(new ModFile(file), List.of(new ModInfo(modId, version))));
    }

    /** Lets the start hand over the classes it found in the mod files, as Forge's scan does. */
    public void scanned(List<Class<?>> classes) {
        scanned.addAll(classes);
    }

    /** The scanned classes carrying this annotation (Forge's scan data, as other mods read it). */
    public List<Class<?>> annotated(Class<? extends Annotation> annotation) {
        return scanned.stream().filter(type -> type.isAnnotationPresent(annotation)).toList();
    }

    public ModFileInfo getModFileById(String modId) {
        // Any id gets a file here, the running classes' location with version 0.0.0. Forge gives
        // null for a mod that is not loaded.
        return files.computeIfAbsent(modId, id -> new ModFileInfo(new ModFile(codeSource()), List.of(new ModInfo(id, "0.0.0"))));
    }

    private static Path codeSource() {
        try {
            return Path.of(ModList.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException | RuntimeException e) {
            return Path.of(".");
        }
    }
}

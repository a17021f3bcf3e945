// Stand-in for Forge 47: only the members this mod calls.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;

public class ModLoadingContext {
    public record RegisteredConfig(ModConfig.Type type, ForgeConfigSpec spec) {
    }

    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private final List<RegisteredConfig> configs = new ArrayList<>();
    private final Map<Class<?>, Supplier<?>> extensionPoints = new LinkedHashMap<>();
    /** The mod being constructed; the start sets it. */
    public String activeModId = "minecraft";

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    /** Recorded and loaded from config/<modid>-<type>.toml (a client config only on the client). */
    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        configs.add(new RegisteredConfig(type, spec));
        // Loads the file at once from config/, whereas Forge loads configs later during loading,
        // and a server config per world from that world's serverconfig folder.
        if (type != ModConfig.Type.CLIENT || FMLEnvironment.dist == Dist.CLIENT)
            spec.load(FMLPaths.CONFIGDIR.get().resolve(activeModId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml"));
    }

    public <T> void registerExtensionPoint(Class<T> point, Supplier<? extends T> extension) {
        extensionPoints.put(point, extension);
    }
}

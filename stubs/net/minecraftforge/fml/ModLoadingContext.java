// Stand-in for Forge 47: only the members this mod calls.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    public record RegisteredConfig(ModConfig.Type type, ForgeConfigSpec spec) {
    }

    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private final List<RegisteredConfig> configs = new ArrayList<>();
    private final Map<Class<?>, Supplier<?>> extensionPoints = new LinkedHashMap<>();

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    /** Only recorded; values stay in memory. */
    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        configs.add(new RegisteredConfig(type, spec));
    }

    public <T> void registerExtensionPoint(Class<T> point, Supplier<? extends T> extension) {
        extensionPoints.put(point, extension);
    }
}

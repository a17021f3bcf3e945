// Stand-in for Controlify: only the members this mod calls.
package dev.isxander.controlify.screenop;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.gui.screens.Screen;

/** Which ScreenProcessor each screen class gets. */
public final class ScreenProcessorFactory {
    private static final Map<Class<?>, Function<?, ?>> PROVIDERS = new LinkedHashMap<>();

    private ScreenProcessorFactory() {}

    public static <T extends Screen> void registerProvider(Class<T> screen,
            Function<T, ? extends ScreenProcessor<T>> provider) {
        PROVIDERS.put(screen, provider);
    }
}

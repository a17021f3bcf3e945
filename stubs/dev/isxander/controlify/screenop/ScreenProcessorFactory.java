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

    /** The processor for a screen from the provider of its class (or nearest superclass), or the plain one. */
    @SuppressWarnings("unchecked")
    public static ScreenProcessor<?> processor(Screen screen) {
        for (Class<?> type = screen.getClass(); type != null; type = type.getSuperclass()) {
            Function<Screen, ScreenProcessor<?>> provider = (Function<Screen, ScreenProcessor<?>>) PROVIDERS.get(type);
            if (provider != null) return provider.apply(screen);
        }
        return new ScreenProcessor<>(screen);
    }
}

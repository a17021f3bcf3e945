// Stand-in for Simple Voice Chat API: only the members this mod calls.
package de.maxhenkel.voicechat.api.events;

import java.util.function.Consumer;

/** Given to a plugin to subscribe to voice chat events by type. */
public interface EventRegistration {
    <T> void registerEvent(Class<T> type, Consumer<T> listener);
}

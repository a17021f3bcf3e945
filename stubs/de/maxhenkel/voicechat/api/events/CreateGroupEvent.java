// Stand-in for Simple Voice Chat API: only the members this mod calls.
package de.maxhenkel.voicechat.api.events;

public interface CreateGroupEvent {
    void cancel();
}

// Stand-in for Simple Voice Chat API: only the members this mod calls.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public interface ServerPlayer {
    UUID getUuid();
}

// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;

public class RemotePlayer extends AbstractClientPlayer {
    public RemotePlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /**
     * A fixed 4096-block range here; Minecraft scales by box size.
     */
    public boolean m_6783_(double distanceSquared) { return distanceSquared < 4096.0 * 4096.0; }
}

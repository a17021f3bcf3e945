// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;

/** The client's player: its permission level is the one the server gives it; respawning asks the server. */
public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener f_108617_;
    private int permissionLevel;

    public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection) {
        super(level, profile);
        this.f_108617_ = connection;
    }

    public void setPermissionLevel(int level) { permissionLevel = level; }

    @Override public boolean m_20310_(int level) { return permissionLevel >= level; }

    /** Asks the server to respawn this player. */
    public void m_7583_() { net.minecraft.client.main.Main.respawn(); }
}

// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.client.multiplayer;

public class ServerData {
    /**
     * The arguments are dropped here; Minecraft keeps them.
     */
    public ServerData(String name, String ip, boolean lan) {
    }
}

// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.client.multiplayer.resolver;

public final class ServerAddress {
    /**
     * Host and port are not kept here.
     */
    public ServerAddress(String host, int port) {
    }

    /** "host[:port]", port 25565 by default. */
    public static ServerAddress m_171864_(String text) {
        int colon = text.lastIndexOf(':');
        if (colon > 0 && text.indexOf(':') == colon) {
            try {
                return new ServerAddress(text.substring(0, colon), Integer.parseInt(text.substring(colon + 1)));
            } catch (NumberFormatException ignored) {
            }
        }
        return new ServerAddress(text, 25565);
    }
}

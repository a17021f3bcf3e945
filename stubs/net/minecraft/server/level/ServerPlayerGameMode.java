// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    private GameType gameMode = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
    }

    public GameType m_9290_() {return gameMode;}

    public boolean m_143473_(GameType type) {
        if (type == gameMode) return false;
        gameMode = type;
        return true;
    }
}

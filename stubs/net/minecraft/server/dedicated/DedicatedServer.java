// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.server.dedicated;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

/** A dedicated server (the stand-in's start runs one). */
public class DedicatedServer extends MinecraftServer {
    public DedicatedServer(Path serverDirectory) {
        super(serverDirectory);
    }

    @Override public boolean m_6982_() {return true;}

    public boolean m_7762_(ServerLevel level, BlockPos pos, Player player) {return false;}
}

// Stand-in for Forge 47: only the members this mod calls (a type check).
package net.minecraftforge.common.util;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class FakePlayer extends ServerPlayer {
    public FakePlayer(ServerLevel level, UUID id, String name) {
        super(level.m_7654_(), level, id, name);
    }
}

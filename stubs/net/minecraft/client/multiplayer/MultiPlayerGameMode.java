// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class MultiPlayerGameMode {
    /**
     * Always survival here; Minecraft tracks the mode the server sets.
     */
    private final GameType mode = GameType.SURVIVAL;
    private final ClientPacketListener connection;

    public MultiPlayerGameMode(ClientPacketListener connection) { this.connection = connection; }

    public GameType m_105295_() { return mode; }

    /** Use item: the use-item packet goes to the server, which uses the held item. */
    public InteractionResult m_233721_(Player player, InteractionHand hand) {
        connection.useItem();
        return InteractionResult.PASS;
    }

    public void m_105277_(Player player) {}
}

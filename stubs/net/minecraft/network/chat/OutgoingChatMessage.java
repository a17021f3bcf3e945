// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.network.chat;

import net.minecraft.server.level.ServerPlayer;

public interface OutgoingChatMessage {
    Component m_245730_();
    /** Delivers the decorated message to the player as a system message. */
    void m_246195_(ServerPlayer player, boolean filtered, ChatType.Bound binding);

    static OutgoingChatMessage m_247282_(PlayerChatMessage message) { return new Player(message); }

    record Player(PlayerChatMessage f_243697_) implements OutgoingChatMessage {
        @Override public Component m_245730_() { return f_243697_.m_245728_(); }
        /**
         * Ignores filtered and sends a system message; the game sends player chat and drops fully
         * filtered lines.
         */
        @Override public void m_246195_(ServerPlayer player, boolean filtered, ChatType.Bound binding) {
            player.m_213846_(binding.m_240977_(m_245730_()));
        }
    }

    record Disguised(Component f_243709_) implements OutgoingChatMessage {
        @Override public Component m_245730_() { return f_243709_; }
        @Override public void m_246195_(ServerPlayer player, boolean filtered, ChatType.Bound binding) {
            player.m_213846_(binding.m_240977_(f_243709_));
        }
    }
}

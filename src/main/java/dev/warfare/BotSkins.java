package dev.warfare;

import de.markusbordihn.easynpc.data.skin.SkinType;

import java.util.List;
import java.util.random.RandomGenerator;

import net.minecraft.server.MinecraftServer;

/**
 * Gives each spawning bot a random skin name from its team's list on the current map, stored in
 * the bot's persistent data under {@code WarfareSkin} and set as the player skin Easy NPC draws it with.
 */
final class BotSkins {
    static final String TAG = "WarfareSkin";
    /**
     * Cleared by close(). After that, spawn does nothing.
     */
    private MinecraftServer server;

    BotSkins(MinecraftServer server) {
        this.server = server;
    }

    /** A team without skins keeps the bot's default look. */
    void spawn(SoldierEntity bot, BotSkinLists lists, int team, RandomGenerator random) {
        if (server == null) return;
        List<String> names = lists.team(team);
        if (names.isEmpty()) return;
        // Each bot draws independently, so several bots of a team can wear the same name.
        String name = names.get(random.nextInt(names.size()));
        bot.getPersistentData().m_128359_(TAG, name);
        bot.getEasyNPCSkinData().setSkinType(SkinType.PLAYER_SKIN);
        bot.getEasyNPCSkinData().setSkinName(name);
    }

    void close() {
        server = null;
    }
}

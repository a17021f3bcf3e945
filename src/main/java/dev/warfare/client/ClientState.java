/*
 * Static client copy of the latest server state packet, with progression data, combatant UUID sets
 * and a timed toast notice. receive compares each incoming state with the previous one to clear
 * identities, reset the combat HUD and show XP toasts; only then does it replace state and stamp
 * receivedAt, from which seconds and fresh are derived. reset clears all of it on logout.
 */
package dev.warfare.client;

import dev.warfare.Levels;
import dev.warfare.Network;
import dev.warfare.ProgressionData;
import dev.warfare.ProgressionRules;
import dev.warfare.TeamNames;

import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;

public final class ClientState {
    private ClientState() {
    }

    public static Network.State state;
    public static ProgressionRules progressionRules = ProgressionRules.DEFAULT;

    /**
     * Refreshes an open Menu so it shows the newly parsed rules at once; the same applies to
     * progression below.
     */
    public static void progressionConfig(String json) {
        progressionRules = ProgressionRules.parse(json);
        if (Minecraft.m_91087_().f_91080_ instanceof Menu menu) {
            menu.refreshProgression();
        }
    }

    public static ProgressionData progression = ProgressionData.EMPTY;

    public static void progression(ProgressionData data) {
        progression = data;
        if (Minecraft.m_91087_().f_91080_ instanceof Menu menu) {
            menu.refreshProgression();
        }
    }

    public static Set<UUID> friendlyIds = Set.of();
    public static Set<UUID> enemyIds = Set.of();
    public static long receivedAt;

    /**
     * Combatant lists are stored only while the state is deployed and active; otherwise all
     * identity data and markers are cleared.
     */
    public static void combatants(Network.Combatants packet) {
        if (state == null || !state.deployed() || !state.active()) {
            clearIdentities();
            return;
        }
        friendlyIds = Set.copyOf(packet.friendlyIds());
        enemyIds = Set.copyOf(packet.enemyIds());
    }

    private static void clearIdentities() {
        ScoutMarkers.reset();
        friendlyIds = Set.of();
        enemyIds = Set.of();
        FriendlyMarkers.reset();
    }

    public static String notice = "";
    public static long noticeUntil;

    /**
     * A team change, or leaving deployment or the active phase, clears identities so markers from
     * the old team do not persist.
     */
    public static void receive(Network.State data) {
        if (!data.deployed()
                        || !data.active()
                        || state != null && state.team() != data.team()) {
            clearIdentities();
        }
        // The combat HUD resets when not deployed or active, or when the deployed flag changes
        // from the previous state.
        if (!data.deployed() || !data.active()
                || state != null && state.deployed() != data.deployed()) {
            CombatHud.reset();
        }
        // Captures take precedence over kills, and anything else is reported as ASSIST. For
        // example, XP going from 90 to 140 with one more kill shows "ELIMINATION  +50 XP  +<money
        // delta> credits", with the level suffix added only if Levels.forXp rises.
        if (state != null && data.xp() > state.xp()) {
            int before = Levels.forXp(state.xp()), after = Levels.forXp(data.xp());
            if (after > before) LevelUpNotification.show(after);
            toast((data.captures() > state.captures() ? "OBJECTIVE SECURED"
                    : data.kills() > state.kills() ? "ELIMINATION" : "ASSIST")
                    + "  +" + (data.xp() - state.xp()) + " XP  +"
                    + (data.money() - state.money()) + " credits"
                    + (Levels.forXp(data.xp()) > Levels.forXp(state.xp())
                    ? "  LEVEL UP: " + Levels.forXp(data.xp()) : ""));
        }
        // The prefix is 15 characters long, so substring(15) passes only the payload to
        // BoundsWarning, and such notices never become toasts.
        if (data.notice().startsWith("WARFARE_BOUNDS:")) {
            BoundsWarning.receive(data.notice().substring(15));
        } else if (!data.notice().isEmpty()) {
            toast(data.notice());
        }
        // Assigned only after the comparisons above, which need the previous state.
        state = data;
        receivedAt = System.currentTimeMillis();
        var minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ instanceof Menu menu) menu.receive(data);
        // data.open() always opens a new Menu, even if one is already showing.
        if (data.open()) minecraft.m_91152_(new Menu());
    }

    public static String teamName(int team) {
        return state == null ? TeamNames.DEFAULT.name(team) : state.teamName(team);
    }

    public static void toast(String message) {
        notice = message;
        // A toast shows for 6000 ms and replaces any notice currently showing.
        noticeUntil = System.currentTimeMillis() + 6000L;
    }

    /**
     * Counts down locally between packets. For example, 120 seconds received 7.5 s ago while
     * active and unpaused gives 120 − 7 = 113; the result never drops below 0, and when paused or
     * inactive the server value is used as is.
     */
    public static int seconds() {
        return state == null ? 0 : Math.max(0, state.seconds()
                - (state.active() && !state.paused()
                ? (int) ((System.currentTimeMillis() - receivedAt) / 1000L)
                : 0));
    }

    /**
     * True only if the last state arrived less than 10 seconds ago.
     */
    public static boolean fresh() {
        return state != null && System.currentTimeMillis() - receivedAt < 10000L;
    }

    public static void reset() {
        VoiceControls.reset();
        progressionRules = ProgressionRules.DEFAULT;
        progression = ProgressionData.EMPTY;
        SquadScreen.reset();
        AdminMenu.reset();
        TabScoreboard.reset();
        clearIdentities();
        CombatHud.reset();
        state = null;
        notice = "";
        noticeUntil = 0L;
    }
}

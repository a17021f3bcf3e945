/*
 * Checks the chat helpers and the two cohort filters. Messages adds the [WARFARE] prefix, turns
 * known command phrases into click-to-suggest parts, colours map labels and builds
 * copy-to-clipboard parts for pairing codes. ChatCohorts decides whether one chat line is visible
 * to a reader. ScoreboardCohorts splits score rows into two lists.
 */
package dev.warfare;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import org.junit.jupiter.api.Test;

class ChatRulesTest {
    /**
     * 32 lowercase hex characters, the form copyCode accepts below.
     */
    private static final String CODE = "0123456789abcdef0123456789abcdef";

    /**
     * Collects, in message order, the value of each SUGGEST_COMMAND click event found on the
     * message's components, so a test can compare the suggestions as a list.
     */
    private static List<String> suggested(Component message) {
        var out = new ArrayList<String>();
        for (Component part : message.m_7360_()) {
            ClickEvent click = part.m_7383_().m_131182_();
            // Components without a click event, or with another action, add nothing.
            if (click != null && click.m_130622_() == ClickEvent.Action.SUGGEST_COMMAND) out.add(click.m_130623_());
        }
        return out;
    }

    @Test
    void knownCommandsBecomeClickToSuggestButNotInsideLongerWords() {
        var message = Messages.error("Type /warfare play or /warfare vote <map_id>, then /warfare admin savebackup.");
        assertEquals("[WARFARE] Type /warfare play or /warfare vote <map_id>, then /warfare admin savebackup.", message.getString());
        // A placeholder such as "<map_id>" stays in the suggestion, while the sentence's trailing
        // comma and full stop do not.
        assertEquals(List.of("/warfare play", "/warfare vote <map_id>", "/warfare admin savebackup"), suggested(message));
        var link = Messages.info("Use /warfare-link in Discord.");
        // "/warfare-link" is not matched, because the command word runs on into a longer word.
        assertEquals(List.of(), suggested(link));
        // A null text falls back to "Action failed." in the error tone.
        assertEquals("[WARFARE] Action failed.", Messages.chat(null, Messages.Tone.ERROR).getString());
    }

    @Test
    void longerLabelsWinAndLabelsAreNotFoundInsideWords() {
        var labels = new LinkedHashMap<String, Integer>();
        labels.put("Red", 0xFF5555);
        labels.put("Red Team", 0xFF5555);
        labels.put("A", 0xFFAA00);
        // An empty label must never match, or it would highlight at every position.
        labels.put("", 0x123456);
        var out = Component.m_237119_();
        // "Red Team" must win over the shorter "Red", and "A" must match only as a whole word, not
        // inside "Alpha".
        Messages.appendLabels(out, "Red Team took A near Alpha", labels);
        assertEquals("Red Team took A near Alpha", out.getString());
        var highlighted = new ArrayList<String>();
        for (Component part : out.m_7360_()) if (part.m_7383_().m_131154_()) highlighted.add(part.getString());
        assertEquals(List.of("Red Team", "A"), highlighted);
        // The fourth component is expected to carry A's colour, 0xFFAA00.
        assertEquals(TextColor.m_131266_(0xFFAA00), out.m_7360_().get(3).m_7383_().m_131135_());

        var plain = Component.m_237119_();
        Messages.appendLabels(plain, "no labels", Map.of());
        // With no labels the whole text stays one gray component.
        assertEquals(1, plain.m_7360_().size());
        assertEquals(TextColor.m_131270_(ChatFormatting.GRAY), plain.m_7360_().get(0).m_7383_().m_131135_());
    }

    @Test
    void pairingCodeMustBe32LowercaseHexEvenWhenNotShown() {
        var click = Messages.copyCode(CODE).m_7383_().m_131182_();
        assertEquals(ClickEvent.Action.COPY_TO_CLIPBOARD, click.m_130622_());
        assertEquals(CODE, click.m_130623_());
        // Uppercase hex and a 31-character code are both rejected.
        assertThrows(IllegalArgumentException.class, () -> Messages.copyCode(CODE.toUpperCase()));
        assertThrows(IllegalArgumentException.class, () -> Messages.copyCode(CODE.substring(1)));
        // The code is checked even when the first argument is true and the code is not shown.
        assertThrows(IllegalArgumentException.class, () -> Messages.discordClipboard(true, "nope"));
        // With false a " [COPY CODE]" part is appended; with true it is left out.
        assertTrue(Messages.discordClipboard(false, CODE).getString().endsWith(" [COPY CODE]"));
        assertFalse(Messages.discordClipboard(true, CODE).getString().contains("COPY CODE"));
    }

    @Test
    void ghostChatInFormationStaysWithinTheTeam() {
        assertTrue(ChatCohorts.visible(false, false, true, 0, 1), "living players all read each other");
        assertFalse(ChatCohorts.visible(true, false, false, 0, 0), "living players never read ghosts");
        assertTrue(ChatCohorts.visible(true, true, false, 0, 1));
        // With all three flags set, the two numbers must be equal and not -1; with the third flag
        // clear, as on the line above, unequal numbers still pass.
        assertTrue(ChatCohorts.visible(true, true, true, 1, 1));
        assertFalse(ChatCohorts.visible(true, true, true, 0, 1));
        assertFalse(ChatCohorts.visible(true, true, true, -1, -1));
    }

    @Test
    void scoreboardSplitsBotsAndTeamMembersFromTeamlessHumans() {
        var bot = new Network.ScoreRow(UUID.randomUUID(), "bot", -1, 0, true, 0, 0, 0, 0, 0);
        var soldier = new Network.ScoreRow(UUID.randomUUID(), "ann", 1, 3, false, 0, 0, 0, 0, 0);
        var lobby = new Network.ScoreRow(UUID.randomUUID(), "bob", -1, 2, false, 0, 0, 0, 0, 0);
        var rows = List.of(bot, soldier, lobby);
        // Passing true selects the bot row and the team member; passing false selects only the
        // teamless human.
        assertEquals(List.of(bot, soldier), ScoreboardCohorts.select(rows, true));
        assertEquals(List.of(lobby), ScoreboardCohorts.select(rows, false));
    }
}

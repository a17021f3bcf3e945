/*
 * Builds styled chat components for the mod. chat puts a bracketed WARFARE wordmark in front of a
 * message and turns each matched /warfare command into a clickable suggestion. The text between
 * commands goes through styledText, which collects team and zone labels from the running Warfare
 * instance, and appendLabels, which colours them. The compact variants drop the prefix. copyCode
 * and discordClipboard build pairing-code messages and reject any code that is not 32 lowercase
 * hex characters.
 */
package dev.warfare;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;

public final class Messages {
    public enum Tone { INFO, SUCCESS, WARNING, ERROR }

    /**
     * The negative lookahead stops a match inside a longer word, so "/warfare-link" is not made
     * clickable. A listed subcommand is included when it follows; for example, "/warfare vote
     * <map_id>" matches as one command, placeholder included.
     */
    private static final Pattern COMMAND = Pattern.compile(
            "/warfare(?![-a-zA-Z0-9_])(?: admin (?:savebackup|reloadworld)| party accept| vehicle allowbots| vote(?: <map_id>)?| discord(?: (?:link|unlink|status))?| play| leave)?");

    /** Builds a player's chat name from decorations with a hover title, the level and the plain name. */
    public static MutableComponent playerName(String decorations, String title,
                                              int level, Component plainName, int color) {
        // The decorations are drawn bold in the given colour with the title on hover, followed by
        // the level and the plain name in gray 0xAAAAAA.
        return Component.m_237119_()
                .m_7220_(Component.m_237113_("[" + decorations + "] ").m_130938_(style -> style
                        .m_178520_(color)
                        .m_131136_(true)
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_(title)))))
                .m_7220_(Component.m_237113_("Lv " + level + " \u00b7 ")
                        .m_130938_(style -> style.m_178520_(0xAAAAAA)))
                .m_7220_(plainName.m_6881_().m_130938_(style -> style.m_178520_(0xAAAAAA)));
    }

    /** The WARFARE wordmark in alternating dark and light green bold letters. */
    public static MutableComponent brand() {
        MutableComponent wordmark = Component.m_237119_();
        String text = "WARFARE";
        // Letters at even indexes (W, R, A, E) are dark green and those at odd indexes (A, F, R)
        // are light green, each one bold.
        for (int i = 0; i < text.length(); i++) {
            wordmark.m_7220_(Component.m_237113_(text.substring(i, i + 1))
                    .m_130944_(i % 2 == 0 ? ChatFormatting.DARK_GREEN : ChatFormatting.GREEN, ChatFormatting.BOLD));
        }
        return wordmark;
    }

    private static void styledText(MutableComponent out, String text) {
        LinkedHashMap<String, Integer> labels = new LinkedHashMap<>();
        Warfare game = Warfare.INSTANCE;
        // When there is no running instance, the label map stays empty and appendLabels prints the
        // whole text gray.
        if (game != null) {
            // Team index 0 gets red and team index 1 gets blue, for both the full name and the
            // short name. Zones are added afterwards, so a zone with the same name as a team ends
            // up orange.
            for (int i = 0; i < 2; i++) {
                int color = i == 0 ? 0xFF5555 : 0x5555FF;
                labels.put(game.teamNames().name(i), color);
                labels.put(game.teamNames().shortName(i), color);
            }
            for (Warfare.Zone zone : game.arenaZones()) labels.put(zone.name, 0xFFAA00);
        }
        appendLabels(out, text, labels);
    }

    static void appendLabels(MutableComponent out, String text, Map<String, Integer> labels) {
        if (labels.isEmpty()) {
            out.m_7220_(Component.m_237113_(text).m_130940_(ChatFormatting.GRAY));
            return;
        }
        // Empty labels are dropped because they would match everywhere. Longer labels come first
        // in the alternation, so at a given position "Red Team" wins over "Red".
        String alternation = labels.keySet().stream()
                .filter(label -> !label.isEmpty())
                .sorted(Comparator.comparingInt(String::length).reversed())
                .map(Pattern::quote)
                .collect(Collectors.joining("|"));
        // The lookarounds reject neighbouring letters, digits and underscores, so "Red" is
        // highlighted in "Red won" but not in "Reddish".
        Matcher found = Pattern.compile(
                "(?<![\\p{L}\\p{N}_])(?:" + alternation + ")(?![\\p{L}\\p{N}_])").matcher(text);
        int cursor = 0;
        while (found.find()) {
            out.m_7220_(Component.m_237113_(text.substring(cursor, found.start()))
                    .m_130940_(ChatFormatting.GRAY));
            // Each alternative is an exact quoted key, so the matched text always finds its colour
            // in the map.
            int color = labels.get(found.group());
            out.m_7220_(Component.m_237113_(found.group()).m_130938_(style ->
                    style.m_178520_(color).m_131136_(true)));
            cursor = found.end();
        }
        // Whatever follows the last label is appended in gray, even when it is empty.
        out.m_7220_(Component.m_237113_(text.substring(cursor)).m_130940_(ChatFormatting.GRAY));
    }

    public static MutableComponent info(String message) { return chat(message, Tone.INFO); }

    public static MutableComponent success(String message) { return chat(message, Tone.SUCCESS); }

    public static MutableComponent warning(String message) { return chat(message, Tone.WARNING); }

    public static MutableComponent error(String message) { return chat(message, Tone.ERROR); }

    public static MutableComponent chat(String message, Tone tone) {
        MutableComponent out = Component.m_237113_("[")
                .m_130940_(ChatFormatting.GRAY)
                .m_7220_(brand())
                .m_7220_(Component.m_237113_("] ").m_130940_(ChatFormatting.GRAY));
        // A null message shows as "Action failed." instead of throwing.
        String body = message == null ? "Action failed." : message;
        Matcher found = COMMAND.matcher(body);
        int cursor = 0;
        while (found.find()) {
            // Each stretch of text between commands is labelled on its own, so a command never
            // gets label colouring.
            styledText(out, body.substring(cursor, found.start()));
            String command = found.group();
            // Clicking puts the exact matched command into the chat input without sending it.
            out.m_7220_(Component.m_237113_(command).m_130938_(style -> style
                    .m_131140_(ChatFormatting.GRAY)
                    .m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, command))
                    .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                            Component.m_237113_("Click to prepare this command").m_130940_(ChatFormatting.GRAY)))));
            cursor = found.end();
        }
        styledText(out, body.substring(cursor));
        return out;
    }

    /** Plain aqua text without the chat prefix. */
    public static MutableComponent compact(String message) { return Component.m_237113_(message == null ? "Action failed." : message).m_130940_(ChatFormatting.AQUA); }

    /**
     * Unlike the one-argument form, the colour comes from the tone through color.
     */
    public static MutableComponent compact(String message, Tone tone) {
        return Component.m_237113_(message == null ? "Action failed." : message).m_130940_(color(tone));
    }

    public static MutableComponent compact(Component message) { return message.m_6881_().m_130940_(ChatFormatting.AQUA); }

    public static MutableComponent copyCode(String code) {
        // Only exactly 32 lowercase hex characters pass; uppercase or shorter codes throw.
        if (code == null || !code.matches("[a-f0-9]{32}")) throw new IllegalArgumentException("Invalid pairing code");
        return Component.m_237113_(" [COPY CODE]").m_130938_(style -> style
                .m_131140_(ChatFormatting.GRAY)
                .m_131136_(true)
                .m_131142_(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, code))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                        Component.m_237113_("Copy your private five-minute Discord pairing code")
                                .m_130940_(ChatFormatting.GRAY))));
    }

    public static MutableComponent discordClipboard(boolean copied, String code) {
        if (code == null || !code.matches("[a-f0-9]{32}")) throw new IllegalArgumentException("Invalid pairing code");
        // The code is checked even when copied is true and the code is not shown. The warning
        // variant adds the COPY CODE button as a fallback.
        return copied
                ? success("Discord pairing code copied to clipboard. Paste it into /warfare-link in Discord within five minutes.")
                : warning("Clipboard unavailable. In Discord use /warfare-link within five minutes; click COPY CODE to copy your private code.").m_7220_(copyCode(code));
    }

    /**
     * The switch covers all four tones, so every Tone maps to a colour.
     */
    private static ChatFormatting color(Tone tone) {
        return switch (tone) {
            case SUCCESS -> ChatFormatting.GREEN;
            case WARNING -> ChatFormatting.GOLD;
            case ERROR -> ChatFormatting.RED;
            case INFO -> ChatFormatting.GRAY;
        };
    }

    private Messages() {}
}

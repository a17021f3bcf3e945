package dev.warfare;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Private squads of up to four players, kept in {@code config/warfare/squads.json}. A squad is
 * joined with its leader's private code or by the leader's invitation (valid five minutes). When
 * the leader leaves, the squad closes. Rule breaks throw IllegalArgumentException with a message
 * for the player; a failed write throws IOException and changes nothing.
 */
final class SquadRegistry {
    static final int MEMBERS = 4;
    static final int NAME = 32;
    /**
     * 5 × 60,000 = 300,000 ms.
     */
    static final long INVITE_MILLIS = 5 * 60_000;

    /** The leader is always a member; the code is 24 upper-case hex digits. */
    record Squad(UUID id, String name, UUID leader, List<UUID> members, String code) {
        Squad {
            // Copied first, so later changes to the caller's list cannot undo the checks. A null
            // element makes List.copyOf throw NullPointerException, not IllegalArgumentException.
            members = List.copyOf(members);
            if (id == null || leader == null || !validName(name) || code == null || !code.matches("[A-F0-9]{24}")
                    || members.isEmpty() || members.size() > MEMBERS || !members.contains(leader)
                    || new HashSet<>(members).size() != members.size())
                throw new IllegalArgumentException("Invalid squad");
        }

        Squad withMembers(List<UUID> members) {
            return new Squad(id, name, leader, members, code);
        }
    }

    record Invite(UUID squad, UUID from, long expires) {
    }

    private record Stored(List<Squad> squads) {
    }

    private static final SecureRandom CODES = new SecureRandom();
    private final Path file;
    private final Map<UUID, Squad> squads = new LinkedHashMap<>();
    private final Map<UUID, Invite> invites = new HashMap<>();

    /** Reads the saved squads; a damaged file (or a player in two squads) throws. */
    SquadRegistry(Path storage) throws IOException {
        file = storage.resolve("squads.json");
        if (!Files.exists(file)) return;
        Stored stored = new Gson().fromJson(Files.readString(file), Stored.class);
        var seen = new HashSet<UUID>();
        // An empty file reads as null and gives no squads.
        for (Squad squad : stored == null || stored.squads() == null ? List.<Squad>of() : stored.squads()) {
            if (squad == null) throw new IOException("Damaged squad storage");
            // A player in two squads would make of() ambiguous, because it returns the first
            // match.
            for (UUID member : squad.members()) if (!seen.add(member)) throw new IOException("A player is in two saved squads");
            squads.put(squad.id(), squad);
        }
    }

    /** The player's squad, or null. */
    Squad of(UUID player) {
        for (Squad squad : squads.values()) if (squad.members().contains(player)) return squad;
        return null;
    }

    List<Squad> snapshot() {
        return List.copyOf(squads.values());
    }

    Squad create(UUID player, String name) throws IOException {
        String trimmed = name == null ? "" : name.strip();
        if (!validName(trimmed)) throw new IllegalArgumentException("Squad names must be 1–" + NAME + " printable characters");
        requireFree(player);
        String code;
        // Codes carry 96 random bits, so a retry is rare. The loop keeps codes unique, which
        // byCode relies on.
        do code = newCode(); while (byCode(code) != null);
        Squad squad = new Squad(UUID.randomUUID(), trimmed, player, List.of(player), code);
        // Changes are built on a copy and become live only after commit writes them.
        var next = new LinkedHashMap<>(squads);
        next.put(squad.id(), squad);
        commit(next);
        // An invitation can no longer be accepted by someone who now leads a squad.
        invites.remove(player);
        return squad;
    }

    Squad join(UUID player, String code) throws IOException {
        // Codes are accepted in any case and with surrounding spaces, for example " a1b2… "
        // becomes "A1B2…".
        String wanted = code == null ? "" : code.strip().toUpperCase(Locale.ROOT);
        if (!wanted.matches("[A-F0-9]{24}")) throw new IllegalArgumentException("Squad codes are 24 letters A-F and digits");
        requireFree(player);
        Squad squad = byCode(wanted);
        if (squad == null) throw new IllegalArgumentException("No squad has that code");
        return add(squad, player);
    }

    /** The leader invites a player who is in no squad; a new invitation replaces an older one. */
    void invite(UUID from, UUID to, long now) {
        Squad squad = of(from);
        if (squad == null || !squad.leader().equals(from)) throw new IllegalArgumentException("Only a squad leader can invite");
        if (from.equals(to)) throw new IllegalArgumentException("You cannot invite yourself");
        if (of(to) != null) throw new IllegalArgumentException("That player is already in a squad");
        if (squad.members().size() >= MEMBERS) throw new IllegalArgumentException("Squad is full");
        // Example: now = 1,000,000 gives expires = 1,300,000. The invitation is valid while now <
        // expires.
        invites.put(to, new Invite(squad.id(), from, now + INVITE_MILLIS));
    }

    /** The player's unexpired invitation to a squad that still exists, or null. */
    Invite invite(UUID player, long now) {
        Invite invite = invites.get(player);
        if (invite == null) return null;
        // Invitations that expired or whose squad closed are dropped lazily, on lookup.
        if (now >= invite.expires() || !squads.containsKey(invite.squad())) {
            invites.remove(player);
            return null;
        }
        return invite;
    }

    Squad accept(UUID player, long now) throws IOException {
        Invite invite = invite(player, now);
        if (invite == null) throw new IllegalArgumentException("No squad invitation to accept");
        requireFree(player);
        // The lookup above confirmed the squad exists. add still checks for room, since the squad
        // may have filled after the invitation was made.
        Squad squad = add(squads.get(invite.squad()), player);
        // Removed only after the write succeeded, so a failed write leaves the invitation to
        // retry.
        invites.remove(player);
        return squad;
    }

    /** A member leaves; when the leader leaves, the squad closes. */
    void leave(UUID player) throws IOException {
        Squad squad = of(player);
        if (squad == null) throw new IllegalArgumentException("You are not in a squad");
        if (squad.leader().equals(player)) {
            close(player);
            return;
        }
        var members = new ArrayList<>(squad.members());
        // player is a UUID, so this is remove(Object) by value, not removal by index.
        members.remove(player);
        var next = new LinkedHashMap<>(squads);
        next.put(squad.id(), squad.withMembers(members));
        commit(next);
    }

    /** Only the leader closes a squad; every member is released and its invitations lapse. */
    void close(UUID player) throws IOException {
        Squad squad = of(player);
        if (squad == null || !squad.leader().equals(player)) throw new IllegalArgumentException("Only the squad leader can close the squad");
        var next = new LinkedHashMap<>(squads);
        next.remove(squad.id());
        commit(next);
        // Pruned only after the write succeeded. A failed write keeps both the squad and its
        // invitations.
        invites.values().removeIf(invite -> invite.squad().equals(squad.id()));
    }

    private Squad add(Squad squad, UUID player) throws IOException {
        // This one check covers both code joins and accepted invitations.
        if (squad.members().size() >= MEMBERS) throw new IllegalArgumentException("Squad is full");
        var members = new ArrayList<>(squad.members());
        members.add(player);
        Squad joined = squad.withMembers(members);
        var next = new LinkedHashMap<>(squads);
        next.put(squad.id(), joined);
        commit(next);
        return joined;
    }

    private void requireFree(UUID player) {
        if (of(player) != null) throw new IllegalArgumentException("Leave your current squad first");
    }

    private Squad byCode(String code) {
        for (Squad squad : squads.values()) if (squad.code().equals(code)) return squad;
        return null;
    }

    /** Written before memory changes, so a failed write leaves the squads as they were. */
    private void commit(Map<UUID, Squad> next) throws IOException {
        Battlefields.write(file, new Gson().toJson(new Stored(List.copyOf(next.values()))));
        squads.clear();
        squads.putAll(next);
    }

    private static String newCode() {
        byte[] bytes = new byte[12];
        CODES.nextBytes(bytes);
        var code = new StringBuilder();
        // 12 bytes give 24 hex digits, as the Squad pattern requires. A negative byte prints
        // unsigned, for example -1 as "FF".
        for (byte value : bytes) code.append(String.format(Locale.ROOT, "%02X", value));
        return code.toString();
    }

    private static boolean validName(String name) {
        // length counts UTF-16 units, so a name of 32 such units passes, even if some pairs form
        // one character.
        return name != null && !name.isBlank() && name.length() <= NAME && name.chars().noneMatch(Character::isISOControl);
    }
}

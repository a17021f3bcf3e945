package dev.warfare;

/** Decides whether a chat message is visible to a receiver. */
public final class ChatCohorts {
    public static boolean visible(boolean senderGhost, boolean receiverGhost) {
        return senderGhost == receiverGhost;
    }

    /**
     * Ghost messages in formation are only visible to ghosts on the same valid team; otherwise
     * only the ghost state has to match.
     */
    public static boolean visible(boolean senderGhost, boolean receiverGhost,
            boolean formation, int senderTeam, int receiverTeam) {
        return visible(senderGhost, receiverGhost)
                && (!senderGhost || !formation
                || senderTeam >= 0 && senderTeam < 2 && senderTeam == receiverTeam);
    }

    private ChatCohorts() {
    }
}

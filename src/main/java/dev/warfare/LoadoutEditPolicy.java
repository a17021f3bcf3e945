package dev.warfare;

/** Loadouts are edited in the lobby, or in a match while dead or waiting to respawn. */
public final class LoadoutEditPolicy {
    public static boolean allowed(boolean deployed, boolean dead, boolean waitingRespawn) {
        // Outside a match editing is always allowed. While deployed, only death or a pending
        // respawn allows it.
        return !deployed || dead || waitingRespawn;
    }

    private LoadoutEditPolicy() {
    }
}

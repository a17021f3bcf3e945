package dev.warfare;

/** Which kills count toward gun and vehicle challenges and per-gun kill totals. */
final class GunKillCredit {
    /** Only enemy kills during a live, unpaused match; self-kills and team kills never count. */
    static boolean eligible(boolean active, boolean paused, int killerTeam, int victimTeam, boolean selfKill) {
        // Both teams must be 0 or 1. A -1 or any other value on either side never counts.
        return active && !paused && !selfKill && killerTeam >= 0 && killerTeam < 2
                && victimTeam >= 0 && victimTeam < 2 && killerTeam != victimTeam;
    }

    /** The catalog index of the gun for a kill by the killer's own bullet, or -1 (not a gun kill, or a gun outside the catalog). */
    static int weapon(boolean ownBullet, String gunId) {
        // A null gunId or a kill not from the killer's own bullet gives -1.
        return ownBullet && gunId != null ? ProgressionCatalog.gunId(gunId) : -1;
    }

    private GunKillCredit() {
    }
}

package dev.warfare;

import net.minecraft.world.phys.Vec3;

/** Lobby rules shared by Warfare and the world cycle. */
final class LobbyPolicy {
    /** Lobby blocks can only be broken by creative players. */
    static boolean blocksProtected(boolean inLobby, boolean creative) {
        return inLobby && !creative;
    }

    /** A loadout is in use while deployed or while testing it in the lobby, alive and not spectating or editing. */
    static boolean usable(boolean deployed, boolean inLobby, boolean editing, boolean alive, boolean spectator) {
        // Editing, death or spectating each rule out use, even while deployed.
        return (deployed || inLobby) && !editing && alive && !spectator;
    }

    /** A living player already in the lobby, and not held there by the world cycle, stays where they are. */
    static boolean preserveResident(boolean inLobby, boolean alive, boolean hasReturnPoint) {
        // A return point means the world cycle holds the player, so they are moved even when alive
        // in the lobby.
        return inLobby && alive && !hasReturnPoint;
    }

    /** Players outside the lobby, or dead, are moved there; map editors stay in their editor. */
    static boolean transferToLobby(boolean inLobby, boolean alive, boolean editing) {
        // Editing overrides everything, so an editor outside the lobby is never moved here.
        return !editing && (!inLobby || !alive);
    }

    /** A lobby player who fell below the world's bottom is put back at the lobby spawn. */
    static boolean recoverFromVoid(Vec3 position, int minBuildHeight) {
        // The check is strictly below: a position exactly at minBuildHeight is not recovered.
        return position.f_82480_ < minBuildHeight;
    }

    private LobbyPolicy() {
    }
}

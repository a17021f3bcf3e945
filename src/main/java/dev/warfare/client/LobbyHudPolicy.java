package dev.warfare.client;

public final class LobbyHudPolicy {
  /** The vanilla HUD is kept only for a creative player in the lobby. */
  public static boolean vanilla(boolean inLobby, boolean creative) {
    return inLobby && creative;
  }

  private LobbyHudPolicy() {}
}

// Stand-in for Easy NPC: only the members this mod calls.
package de.markusbordihn.easynpc.data.skin;

/** Where an NPC's skin comes from: its default look, or the skin of the player it names. */
public enum SkinType {
    DEFAULT,
    PLAYER_SKIN
}

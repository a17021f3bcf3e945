// Stand-in for Easy NPC: only the members this mod calls.
package de.markusbordihn.easynpc.data.display;

public enum NameVisibilityType {
    NEVER
}

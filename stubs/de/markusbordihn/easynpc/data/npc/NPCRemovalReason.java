// Stand-in for Easy NPC: only the members this mod calls.
package de.markusbordihn.easynpc.data.npc;

public enum NPCRemovalReason {
    DELETED
}

// Stand-in for Easy NPC: only the members this mod calls.
package de.markusbordihn.easynpc.entity.easynpc.npc.standard;

public class HumanoidNPC {
}

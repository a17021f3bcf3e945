// Stand-in for Easy NPC: only the members this mod calls.
package de.markusbordihn.easynpc.api.npc.base;

public class HumanoidBase {
}

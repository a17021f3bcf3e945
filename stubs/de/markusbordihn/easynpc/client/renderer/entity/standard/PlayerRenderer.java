// Stand-in for Easy NPC: only the members this mod calls.
package de.markusbordihn.easynpc.client.renderer.entity.standard;

public class PlayerRenderer {
}

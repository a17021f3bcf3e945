// Stand-in for Forge 47: only the members this mod calls.
package net.minecraftforge.event.entity.living;

public class LivingDropsEvent {
}

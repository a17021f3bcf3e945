// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.inventory;

/** The open container of a player; nothing is synchronised here. */
public class AbstractContainerMenu {
    /**
     * The id is dropped; the game's menu keeps it as containerId.
     */
    public AbstractContainerMenu(int containerId) {}

    /** broadcastChanges */
    public void m_38946_() { }
}

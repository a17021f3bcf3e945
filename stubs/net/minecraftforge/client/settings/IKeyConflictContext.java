// Stand-in for Forge 47: only the members this mod calls.
package net.minecraftforge.client.settings;

public interface IKeyConflictContext {
}

// Stand-in for Forge 47: only the members this mod calls.
package net.minecraftforge.registries;

public class ForgeRegistries {
    public static class ENTITY_TYPES {
    }
    public static class Keys {
    }
}

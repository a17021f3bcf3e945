// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL(0, "survival"), CREATIVE(1, "creative"), ADVENTURE(2, "adventure"), SPECTATOR(3, "spectator");

    private final String name;

    GameType(int id, String name) {
        // The id is dropped; Minecraft stores it.
        this.name = name;
    }

    public String m_46405_() {return name;}

    public static GameType m_46402_(String name, GameType fallback) {
        for (GameType type : values()) if (type.name.equals(name)) return type;
        return fallback;
    }
}

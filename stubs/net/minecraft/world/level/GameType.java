// Plain stand-in for the host's (Minecraft's) GameType: a player's game mode.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL(0, "survival"),
    CREATIVE(1, "creative"),
    ADVENTURE(2, "adventure"),
    SPECTATOR(3, "spectator");

    private final int id;
    private final String name;

    GameType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /** getName: e.g. "survival". */
    public String m_46405_() {
        return name;
    }

    /** byName(name, fallback). */
    public static GameType m_46402_(String name, GameType fallback) {
        for (GameType type : values()) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        return fallback;
    }
}

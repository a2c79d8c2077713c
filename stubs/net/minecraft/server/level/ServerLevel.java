// Plain stand-in for the host's (Minecraft's) ServerLevel: a level on the server, with its saved data.
package net.minecraft.server.level;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final DimensionDataStorage dataStorage;

    public ServerLevel(DimensionDataStorage dataStorage) {
        this.dataStorage = dataStorage;
    }

    /** getDataStorage. */
    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }
}

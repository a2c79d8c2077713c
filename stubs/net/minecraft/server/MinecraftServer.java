// Plain stand-in for the host's (Minecraft's) MinecraftServer: the integrated server with its world folder.
package net.minecraft.server;

import java.nio.file.Path;

import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final Path worldFolder;
    private int tickCount;

    public MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder;
    }

    /** getWorldPath. */
    public Path m_129843_(LevelResource resource) {
        return worldFolder.resolve(resource.m_78187_()).normalize();
    }

    /** getTickCount. */
    public int m_129921_() {
        return tickCount;
    }
}

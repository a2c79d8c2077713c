// Plain stand-in for the host's (Forge's) ServerLifecycleHooks: the server that is currently running.
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    private ServerLifecycleHooks() {
    }

    /** The running server, or null when none is running. */
    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /** Host side: the host sets the server when it starts and null when it has stopped. */
    public static void setCurrentServer(MinecraftServer server) {
        currentServer = server;
    }
}

// Plain stand-in for the host's (Forge's) NetworkRegistry: makes channels; also the host's link to the local client's player.
package net.minecraftforge.network;

import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkRegistry {
    private static ServerPlayer localPlayer;
    private static Consumer<Object> clientPacketListener = packet -> {
    };

    private NetworkRegistry() {
    }

    /**
     * A channel of the given name. Client and server run the same code here, so the peer's version is this
     * version; the channel only carries packets if both sides accept it.
     */
    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
                                                 Predicate<String> clientAcceptedVersions,
                                                 Predicate<String> serverAcceptedVersions) {
        String version = networkProtocolVersion.get();
        // Forge throws when a channel name is already registered. This stub makes a new channel on
        // every call and checks no names.
        return new SimpleChannel(name, clientAcceptedVersions.test(version) && serverAcceptedVersions.test(version));
    }

    /**
     * Host side: the server's player for the local client (null when there is none). Packets the server sends to
     * this player are handled on the client; packets the client sends arrive at the server from this player.
     */
    public static void setLocalPlayer(ServerPlayer player) {
        localPlayer = player;
    }

    /** Host side: the server's player for the local client, or null. */
    public static ServerPlayer localPlayer() {
        return localPlayer;
    }

    /** Host side: told about every packet that reaches the client, just before it is handled. */
    public static void setClientPacketListener(Consumer<Object> listener) {
        clientPacketListener = listener == null ? packet -> {
        } : listener;
    }

    /** Host side: passes a packet that reached the client to the listener. */
    public static void reachedClient(Object packet) {
        clientPacketListener.accept(packet);
    }
}

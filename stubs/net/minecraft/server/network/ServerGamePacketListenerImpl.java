// Plain stand-in for the host's (Minecraft's) ServerGamePacketListenerImpl: a player's connection (vanilla packets go nowhere: the host copies the state they carry to its client).
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    /** player. */
    public final ServerPlayer f_9743_;
    private final MinecraftServer server;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.f_9743_ = player;
    }

    /** send: nothing to do, as the host hands the local client the inventory, menu and position itself. */
    public void m_9829_(Packet<?> packet) {
    }

    /** teleport: moves the player within its level. */
    public void m_9774_(double x, double y, double z, float yRot, float xRot) {
        // Unlike Minecraft, no position packet is sent or awaited.
        f_9743_.m_7678_(x, y, z, yRot, xRot);
    }
}

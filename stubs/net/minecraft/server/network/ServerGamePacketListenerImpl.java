// Plain stand-in for the host's (Minecraft's) ServerGamePacketListenerImpl: a player's connection, keeping sent packets.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    /** player. */
    public final ServerPlayer f_9743_;
    private final MinecraftServer server;
    private final List<Packet<?>> sentPackets = new ArrayList<>();

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.f_9743_ = player;
    }

    /** send: the packet is kept in the order sent. */
    public void m_9829_(Packet<?> packet) {
        sentPackets.add(packet);
    }

    /** teleport: moves the player within its level. */
    public void m_9774_(double x, double y, double z, float yRot, float xRot) {
        f_9743_.m_7678_(x, y, z, yRot, xRot);
    }

    /** host: every packet sent to this player so far. */
    public List<Packet<?>> sentPackets() {
        return Collections.unmodifiableList(sentPackets);
    }

    /** host: the server this connection belongs to. */
    public MinecraftServer server() {
        return server;
    }
}

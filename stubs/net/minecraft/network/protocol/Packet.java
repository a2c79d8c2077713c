// Plain stand-in for the host's (Minecraft's) Packet: a message sent over a connection to a listener.
package net.minecraft.network.protocol;

public interface Packet<T> {
}

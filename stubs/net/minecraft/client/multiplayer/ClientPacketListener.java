// Plain stand-in for the host's (Minecraft's) ClientPacketListener: the client's connection to the server.
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;

public class ClientPacketListener {
    private final Consumer<String> commandSink;
    private Runnable containerCloser;

    /** Host side: commands sent are handed to the sink (the server's command dispatcher in this process). */
    public ClientPacketListener(Consumer<String> commandSink) {
        this.commandSink = commandSink;
    }

    /** sendCommand: a command typed without its leading slash. */
    public void m_246623_(String command) {
        if (commandSink != null) {
            commandSink.accept(command);
        }
    }

    /** Host side: what runs when the local player closes a container (the server side closes its menu). */
    public void setContainerCloser(Runnable closer) {
        this.containerCloser = closer;
    }

    /** Host side: tells the server that the local player closed the open container. */
    public void closeContainer() {
        if (containerCloser != null) {
            containerCloser.run();
        }
    }
}

// Plain stand-in for the host's (Forge's) NetworkEvent: carries the Context handed to a packet handler.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent {
    private NetworkEvent() {
    }

    /** Where a received packet came from and how its handling went. */
    public static class Context {
        private final NetworkDirection direction;
        private final ServerPlayer sender;
        private boolean packetHandled;

        /** Host side: a context for a packet travelling in the given direction (sender null towards the client). */
        public Context(NetworkDirection direction, ServerPlayer sender) {
            this.direction = direction;
            this.sender = sender;
        }

        /** The player who sent the packet to the server, or null on the client. */
        public ServerPlayer getSender() {
            return sender;
        }

        /** Runs the work on the main thread; in this one-threaded host that is right away. */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            try {
                work.run();
                return CompletableFuture.completedFuture(null);
            } catch (RuntimeException exception) {
                return CompletableFuture.failedFuture(exception);
            }
        }

        public void setPacketHandled(boolean packetHandled) {
            this.packetHandled = packetHandled;
        }
    }
}

// Plain stand-in for the host's (Forge's) SimpleChannel: encodes packets into a FriendlyByteBuf and handles them on the other side.
package net.minecraftforge.network.simple;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;

import com.mojang.logging.LogUtils;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;

/**
 * Client and integrated server share one process: a packet is encoded when sent and decoded and handled on the
 * other side straight after. A packet sent while another is being handled waits until that one is done.
 */
public class SimpleChannel {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Queue<Runnable> PENDING = new ArrayDeque<>();
    private static boolean delivering;

    private final ResourceLocation name;
    private final boolean compatible;
    private final Map<Class<?>, Message<?>> byClass = new HashMap<>();
    private final Map<Integer, Message<?>> byId = new HashMap<>();

    /** Host side: made by NetworkRegistry.newSimpleChannel. */
    public SimpleChannel(ResourceLocation name, boolean compatible) {
        this.name = name;
        this.compatible = compatible;
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, id, direction);
    }

    /** Sends a packet from the server to the target's players; only the local client's player has a client. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        for (ServerPlayer player : target.players()) {
            // Only the local client's player gets the packet; Forge sends it over the network to
            // any connected player in the target.
            if (player != null && player == NetworkRegistry.localPlayer()) {
                transmit(message, NetworkDirection.PLAY_TO_CLIENT, null);
            }
        }
    }

    /** Sends a packet from the local client to the server, as the local client's player. */
    public <M> void sendToServer(M message) {
        ServerPlayer sender = NetworkRegistry.localPlayer();
        if (sender == null) {
            LOGGER.warn("No server connection for {} packet {}", name, message.getClass().getSimpleName());
            return;
        }
        transmit(message, NetworkDirection.PLAY_TO_SERVER, sender);
    }

    private <M> void transmit(M message, NetworkDirection direction, ServerPlayer sender) {
        @SuppressWarnings("unchecked")
        Message<M> entry = (Message<M>) byClass.get(message.getClass());
        // A channel whose version checks failed drops every packet here, whereas Forge refuses the
        // connection when channel versions do not match.
        if (!compatible || entry == null || entry.direction != direction) {
            LOGGER.warn("Dropping {} packet {} sent {}", name, message.getClass().getSimpleName(), direction);
            return;
        }
        FriendlyByteBuf out = new FriendlyByteBuf(Unpooled.buffer());
        out.writeByte(entry.id);
        entry.encoder.accept(message, out);
        byte[] wire = new byte[out.readableBytes()];
        out.readBytes(wire);
        out.release();
        deliver(() -> receive(wire, direction, sender));
    }

    private void receive(byte[] wire, NetworkDirection direction, ServerPlayer sender) {
        FriendlyByteBuf in = new FriendlyByteBuf(Unpooled.wrappedBuffer(wire));
        Message<?> entry = byId.get((int) in.readUnsignedByte());
        if (entry == null) {
            LOGGER.warn("Unknown packet id on {}", name);
            return;
        }
        handle(entry, in, direction, sender);
    }

    private <M> void handle(Message<M> entry, FriendlyByteBuf in, NetworkDirection direction, ServerPlayer sender) {
        M message = entry.decoder.apply(in);
        if (direction == NetworkDirection.PLAY_TO_CLIENT) {
            NetworkRegistry.reachedClient(message);
        }
        NetworkEvent.Context context = new NetworkEvent.Context(direction, sender);
        entry.consumer.accept(message, () -> context);
    }

    /**
     * Forge hands packets to the network and handles them later on the receiving side; here
     * delivery runs inside the send call, and a packet sent during handling waits in PENDING until
     * the current one returns.
     */
    private static void deliver(Runnable delivery) {
        PENDING.add(delivery);
        if (delivering) {
            return;
        }
        delivering = true;
        try {
            Runnable next;
            while ((next = PENDING.poll()) != null) {
                try {
                    next.run();
                } catch (RuntimeException exception) {
                    LOGGER.error("Error handling a packet", exception);
                }
            }
        } finally {
            delivering = false;
        }
    }

    private record Message<M>(int id, NetworkDirection direction, BiConsumer<M, FriendlyByteBuf> encoder,
                              Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
    }

    /** Collects how one packet type is written, read and handled. */
    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int id;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder = (message, buffer) -> {
        };
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer = (message, context) -> {
        };

        MessageBuilder(SimpleChannel channel, Class<M> type, int id, NetworkDirection direction) {
            this.channel = channel;
            this.type = type;
            this.id = id;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        /** The handler runs on the main thread; the packet counts as handled afterwards. */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            this.consumer = (message, context) -> {
                context.get().enqueueWork(() -> handler.accept(message, context));
                context.get().setPacketHandled(true);
            };
            return this;
        }

        public void add() {
            if (id < 0 || id > 255 || channel.byId.containsKey(id)) {
                throw new IllegalStateException("Bad or duplicate packet id " + id + " on " + channel.name);
            }
            if (decoder == null) {
                throw new IllegalStateException("No decoder for packet " + type.getSimpleName());
            }
            Message<M> message = new Message<>(id, direction, encoder, decoder, consumer);
            channel.byClass.put(type, message);
            channel.byId.put(id, message);
        }
    }
}

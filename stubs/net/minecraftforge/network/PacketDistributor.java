// Plain stand-in for the host's (Forge's) PacketDistributor: picks the players a server packet goes to.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

public class PacketDistributor<T> {
    /** One player. */
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(player -> {
        List<ServerPlayer> players = new ArrayList<>();
        if (player != null) {
            players.add(player);
        }
        return players;
    });

    private final Function<T, List<ServerPlayer>> recipients;

    private PacketDistributor(Function<T, List<ServerPlayer>> recipients) {
        this.recipients = recipients;
    }

    /** A target for the given argument (for PLAYER, the player). */
    public PacketTarget with(Supplier<T> argument) {
        return new PacketTarget(() -> recipients.apply(argument.get()));
    }

    /** Where one packet is sent. */
    public static class PacketTarget {
        private final Supplier<List<ServerPlayer>> players;

        PacketTarget(Supplier<List<ServerPlayer>> players) {
            this.players = players;
        }

        /** Host side: the players the packet goes to. */
        public List<ServerPlayer> players() {
            return players.get();
        }
    }
}

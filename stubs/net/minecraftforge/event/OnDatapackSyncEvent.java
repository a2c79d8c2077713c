// Plain stand-in for the host's (Forge's) OnDatapackSyncEvent: data packs are sent to one joining player or to all after a reload.
package net.minecraftforge.event;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraftforge.eventbus.api.Event;

public class OnDatapackSyncEvent extends Event {
    private final PlayerList playerList;
    private final ServerPlayer player;

    /** The player is the one joining, or null for a reload that syncs every player. */
    public OnDatapackSyncEvent(PlayerList playerList, ServerPlayer player) {
        this.playerList = playerList;
        this.player = player;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /** The joining player, or null when every player is synced. */
    public ServerPlayer getPlayer() {
        return player;
    }

    /** The players being synced: the joining one, or everyone online. */
    public List<ServerPlayer> getPlayers() {
        return player != null ? List.of(player) : List.copyOf(playerList.m_11314_());
    }
}

// Plain stand-in for the host's (Minecraft's) PlayerList: the players on the server and its operators.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<UUID> operators = new LinkedHashSet<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** getServer. */
    public MinecraftServer m_7873_() {
        return server;
    }

    /** getPlayers. */
    public List<ServerPlayer> m_11314_() {
        return Collections.unmodifiableList(players);
    }

    /** getPlayer by UUID, or null. */
    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer player : players) {
            if (player.m_20148_().equals(id)) {
                return player;
            }
        }
        return null;
    }

    /** getPlayerByName (ignoring case), or null. */
    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer player : players) {
            if (player.m_36316_().getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    /** op: makes the profile an operator. */
    public void m_5749_(GameProfile profile) {
        operators.add(profile.getId());
    }

    /** isOp. */
    public boolean m_11303_(GameProfile profile) {
        return operators.contains(profile.getId());
    }

    /** host: the player joins (placeNewPlayer without a network connection). */
    public void addPlayer(ServerPlayer player) {
        if (!players.contains(player)) {
            players.add(player);
            player.m_284548_().m_8834_(player);
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        }
    }

    /** remove: the player leaves the server and its level, after Forge's PlayerLoggedOutEvent. */
    public void m_11286_(ServerPlayer player) {
        if (!players.contains(player)) {
            return;
        }
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        players.remove(player);
        if (player.m_9236_() != null) {
            player.m_9236_().removeEntity(player);
        }
    }

    /**
     * respawn: a dead player comes back at full health at its respawn point (the overworld's spawn when it
     * has none), after which Forge's PlayerRespawnEvent is posted.
     */
    public ServerPlayer m_11236_(ServerPlayer player, boolean keepEverything) {
        ServerLevel level = server.m_129880_(player.m_8963_());
        if (level == null || player.m_8961_() == null) {
            level = server.m_129783_();
        }
        // The respawn point is used as is; Minecraft first checks that the bed or anchor is still
        // there.
        BlockPos pos = player.m_8961_() != null && level == server.m_129880_(player.m_8963_()) ? player.m_8961_() : level.m_220360_();
        // Unlike Minecraft, which builds a new ServerPlayer, this stub revives and returns the
        // same object.
        player.revive();
        player.m_8999_(level, pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, keepEverything));
        return player;
    }
}

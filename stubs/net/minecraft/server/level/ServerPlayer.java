// Plain stand-in for the host's (Minecraft's) ServerPlayer: a player on the server, with its connection and chat.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends Player {
    /** Host side: told of every menu a player opens (the open-screen packet to that player's client). */
    public static MenuOpenListener menuOpenListener;
    /** connection. */
    public ServerGamePacketListenerImpl f_8906_;
    /** gameMode. */
    public final ServerPlayerGameMode f_8941_;
    private final MinecraftServer server;
    private final List<Component> chatMessages = new ArrayList<>();
    private final List<Component> overlayMessages = new ArrayList<>();
    private ResourceKey<Level> respawnDimension = Level.f_46428_;
    private BlockPos respawnPosition;
    private float respawnAngle;
    private boolean respawnForced;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile) {
        super(level, level.m_220360_(), level.m_220361_(), gameProfile);
        this.server = server;
        this.f_8941_ = new ServerPlayerGameMode(this);
        this.f_8906_ = new ServerGamePacketListenerImpl(server, this);
    }

    @Override
    public MinecraftServer m_20194_() {
        return server;
    }

    /** serverLevel. */
    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    /**
     * teleportTo: moves the player; into another level's entity list when the level differs, after Forge's
     * EntityTravelToDimensionEvent (which may cancel it) and followed by PlayerChangedDimensionEvent.
     */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        Level current = m_9236_();
        if (current == level) {
            m_7678_(x, y, z, yRot, xRot);
            return;
        }
        if (MinecraftForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(this, level.m_46472_()))) {
            return;
        }
        ResourceKey<Level> from = current == null ? null : current.m_46472_();
        if (current != null) {
            current.removeEntity(this);
        }
        m_284535_(level);
        m_7678_(x, y, z, yRot, xRot);
        level.m_7967_(this);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from, level.m_46472_()));
    }

    /** setRespawnPosition. */
    public void m_9158_(ResourceKey<Level> dimension, BlockPos pos, float angle, boolean forced, boolean sendMessage) {
        if (pos == null) {
            this.respawnDimension = Level.f_46428_;
            this.respawnPosition = null;
            this.respawnAngle = 0.0F;
            this.respawnForced = false;
            return;
        }
        // sendMessage is ignored here; Minecraft tells the player when a new spawn point is set.
        this.respawnDimension = dimension;
        this.respawnPosition = pos;
        this.respawnAngle = angle;
        this.respawnForced = forced;
    }

    /** getRespawnDimension. */
    public ResourceKey<Level> m_8963_() {
        return respawnDimension;
    }

    /** getRespawnPosition. */
    public BlockPos m_8961_() {
        return respawnPosition;
    }

    /** setGameMode: returns whether the mode changed. */
    public boolean m_143403_(GameType gameType) {
        return f_8941_.m_143473_(gameType);
    }

    @Override
    public boolean m_7500_() {
        return f_8941_.m_9290_() == GameType.CREATIVE;
    }

    /** getPermissionLevel: from the server's operator list. */
    @Override
    public int m_8088_() {
        return server.m_129944_(m_36316_());
    }

    /** sendSystemMessage: kept for the host to show. */
    @Override
    public void m_213846_(Component message) {
        chatMessages.add(message);
    }

    @Override
    public void m_5661_(Component message, boolean overlay) {
        (overlay ? overlayMessages : chatMessages).add(message);
    }

    /** host: chat messages sent to this player, in order. */
    public List<Component> chatMessages() {
        return Collections.unmodifiableList(chatMessages);
    }

    /** host: messages shown above the hotbar, in order. */
    public List<Component> overlayMessages() {
        return Collections.unmodifiableList(overlayMessages);
    }

    /** tick: the entity tick, then the open menu sends its changes and closes once it is no longer valid. */
    @Override
    public void m_8119_() {
        super.m_8119_();
        f_36096_.m_38946_();
        if (f_36096_ != f_36095_ && !f_36096_.m_6875_(this)) {
            m_6915_();
        }
    }

    /** openMenu: creates the provider's menu with the next container id and makes it the open menu. */
    @Override
    public OptionalInt m_5893_(MenuProvider provider) {
        if (provider == null) {
            return OptionalInt.empty();
        }
        if (f_36096_ != f_36095_) {
            m_6915_();
        }
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.m_7208_(containerCounter, m_150109_(), this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        f_36096_ = menu;
        MinecraftForge.EVENT_BUS.post(new PlayerContainerEvent.Open(this, menu));
        if (menuOpenListener != null) {
            menuOpenListener.opened(this, menu, provider.m_5446_());
        }
        return OptionalInt.of(containerCounter);
    }

    /** Host side: receives the menus that players open. */
    @FunctionalInterface
    public interface MenuOpenListener {
        void opened(ServerPlayer player, AbstractContainerMenu menu, Component title);
    }
}

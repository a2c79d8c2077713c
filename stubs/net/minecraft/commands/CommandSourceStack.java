// Plain stand-in for the host's (Minecraft's) CommandSourceStack: who runs a command, where, and with what permission.
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack implements SharedSuggestionProvider {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Entity entity;
    private final int permission;
    private final String textName;
    private final boolean silent;

    /**
     * Host side: a source for the given server, level, entity (null for the console) and permission
     * level (0 for a plain player, 2 for an operator, 4 for the console).
     */
    public CommandSourceStack(MinecraftServer server, ServerLevel level, Entity entity, int permission, String textName) {
        this(server, level, entity, permission, textName, false);
    }

    private CommandSourceStack(MinecraftServer server, ServerLevel level, Entity entity, int permission, String textName,
                               boolean silent) {
        this.server = server;
        this.level = level;
        this.entity = entity;
        this.permission = permission;
        this.textName = textName;
        this.silent = silent;
    }

    /** withPermission. */
    public CommandSourceStack m_81325_(int permission) {
        return new CommandSourceStack(server, level, entity, permission, textName, silent);
    }

    /** withSuppressedOutput. */
    public CommandSourceStack m_81324_() {
        return new CommandSourceStack(server, level, entity, permission, textName, true);
    }

    /** withLevel. */
    public CommandSourceStack m_81327_(ServerLevel level) {
        return new CommandSourceStack(server, level, entity, permission, textName, silent);
    }

    /** hasPermission. */
    public boolean m_6761_(int level) {
        return permission >= level;
    }

    /** getServer. */
    public MinecraftServer m_81377_() {
        return server;
    }

    /** getLevel. */
    public ServerLevel m_81372_() {
        return level;
    }

    /** getPlayer: the player running the command, or null. */
    public ServerPlayer m_230896_() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    /** getPlayerOrException. */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    /** sendSuccess; the broadcast to operators is not repeated here. */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        if (!silent) {
            deliver(message.get());
        }
    }

    /** sendFailure. */
    public void m_81352_(Component message) {
        if (!silent) {
            deliver(message);
        }
    }

    /**
     * Only a player receives the message in this stub; in Minecraft the console or command block
     * behind the source gets it as well.
     */
    private void deliver(Component message) {
        if (entity instanceof ServerPlayer player) {
            player.m_213846_(message);
        }
    }
}

package com.mivinor.lootrun;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Who may use the admin parts of the terminals. They follow the command tree, which puts every
 * admin command behind operator level 2, so a player who can type the command can also use the
 * matching button.
 */
public final class LootRunPermissions {
    static final int ADMIN_PERMISSION_LEVEL = 2;

    private LootRunPermissions() {
    }

    public static boolean canEditTrade(ServerPlayer player) {
        return isAdmin(player);
    }

    /**
     * Only the permission; LootRunNetwork also requires the JEI scanner config switch.
     */
    public static boolean canScanJeiPrices(ServerPlayer player) {
        return isAdmin(player);
    }

    public static boolean canManageCustomMaps(ServerPlayer player) {
        return isAdmin(player);
    }

    public static boolean canManageTasks(ServerPlayer player) {
        return isAdmin(player);
    }

    /**
     * `/lootrun map player_reset` is open to everyone, so the check is made per map: admins may
     * always reset, other players only a known custom map that nobody else is in, so that one
     * player cannot rebuild a map under another player's raid.
     */
    public static boolean canResetRequestedCustomMap(ServerPlayer player, String mapId) {
        if (player == null || player.m_20194_() == null) {
            return false;
        }
        if (isAdmin(player)) {
            return true;
        }
        ResourceKey<Level> dimension = CustomMapManager.dimension(player.m_20194_(), mapId);
        if (dimension == null) {
            return false;
        }
        ServerLevel level = player.m_20194_().m_129880_(dimension);
        return level == null || level.m_6907_().stream().allMatch(other -> other == player);
    }

    private static boolean isAdmin(ServerPlayer player) {
        return player != null && player.m_20310_(ADMIN_PERMISSION_LEVEL);
    }
}

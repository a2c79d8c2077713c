package com.mivinor.lootrun;

import net.minecraft.server.level.ServerPlayer;

/**
 * Who may use the admin parts of the terminals. They follow the command tree, which puts every
 * admin command behind operator level 2, so a player who can type the command can also use the
 * matching button.
 */
public final class LootRunPermissions {
    /**
     * This is the same operator level the command tree puts admin commands behind.
     */
    private static final int ADMIN_PERMISSION_LEVEL = 2;

    private LootRunPermissions() {
    }

    public static boolean canEditTrade(ServerPlayer player) {
        return isAdmin(player);
    }

    /**
     * Creative operators and the singleplayer owner, as the JEI scanner setting says; LootRunNetwork
     * also requires that setting to be on.
     */
    public static boolean canScanJeiPrices(ServerPlayer player) {
        // && binds tighter than ||. The check passes for a creative admin, or for a player whose
        // profile the server accepts through m_7779_.
        return player != null && (isAdmin(player) && player.m_7500_()
                || player.m_20194_() != null && player.m_20194_().m_7779_(player.m_36316_()));
    }

    public static boolean canManageCustomMaps(ServerPlayer player) {
        return isAdmin(player);
    }

    public static boolean canManageTasks(ServerPlayer player) {
        return isAdmin(player);
    }

    /**
     * `/lootrun map player_reset` is open to everyone, so the check is made per map: admins may
     * reset any id, other players only a known custom map. A map with players in it is not reset
     * under them: CustomMapManager.resetMap queues that reset until the map is empty.
     */
    public static boolean canResetRequestedCustomMap(ServerPlayer player, String mapId) {
        if (player == null || player.m_20194_() == null) {
            return false;
        }
        // A non-admin passes only when CustomMapManager finds a dimension for the id. An unknown
        // id fails.
        return isAdmin(player) || CustomMapManager.dimension(player.m_20194_(), mapId) != null;
    }

    private static boolean isAdmin(ServerPlayer player) {
        // A null player is never an admin.
        return player != null && player.m_20310_(ADMIN_PERMISSION_LEVEL);
    }
}

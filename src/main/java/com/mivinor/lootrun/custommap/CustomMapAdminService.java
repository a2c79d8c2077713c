/*
 * Carries out custom-map management requests for a player: import, delete, reset, rename, entering
 * and leaving edit mode, plus a reset requested by server code through a level path. Each
 * permission-checked action sends the no-permission message and returns 0 when it is refused.
 * Otherwise it hands the work to CustomMapManager or CustomMapEditor, shows the player the
 * Result's message key and args, and returns 1 only when the action succeeds. Delete, the three
 * reset variants and edit also drive the client's preparation progress through
 * syncRaidPreparation. They mark it active at 5 before the work, then close it at 100 with
 * stage.ready or at 0 with stage.unavailable.
 */
package com.mivinor.lootrun.custommap;

import com.mivinor.lootrun.CustomMapManager;
import com.mivinor.lootrun.CustomMapRuntime;
import com.mivinor.lootrun.ExtractionDimensions;
import com.mivinor.lootrun.LootRunNetwork;
import com.mivinor.lootrun.LootRunPermissions;
import com.mivinor.lootrun.Text;
import com.mivinor.lootrun.custommap.editor.CustomMapEditor;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Static-only holder; the private constructor stops instances from being created.
 */
public final class CustomMapAdminService {
    private CustomMapAdminService() {
    }

    /**
     * Import shows no preparation progress. It reopens map selection whether the import succeeded
     * or failed.
     */
    public static int customMapImport(ServerPlayer player, String source) {
        // A null m_20194_() falls into the same branch as a missing permission, so the player sees
        // the no-permission message in both cases.
        if (!LootRunNetwork.canManageCustomMaps(player) || player.m_20194_() == null) {
            player.m_5661_(Text.tr(Text.key("message.custom_map_no_permission")), false);
            return 0;
        }
        CustomMapManager.Result result = CustomMapManager.importMap(player.m_20194_(), source);
        player.m_5661_(Text.tr(result.messageKey(), result.args()), false);
        LootRunNetwork.openMapSelect(player);
        return result.success() ? 1 : 0;
    }

    public static int customMapDelete(ServerPlayer player, String input) {
        if (!LootRunNetwork.canManageCustomMaps(player) || player.m_20194_() == null) {
            // A refused request still sends a finished 0% unavailable stage for input, so the
            // client's preparation state for that map gets a final value.
            LootRunNetwork.syncRaidPreparation(player, false, 0, Text.key("stage.unavailable"), input);
            player.m_5661_(Text.tr(Text.key("message.custom_map_no_permission")), false);
            return 0;
        }
        // The active 5% loading stage is sent before the manager call, which may take a while. The
        // follow-up sync after the call picks 100/ready or 0/unavailable from result.success().
        LootRunNetwork.syncRaidPreparation(player, true, 5, Text.key("stage.loading_map_data"), input);
        CustomMapManager.Result result = CustomMapManager.deleteMap(player.m_20194_(), input);
        LootRunNetwork.syncRaidPreparation(
                player,
                false,
                result.success() ? 100 : 0,
                Text.key(result.success() ? "stage.ready" : "stage.unavailable"),
                input);
        player.m_5661_(Text.tr(result.messageKey(), result.args()), false);
        LootRunNetwork.openMapSelect(player);
        return result.success() ? 1 : 0;
    }

    public static int customMapReset(ServerPlayer player, String input) {
        if (!LootRunNetwork.canManageCustomMaps(player) || player.m_20194_() == null) {
            LootRunNetwork.syncRaidPreparation(player, false, 0, Text.key("stage.unavailable"), input);
            player.m_5661_(Text.tr(Text.key("message.custom_map_no_permission")), false);
            return 0;
        }
        LootRunNetwork.syncRaidPreparation(player, true, 5, Text.key("stage.loading_map_data"), input);
        CustomMapManager.Result result = CustomMapManager.resetMap(player.m_20194_(), input);
        LootRunNetwork.syncRaidPreparation(
                player,
                false,
                result.success() ? 100 : 0,
                Text.key(result.success() ? "stage.ready" : "stage.unavailable"),
                input);
        player.m_5661_(Text.tr(result.messageKey(), result.args()), false);
        LootRunNetwork.openMapSelect(player);
        return result.success() ? 1 : 0;
    }

    /**
     * Players who may not manage maps use this path. The check depends on the requested map
     * through LootRunPermissions.canResetRequestedCustomMap. The null check runs first, so the
     * permission call only sees players whose m_20194_() is non-null. The reset is the same
     * CustomMapManager.resetMap used by customMapReset.
     */
    public static int customMapPlayerReset(ServerPlayer player, String mapId) {
        if (player.m_20194_() == null || !LootRunPermissions.canResetRequestedCustomMap(player, mapId)) {
            LootRunNetwork.syncRaidPreparation(player, false, 0, Text.key("stage.unavailable"), mapId);
            player.m_5661_(Text.tr(Text.key("message.custom_map_no_permission")), false);
            return 0;
        }
        LootRunNetwork.syncRaidPreparation(player, true, 5, Text.key("stage.loading_map_data"), mapId);
        CustomMapManager.Result result = CustomMapManager.resetMap(player.m_20194_(), mapId);
        LootRunNetwork.syncRaidPreparation(
                player,
                false,
                result.success() ? 100 : 0,
                Text.key(result.success() ? "stage.ready" : "stage.unavailable"),
                mapId);
        player.m_5661_(Text.tr(result.messageKey(), result.args()), false);
        LootRunNetwork.openMapSelect(player);
        return result.success() ? 1 : 0;
    }

    /**
     * Same flow as customMapReset, but it calls CustomMapManager.adminResetMap instead of
     * resetMap.
     */
    public static int customMapAdminReset(ServerPlayer player, String mapId) {
        if (!LootRunNetwork.canManageCustomMaps(player) || player.m_20194_() == null) {
            LootRunNetwork.syncRaidPreparation(player, false, 0, Text.key("stage.unavailable"), mapId);
            player.m_5661_(Text.tr(Text.key("message.custom_map_no_permission")), false);
            return 0;
        }
        LootRunNetwork.syncRaidPreparation(player, true, 5, Text.key("stage.loading_map_data"), mapId);
        CustomMapManager.Result result = CustomMapManager.adminResetMap(player.m_20194_(), mapId);
        LootRunNetwork.syncRaidPreparation(
                player,
                false,
                result.success() ? 100 : 0,
                Text.key(result.success() ? "stage.ready" : "stage.unavailable"),
                mapId);
        player.m_5661_(Text.tr(result.messageKey(), result.args()), false);
        LootRunNetwork.openMapSelect(player);
        return result.success() ? 1 : 0;
    }

    /**
     * Rename gives no progress updates. It only reports the Result and reopens map selection.
     */
    public static int customMapRename(ServerPlayer player, String mapId, String name) {
        if (!LootRunNetwork.canManageCustomMaps(player) || player.m_20194_() == null) {
            player.m_5661_(Text.tr(Text.key("message.custom_map_no_permission")), false);
            return 0;
        }
        CustomMapManager.Result result = CustomMapManager.renameMap(player.m_20194_(), mapId, name);
        player.m_5661_(Text.tr(result.messageKey(), result.args()), false);
        LootRunNetwork.openMapSelect(player);
        return result.success() ? 1 : 0;
    }

    /**
     * On both success and failure, editing does not reopen map selection. On success,
     * CustomMapEditor.begin has already moved the player and sent its own start message.
     */
    public static int customMapEdit(ServerPlayer player, String input) {
        if (!LootRunNetwork.canManageCustomMaps(player) || player.m_20194_() == null) {
            LootRunNetwork.syncRaidPreparation(player, false, 0, Text.key("stage.unavailable"), input);
            player.m_5661_(Text.tr(Text.key("message.custom_map_no_permission")), false);
            return 0;
        }
        LootRunNetwork.syncRaidPreparation(player, true, 5, Text.key("stage.locating_map_content"), input);
        // begin returns false for several reasons it does not report, such as the player not
        // meeting its mode check, another editor being in the map, or no arrival anchor. All of
        // them produce the same custom_map_unavailable_restart message.
        if (!CustomMapEditor.begin(player, input)) {
            LootRunNetwork.syncRaidPreparation(player, false, 0, Text.key("stage.unavailable"), input);
            player.m_5661_(Text.tr(Text.key("message.custom_map_unavailable_restart")), false);
            return 0;
        }
        LootRunNetwork.syncRaidPreparation(player, false, 100, Text.key("stage.ready"), input);
        return 1;
    }

    /**
     * No permission check is made here. A player who is not editing gets 0 and nothing changes.
     * Otherwise finish runs with teleportHome set to true.
     */
    public static int customMapEditExit(ServerPlayer player) {
        if (CustomMapEditor.currentMap(player).isBlank()) {
            return 0;
        }
        CustomMapEditor.finish(player, true);
        return 1;
    }

    /**
     * Null or blank arguments are ignored silently. The path becomes a raid dimension key, and a
     * reset is queued only when CustomMapManager recognises that key as a custom dimension.
     */
    public static void requestCustomMapReset(MinecraftServer server, String levelPath) {
        if (server == null || levelPath == null || levelPath.isBlank()) {
            return;
        }
        ResourceKey<Level> level = ExtractionDimensions.raid(levelPath);
        if (CustomMapManager.isCustomDimension(level)) {
            CustomMapRuntime.requestReset(server, level);
        }
    }
}

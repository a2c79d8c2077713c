/*
 * Moves a player into a map's configured game mode and later restores the earlier mode. The
 * earlier mode string is kept in persistent data under one tag. applyCustomMapMode writes that tag
 * only if it is absent, and restore reads it and then deletes it. As a result, repeated applies
 * keep the first saved mode, and a restore with nothing saved does nothing.
 */
package com.mivinor.lootrun;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

final class RaidGameModeService {
    private static final String PREVIOUS_MODE_TAG = "LootRunPreviousRaidGameMode";

    private RaidGameModeService() {
    }

    static void applyCustomMapMode(ServerPlayer player, String mapId) {
        if (player == null || player.m_20194_() == null) {
            return;
        }
        if (!player.getPersistentData().m_128441_(PREVIOUS_MODE_TAG)) {
            player.getPersistentData().m_128359_(PREVIOUS_MODE_TAG, player.f_8941_.m_9290_().m_46405_());
        }
        String raidMode = CustomMapManager.gameMode(player.m_20194_(), mapId);
        // SURVIVAL is passed as the fallback when the map's mode string is looked up.
        player.m_143403_(GameType.m_46402_(raidMode, GameType.SURVIVAL));
    }

    static void restore(ServerPlayer player) {
        if (player == null || !player.getPersistentData().m_128441_(PREVIOUS_MODE_TAG)) {
            return;
        }
        String previous = player.getPersistentData().m_128461_(PREVIOUS_MODE_TAG);
        player.getPersistentData().m_128473_(PREVIOUS_MODE_TAG);
        player.m_143403_(GameType.m_46402_(previous, GameType.SURVIVAL));
    }
}

/*
 * Forge event listeners that pass block changes in custom map dimensions to
 * CustomMapRuntime.record and enforce task protection. Recording from player actions happens only
 * for players whose GameData has inAction set, while explosions and fluid placement are recorded
 * in any custom dimension. Breaking a chest while editing also removes it from that map's loot
 * chest configuration.
 */
package com.mivinor.lootrun;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

final class CustomMapEvents {
    @SubscribeEvent
    public void onCustomMapBlockInteract(PlayerInteractEvent.RightClickBlock event) {
        // Both the clicked block and its neighbour on the clicked face are recorded, covering the
        // block that may change and the spot where something may be placed.
        if (event.getEntity() instanceof ServerPlayer player
                && CustomMapManager.isCustomDimension(player.m_9236_().m_46472_())
                && GameData.load(player).inAction) {
            CustomMapRuntime.record(player.m_284548_(), event.getPos());
            CustomMapRuntime.record(player.m_284548_(), event.getPos().m_121945_(event.getFace()));
        }
    }

    @SubscribeEvent
    public void onCustomMapBlockBreak(BlockEvent.BreakEvent event) {
        // Runs for any player with an editing map id, before the protection check below.
        if (event.getPlayer() instanceof ServerPlayer editor) {
            String mapId = CustomMapEditor.currentMap(editor);
            if (!mapId.isBlank() && event.getLevel() instanceof ServerLevel
                    && event.getLevel().m_8055_(event.getPos()).m_60713_(Blocks.f_50087_)) {
                CustomMapManager.removeLootChest(editor.m_20194_(), mapId, event.getPos());
            }
        }
        // A protected position cancels the break and returns before any runtime recording.
        if (event.getPlayer() instanceof ServerPlayer taskPlayer
                && RaidTaskManager.isProtected(taskPlayer, event.getPos())) {
            event.setCanceled(true);
            return;
        }
        if (event.getPlayer() instanceof ServerPlayer player
                && CustomMapManager.isCustomDimension(player.m_9236_().m_46472_())
                && GameData.load(player).inAction
                && event.getLevel() instanceof ServerLevel level) CustomMapRuntime.record(level, event.getPos());
    }

    @SubscribeEvent
    public void onCustomMapBlockPlace(BlockEvent.EntityPlaceEvent event) {
        // Passes the snapshot's replaced state and tag, which describe the block as it was before
        // placement.
        if (event.getEntity() instanceof ServerPlayer player
                && CustomMapManager.isCustomDimension(player.m_9236_().m_46472_())
                && GameData.load(player).inAction
                && event.getLevel() instanceof ServerLevel level) CustomMapRuntime.record(
                        level,
                        event.getPos(),
                        event.getBlockSnapshot().getReplacedBlock(),
                        event.getBlockSnapshot().getTag());
    }

    @SubscribeEvent
    public void onCustomMapExplosion(ExplosionEvent.Detonate event) {
        // Filtering comes first, so protected blocks are neither destroyed nor recorded; it
        // applies in every level, not only custom dimensions.
        event.getAffectedBlocks().removeIf(pos -> RaidTaskManager.isProtected(event.getLevel(), pos));
        if (event.getLevel() instanceof ServerLevel level
                && CustomMapManager.isCustomDimension(level.m_46472_())) {
            for (BlockPos pos : event.getAffectedBlocks()) CustomMapRuntime.record(level, pos);
        }
    }

    @SubscribeEvent
    public void onCustomMapFluidChange(BlockEvent.FluidPlaceBlockEvent event) {
        if (event.getLevel() instanceof ServerLevel level
                && CustomMapManager.isCustomDimension(level.m_46472_())) {
            // The original state is recorded with no tag.
            CustomMapRuntime.record(level, event.getPos(), event.getOriginalState(), null);
        }
    }
}

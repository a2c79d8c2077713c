/*
 * Forge event handlers that report block changes in custom map levels to CustomMapRuntime, so a
 * map can later be restored, and keep stored editor points in step with broken marker blocks.
 * Right-click, break and place are recorded only for a ServerPlayer in a custom dimension who has
 * an ActiveRaidIndex session. Explosions and fluid changes are recorded in any ServerLevel where
 * CustomMapRuntime.isRecording is true. RaidTaskManager.isProtected guards positions against both
 * breaking and explosions. The handlers are instance methods, so an instance of this class is what
 * gets registered.
 */
package com.mivinor.lootrun.custommap;

import com.mivinor.lootrun.ActiveRaidIndex;
import com.mivinor.lootrun.CustomMapManager;
import com.mivinor.lootrun.CustomMapRuntime;
import com.mivinor.lootrun.RaidTaskManager;
import com.mivinor.lootrun.custommap.editor.CustomMapEditor;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class CustomMapEvents {
    @SubscribeEvent
    public void onCustomMapBlockInteract(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!CustomMapManager.isCustomDimension(player.m_9236_().m_46472_())) {
            return;
        }
        if (ActiveRaidIndex.sessionFor(player) == null) {
            return;
        }
        CustomMapRuntime.record(player.m_284548_(), event.getPos());
        CustomMapRuntime.record(player.m_284548_(), event.getPos().m_121945_(event.getFace()));
    }

    @SubscribeEvent
    public void onCustomMapBlockBreak(BlockEvent.BreakEvent event) {
        // For a player in edit mode, the break handler reads the block state at the position. A
        // Blocks.f_50340_ there drops the stored task point, and a Blocks.f_50087_ drops the
        // stored loot chest entry.
        if (event.getPlayer() instanceof ServerPlayer editor) {
            String mapId = CustomMapEditor.currentMap(editor);
            if (!mapId.isBlank() && event.getLevel().m_8055_(event.getPos()).m_60713_(Blocks.f_50340_)) {
                CustomMapManager.removeTaskPointAt(editor.m_20194_(), mapId, event.getPos());
            }
            if (!mapId.isBlank()
                    && event.getLevel() instanceof ServerLevel
                    && event.getLevel().m_8055_(event.getPos()).m_60713_(Blocks.f_50087_)) {
                CustomMapManager.removeLootChest(editor.m_20194_(), mapId, event.getPos());
            }
        }
        // A protected position cancels the break for any ServerPlayer, whether editing or not.
        // Nothing is recorded because the block stays.
        if (event.getPlayer() instanceof ServerPlayer taskPlayer
                && RaidTaskManager.isProtected(taskPlayer, event.getPos())) {
            event.setCanceled(true);
            return;
        }
        if (!(event.getPlayer() instanceof ServerPlayer player)
                || !CustomMapManager.isCustomDimension(player.m_9236_().m_46472_())
                || ActiveRaidIndex.sessionFor(player) == null) {
            return;
        }
        // Only a ServerLevel can be recorded; other level types are ignored.
        if (event.getLevel() instanceof ServerLevel level) {
            CustomMapRuntime.record(level, event.getPos());
        }
    }

    @SubscribeEvent
    public void onCustomMapBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !CustomMapManager.isCustomDimension(player.m_9236_().m_46472_())
                || ActiveRaidIndex.sessionFor(player) == null) {
            return;
        }
        // The replaced block and the snapshot's tag are passed along, so the runtime keeps the
        // state that existed before placement rather than the new block.
        if (event.getLevel() instanceof ServerLevel level) {
            CustomMapRuntime.record(
                    level,
                    event.getPos(),
                    event.getBlockSnapshot().getReplacedBlock(),
                    event.getBlockSnapshot().getTag());
        }
    }

    @SubscribeEvent
    public void onCustomMapExplosion(ExplosionEvent.Detonate event) {
        // Protected positions are removed from the explosion in every level, even one that is not
        // recording, so those blocks survive. The recording loop below never sees them.
        event.getAffectedBlocks().removeIf(pos -> RaidTaskManager.isProtected(event.getLevel(), pos));
        if (!(event.getLevel() instanceof ServerLevel level) || !CustomMapRuntime.isRecording(level)) {
            return;
        }
        for (BlockPos pos : event.getAffectedBlocks()) {
            CustomMapRuntime.record(level, pos);
        }
    }

    @SubscribeEvent
    public void onCustomMapFluidChange(BlockEvent.FluidPlaceBlockEvent event) {
        // The fluid's original state is recorded with a null tag, because this event gives no
        // block-entity data.
        if (event.getLevel() instanceof ServerLevel level && CustomMapRuntime.isRecording(level)) {
            CustomMapRuntime.record(level, event.getPos(), event.getOriginalState(), null);
        }
    }
}

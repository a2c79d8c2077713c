/*
 * Routes Forge server events into the raid, hideout, party and extraction services, so that a
 * player's persisted GameData decides what each event may do. The END-phase server tick drives
 * each player's raid lifecycle in order: raid preparation, return to the hideout after a raid, the
 * entry lock, the failure lock, the timeout, periodic syncs and extraction. Deaths, revive
 * bleed-outs and self-kill commands go through one of two failure paths. The fatal-damage path
 * keeps the player alive and freezes them in place through RAID_FAILURE_LOCKS, the only state this
 * class holds. Shutdown clears every service cache, and Lost Cities dimension profiles are
 * registered through reflection when that mod is loaded.
 */
package com.mivinor.lootrun;

import com.mivinor.lootrun.custommap.editor.CustomMapEditor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lootrun", bus = Mod.EventBusSubscriber.Bus.FORGE)
final class LootRunServerEvents {
    /**
     * 20 * 30 = 600 server ticks, which is 30 seconds at 20 ticks per second, counted from the
     * tick on which the failure lock is taken.
     */
    private static final int RAID_FAILURE_LOCK_TICKS = 20 * 30;
    /**
     * Failure locks keyed by player UUID. lockRaidFailure adds them; tickRaidFailureLock, logout,
     * respawn and clearRaidFailureReturnState remove them; server stopping clears the map.
     */
    private static final Map<UUID, RaidFailureLock> RAID_FAILURE_LOCKS = new HashMap<>();

    /**
     * Holds only static handlers, so it is never instantiated.
     */
    private LootRunServerEvents() {
    }

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (event.getLevel().f_46443_ || event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        // This check comes before the target type check, so an entry-locked player has
        // interactions with any entity consumed, not only with players.
        if (event.getEntity() instanceof ServerPlayer inviter && RaidSessionService.isEntryLocked(inviter)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.CONSUME);
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer inviter)
                || !(event.getTarget() instanceof ServerPlayer invited)) {
            return;
        }
        if (!LootRunMod.levelIsHideout(inviter) || !LootRunMod.levelIsHideout(invited)) {
            return;
        }
        // Clicking yourself or a party member sends no invite, and the event is left uncanceled so
        // the normal interaction goes ahead.
        if (inviter.m_20148_().equals(invited.m_20148_())
                || RaidTeamService.sameParty(inviter.m_20148_(), invited.m_20148_())) {
            return;
        }
        RaidTeamService.sendPartyInvite(inviter, invited);
        // Canceling with CONSUME stops the default interaction once the invite has been sent.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.CONSUME);
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Rarity mappings are ensured before any sync below sends item data.
        LootRunModCompat.ensureRarityMappings(player.m_20194_());
        if (!CustomMapEditor.currentMap(player).isBlank()) {
            // An editor session left over from before is closed with true here, whereas logout and
            // respawn pass false.
            CustomMapEditor.finish(player, true);
        }
        GameData data = GameData.load(player);
        // While preparing, the config comes from the pending level id, because currentMap is not
        // yet the raid map.
        ExtractionConfig config = ExtractionConfig.forRaid(player.m_20194_(), data.isPreparingRaid() ? data.pendingRaidLevelId : data.currentMap);
        // The inventory is resynced only when sanitizing changed it; persisted raid items are
        // sanitized either way.
        boolean inventorySanitized = RaidInventoryService.sanitizeInventoryTemporaryTags(player, config);
        RaidInventoryService.sanitizePersistedRaidItems(data, config);
        if (inventorySanitized) {
            LootRunMod.syncPlayerInventory(player);
        }
        LootRunNetwork.sync(player);
        LootRunNetwork.syncTradeConfig(player, true);
        LootRunMod.syncRaidTimer(player, data, config);
        if (data.isPreparingRaid()) {
            // The server tick continues the preparation.
            return;
        }
        if (!data.inAction) {
            // With a result pending the player stays where they are, and onServerTick handles the
            // return and the failure lock.
            if (data.resultPending) {
                return;
            }
            HideoutService.queueHideoutReturn(player);
            return;
        }
        // Marked in a raid but not standing in a raid dimension, the raid cannot resume, so it
        // ends with no result.
        if (!ExtractionDimensions.isRaid(player.m_9236_())) {
            LootRunMod.endRaidWithoutResult(player, data);
            return;
        }

        // The player reattaches to their raid first; a null raid afterwards means the map could
        // not be restored, and the raid ends with a message.
        RaidTaskManager.reconnect(player, data);
        if (RaidTaskManager.raid(player) == null) {
            LootRunMod.endRaidWithoutResult(player, data);
            player.m_5661_(Text.tr(Text.key("message.raid_map_unavailable")), false);
            return;
        }

        // Custom-map raids rebuild their extraction points on reconnect; dragon-portal raids
        // extract through the portal and need none.
        if (!ExtractionService.usesDragonPortalExtraction(data) && CustomMapManager.isCustomDimension(player.m_284548_().m_46472_())) {
            ExtractionService.ensurePoints(player.m_284548_(), player, data, config);
        }
        // A player who lost the raid tool gets a fresh extraction terminal built from their data.
        if (!RaidInventoryService.hasRaidTaskTool(player.m_150109_())) {
            player.m_150109_().m_36054_(LootRunMod.createExtractionTerminal(data));
        }
        if (ExtractionService.usesDragonPortalExtraction(data)) {
            player.m_5661_(Text.tr(Text.key("message.raid_resumed_dragon")), false);
        } else {
            player.m_5661_(Text.tr(Text.key("message.raid_resumed"), config.extractionRequiredSeconds), false);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onOptionalModEvent(Event event) {
        LootRunModCompat.overrideRarityFromPrice(event);
        handlePlayerReviveBleedOut(event);
    }

    /**
     * A PlayerRevive bleed-out counts as a real death, so it takes the uncancelable failure path.
     * Players only preparing a raid are ignored, since inAction is checked alone.
     */
    private static void handlePlayerReviveBleedOut(Event event) {
        if (!LootRunModCompat.isPlayerReviveBleedOutEvent(event)
                || !(event instanceof PlayerEvent playerEvent)
                || !(playerEvent.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        GameData data = GameData.load(player);
        if (!data.inAction) {
            return;
        }

        LootRunMod.setHideoutRespawn(player);
        failRaidFromUncancelableDeath(player, data, ExtractionConfig.forRaid(player.m_20194_(), data.currentMap));
    }

    @SubscribeEvent
    public static void onCommand(CommandEvent event) {
        ServerPlayer player;
        try {
            player = event.getParseResults().getContext().getSource().m_230896_();
        } catch (Exception ignored) {
            return;
        }
        if (player == null) {
            return;
        }

        GameData data = GameData.load(player);
        if (!data.inAction) {
            return;
        }

        // The hideout respawn is set on every command from an in-raid player, before the command
        // is classified.
        LootRunMod.setHideoutRespawn(player);
        String command = event.getParseResults().getReader().getString();
        // The kill itself is canceled; failActiveRaid fails the raid through the fatal-damage
        // path, so the player lives and is frozen instead of dying.
        if (isSelfKillCommand(command, player)) {
            event.setCanceled(true);
            failActiveRaid(player);
            return;
        }
        if (!isBlockedRaidCommand(command)) {
            return;
        }

        event.setCanceled(true);
        player.m_5661_(Text.tr(Text.key("message.raid_commands_disabled")), false);
    }

    @SubscribeEvent
    public static void onEntityTeleport(EntityTeleportEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        GameData data = GameData.load(player);
        if (data.inAction && !HideoutService.isInternalTeleportAllowed(player)) {
            event.setCanceled(true);
            player.m_5661_(Text.tr(Text.key("message.raid_teleport_disabled")), true);
        }
    }

    @SubscribeEvent
    public static void onEntityTravelToDimension(EntityTravelToDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        GameData data = GameData.load(player);
        if (!data.inAction || HideoutService.isInternalTeleportAllowed(player)) {
            return;
        }
        // Checked before the config allowance, so a dragon-portal extraction settles as a success
        // even when cross-dimension travel is allowed. The travel is canceled, and settleSuccess
        // then moves the player.
        if (ExtractionService.isDragonPortalExtractionAttempt(player, data)) {
            event.setCanceled(true);
            RaidSessionService.settleSuccess(player, data, ExtractionConfig.forRaid(player.m_20194_(), data.currentMap));
            return;
        }
        if (LootRunForgeConfig.allowCrossDimensionTravelDuringRaid()) {
            return;
        }
        event.setCanceled(true);
        player.m_5661_(Text.tr(Text.key("message.raid_dimension_travel_disabled")), true);
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        GameData data = GameData.load(player);
        data.visitDimension(event.getTo().m_135782_().toString());
        // Leaving the Level.f_46430_ dimension during a dragon-battle raid counts as a successful
        // extraction. This branch returns before the internal teleport allowance is consumed.
        if (data.inAction && event.getFrom().equals(Level.f_46430_) && ExtractionService.isDragonBattleRaid(data)) {
            RaidSessionService.settleSuccess(player, data, ExtractionConfig.forRaid(player.m_20194_(), data.currentMap));
            return;
        }
        // Both remaining branches consume the internal teleport, so the allowance covers only one
        // completed change.
        if (!data.inAction) {
            HideoutService.consumeInternalTeleport(player);
            return;
        }
        HideoutService.consumeInternalTeleport(player);
    }

    @SubscribeEvent
    public static void onItemPickup(EntityItemPickupEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (RaidSessionService.isEntryLocked(player)) {
            event.setCanceled(true);
            return;
        }
        RaidTaskManager.markInventoryDirty(player);
    }

    @SubscribeEvent
    public static void onItemCrafted(PlayerEvent.ItemCraftedEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            RaidTaskManager.markInventoryDirty(player);
        }
    }

    @SubscribeEvent
    public static void onItemSmelted(PlayerEvent.ItemSmeltedEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            RaidTaskManager.markInventoryDirty(player);
        }
    }

    @SubscribeEvent
    public static void onContainerClosed(PlayerContainerEvent.Close event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            RaidTaskManager.markInventoryDirty(player);
        }
    }

    /**
     * LOWEST priority, and Forge skips canceled events by default, so this runs only when no
     * earlier listener canceled the click. It then lets the compat layer prepare the clicked block
     * for a loot-chest search.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLootChestInteracted(PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().f_46443_ || event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (RaidSessionService.isEntryLocked(player)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.CONSUME);
            return;
        }
        LootRunModCompat.prepareSearchLootChest(player, event.getPos());
    }

    /**
     * This handler and the three that follow block left clicks, item use, attacks and block
     * breaking while a player's raid entry lock holds.
     */
    @SubscribeEvent
    public static void onEntryLockedLeftClick(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getLevel().f_46443_ || !(event.getEntity() instanceof ServerPlayer player) || !RaidSessionService.isEntryLocked(player)) {
            return;
        }
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.CONSUME);
    }

    @SubscribeEvent
    public static void onEntryLockedRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (event.getLevel().f_46443_ || !(event.getEntity() instanceof ServerPlayer player) || !RaidSessionService.isEntryLocked(player)) {
            return;
        }
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.CONSUME);
    }

    @SubscribeEvent
    public static void onEntryLockedAttack(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && RaidSessionService.isEntryLocked(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onEntryLockedBlockBreak(BlockEvent.BreakEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player && RaidSessionService.isEntryLocked(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        LootRunServerLoad.tick(event.getServer());
        ActiveRaidIndex.tick(event.getServer());
        CustomMapRuntime.tick(event.getServer());
        RaidTaskManager.tick(event.getServer());
        RaidTaskManager.flushPendingClientSync(event.getServer());
        RaidMobDifficulty.tick(event.getServer());
        SimpleEnemyCitySpawns.tick(event.getServer());
        RaidTeamService.cleanupTeamRaidProposals(event.getServer());
        HideoutService.ensureReady(event.getServer());
        LootRunSyncBroker.tick(event.getServer());
        LootRunNetwork.tick(event.getServer());
        LootRunPerformanceDebug.tick(event.getServer());
        GameData.flushDue();

        var players = event.getServer().m_6846_().m_11314_();
        // With no players online, the services above still tick, but the per-player work below is
        // skipped.
        if (players.isEmpty()) {
            return;
        }

        ExtractionConfig config = ExtractionConfig.load(event.getServer());
        int serverTick = event.getServer().m_129921_();
        // serverTick % 20 == 0 fires once per second; for example, ticks 20, 40 and 60 refresh
        // team positions and hideout upkeep.
        if (serverTick % 20 == 0) {
            RaidTaskManager.markAllTeamPositionsDirty();
        }
        ServerLevel hideout = event.getServer().m_129880_(ExtractionDimensions.HIDEOUT);
        if (hideout != null) {
            if (serverTick % 20 == 0) {
                HideoutService.enforceEntityVoidReturn(hideout);
            }
            if (serverTick % 20 == 0) {
                HideoutService.enforceTimeAndWeather(hideout);
            }
        }
        for (ServerPlayer player : players) {
            HideoutService.enforcePlayerRules(player, serverTick);
            // A player using the map editor has no hideout return and no raid session while
            // editing, and is skipped for the rest of the loop.
            if (!CustomMapEditor.currentMap(player).isBlank()) {
                HideoutService.clearPendingReturn(player);
                RaidSessionService.onPlayerLoggedOut(player);
                continue;
            }

            GameData data = GameData.load(player);
            // Raid config is looked up per player only when raiding or preparing; idle players
            // share the global config loaded above.
            ExtractionConfig raidConfig = data.inAction || data.isPreparingRaid()
                ? ExtractionConfig.forRaid(event.getServer(), data.isPreparingRaid() ? data.pendingRaidLevelId : data.currentMap)
                : config;
            if (data.isPreparingRaid()) {
                RaidSessionService.continuePreparingRaid(player, data, raidConfig);
                continue;
            }
            if (!data.inAction) {
                // Idle players have their raid session state cleared every tick.
                RaidSessionService.onPlayerLoggedOut(player);
                if (data.resultPending) {
                    tickRaidFailureLock(player, serverTick);
                    // After a failed raid, a player outside the hideout is sent back once the
                    // return is ready, otherwise the return is set up. The failure lock is ticked
                    // first and keeps requeuing the return while it holds.
                    if (!data.lastRaidSucceeded && !LootRunMod.levelIsHideout(player)) {
                        if (HideoutService.isHideoutReturnReady(player)) {
                            if (LootRunMod.returnToHideout(player)) {
                                LootRunNetwork.sync(player);
                            }
                        } else {
                            HideoutService.ensureHideoutReturn(player);
                        }
                    }
                } else if (!player.m_21224_()) {
                    if (HideoutService.isHideoutReturnReady(player)) {
                        if (LootRunMod.returnToHideout(player)) {
                            LootRunNetwork.sync(player);
                        }
                    } else {
                        HideoutService.ensureHideoutReturn(player);
                    }
                }
                continue;
            }
            // While the entry lock holds, the player gets no timer, timeout or extraction
            // handling.
            if (RaidSessionService.continueRaidEntryLock(player, data, raidConfig, serverTick)) {
                continue;
            }
            if (tickRaidFailureLock(player, serverTick)) {
                continue;
            }

            ServerLevel level = player.m_284548_();
            // The timeout is checked before raidElapsedTicks is incremented, so an expired raid
            // never counts one more tick.
            if (RaidSessionService.raidExpired(data, raidConfig)) {
                RaidSessionService.killPlayerForRaidTimeout(player, data);
                continue;
            }
            data.raidElapsedTicks++;
            // Fires only at elapsed ticks 20 and 40, resending the "ready" preparation state at
            // 100 so the client's loading screen clears.
            if (data.raidElapsedTicks <= 40 && data.raidElapsedTicks % 20 == 0) {
                LootRunNetwork.syncRaidPreparation(player, false, 100, Text.key("stage.ready"), data.currentMap);
            }
            if (data.raidElapsedTicks % 20 == 0) {
                LootRunMod.syncRaidTimer(player, data, raidConfig);
            }
            // Every 200 elapsed ticks (10 seconds) the hideout respawn is reasserted and the data
            // saved, which limits how much progress a crash loses.
            if (data.raidElapsedTicks % 200 == 0) {
                LootRunMod.setHideoutRespawn(player);
                data.save();
            }
            // Extraction points are rebuilt whenever a custom-map raid finds its list empty, so a
            // lost list recovers on the next tick.
            if (!ExtractionService.usesDragonPortalExtraction(data) && CustomMapManager.isCustomDimension(level.m_46472_()) && data.extractionPoints.isEmpty()) {
                ExtractionService.ensurePoints(level, player, data, raidConfig);
            }
            RaidSessionService.continuePostEntryPreparation(player, data, raidConfig);
            // Guard spawning is attempted once per 20 values of player.f_19797_ and is skipped
            // while LootRunServerLoad reports busy.
            if (player.f_19797_ % 20 == 0 && !LootRunServerLoad.busy()) {
                ExtractionService.maybeSpawnGuards(level, player, data, raidConfig,
                    RaidSessionService.sharedRaid(player.m_20194_(), data.sessionId, data.currentMap, data.raidDifficulty()));
            }
            // The extraction countdown runs last, after the points and guards for this tick are
            // settled.
            RaidSessionService.handleExtractionCountdown(player, data, raidConfig);
        }
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && LootRunMod.levelIsHideout(player) && event.getSource().m_7639_() instanceof Player) {
            event.setCanceled(true);
            return;
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            GameData data = GameData.load(player);
            if (data.resultPending || isRaidFailureLocked(player) || RaidSessionService.isEntryLocked(player)) {
                event.setCanceled(true);
            }
        }
        // An entry-locked attacker deals no damage to any target, player or not.
        if (event.getSource().m_7639_() instanceof ServerPlayer attacker && RaidSessionService.isEntryLocked(attacker)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLivingFall(LivingFallEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!HideoutService.isFallProtected(player)) {
            if (isRaidFailureLocked(player)) {
                event.setDistance(0.0F);
                event.setDamageMultiplier(0.0F);
                player.m_183634_();
            }
            return;
        }
        event.setDistance(0.0F);
        event.setDamageMultiplier(0.0F);
        player.m_183634_();
    }

    @SubscribeEvent
    public static void onMobSpawnCheck(MobSpawnEvent.SpawnPlacementCheck event) {
        if (isHideoutLevel(event.getLevel()) && event.getSpawnType() == MobSpawnType.NATURAL && event.getEntityType().m_20674_() == MobCategory.MONSTER) {
            event.setResult(Event.Result.DENY);
            return;
        }
        RaidMobDifficulty.handleSpawnPlacementCheck(event);
    }

    @SubscribeEvent
    public static void onMobFinalizeSpawn(MobSpawnEvent.FinalizeSpawn event) {
        RaidMobDifficulty.applySpawnProfile(event);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        RaidTaskManager.onDeath(event.getEntity(), event.getSource().m_7639_());
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        GameData data = GameData.load(player);
        if (!data.inAction && !data.isPreparingRaid()) {
            return;
        }

        LootRunMod.setHideoutRespawn(player);
        ExtractionConfig config = ExtractionConfig.forRaid(player.m_20194_(), data.isPreparingRaid() ? data.pendingRaidLevelId : data.currentMap);
        // A cancelable death during an active raid is turned into a survival: the death is
        // canceled, m_21153_ gets a value of at least 1.0, and the fatal-damage path freezes the
        // player. A player only preparing, or an uncancelable death, takes the other path.
        if (data.inAction && event.isCancelable()) {
            event.setCanceled(true);
            player.m_21153_(Math.max(1.0F, player.m_21223_()));
            player.m_20095_();
            player.m_183634_();
            failRaidFromFatalDamage(player, data, config);
            return;
        }

        failRaidFromUncancelableDeath(player, data, config);
    }

    /**
     * Fails the raid while the player stays alive. Entry items are protected unless the config
     * drops everything and the GameRules.f_46133_ rule is off. The lost items are listed before
     * the inventory is touched. Protected items are put straight back into the inventory, and a
     * 30-second failure lock is taken before the hideout return is queued.
     */
    private static void failRaidFromFatalDamage(ServerPlayer player, GameData data, ExtractionConfig config) {
        boolean entryItemsProtected = !config.dropAllItemsOnRaidDeath || player.m_9236_().m_46469_().m_46207_(GameRules.f_46133_);
        List<ItemStack> lostItems = RaidInventoryService.lostItemsOnRaidDeath(player, data, config, entryItemsProtected);
        int recovered = 0;
        // Inventory changes are skipped entirely while player.m_7500_() is true, but the raid
        // still fails.
        if (!player.m_7500_()) {
            if (entryItemsProtected) {
                List<ItemStack> retained = RaidInventoryService.retainEntryItemsAndDropRaidLoot(player, data, config);
                // The inventory and the f_36096_ stack are emptied before the retained stacks are
                // restored, so raid loot cannot survive alongside them.
                player.m_150109_().m_6211_();
                player.f_36096_.m_142503_(ItemStack.f_41583_);
                RaidInventoryService.restoreStacks(player, retained);
            } else {
                recovered = RaidInventoryService.recoverInsuredItems(player, data);
                LootRunMod.removeRaidTerminals(player);
                RaidInventoryService.dropRemainingInventory(player);
            }
        }
        resetRaidDeathState(player);
        RaidSessionService.failRaidWithResult(player, data, recovered, lostItems);
        lockRaidFailure(player);
        HideoutService.queueHideoutReturn(player);
    }

    /**
     * Fails the raid for a player who really dies. Retained entry items are stashed for
     * onPlayerRespawned instead of being restored, and no failure lock is taken because the player
     * leaves the world.
     */
    private static void failRaidFromUncancelableDeath(ServerPlayer player, GameData data, ExtractionConfig config) {
        boolean entryItemsProtected = !config.dropAllItemsOnRaidDeath || player.m_9236_().m_46469_().m_46207_(GameRules.f_46133_);
        List<ItemStack> lostItems = RaidInventoryService.lostItemsOnRaidDeath(player, data, config, entryItemsProtected);
        int recovered = 0;
        if (!player.m_7500_()) {
            if (entryItemsProtected) {
                List<ItemStack> retained = RaidInventoryService.retainEntryItemsAndDropRaidLoot(player, data, config);
                HideoutService.stashDeathReturn(player, retained);
                player.m_150109_().m_6211_();
                player.f_36096_.m_142503_(ItemStack.f_41583_);
            } else {
                recovered = RaidInventoryService.recoverInsuredItems(player, data);
                LootRunMod.removeRaidTerminals(player);
                RaidInventoryService.dropRemainingInventory(player);
            }
        }
        resetRaidDeathState(player);
        RaidSessionService.failRaidWithResult(player, data, recovered, lostItems);
        HideoutService.queueHideoutReturn(player);
    }

    /**
     * Clears the revive-downed state and the forced pose, then zeroes motion through m_20334_ and
     * calls the other reset methods. A null player is ignored.
     */
    private static void resetRaidDeathState(ServerPlayer player) {
        if (player == null) {
            return;
        }
        LootRunModCompat.clearPlayerReviveDownedState(player);
        player.setForcedPose(null);
        player.m_6210_();
        player.m_21219_();
        player.m_20334_(0.0D, 0.0D, 0.0D);
        player.m_6858_(false);
        player.m_146917_(0);
        player.m_20095_();
        player.m_183634_();
    }

    /**
     * Fails the raid through the fatal-damage path; onCommand uses it for self-kill. It does
     * nothing unless inAction, so a player only preparing is left alone.
     */
    public static void failActiveRaid(ServerPlayer player) {
        if (player == null) {
            return;
        }
        GameData data = GameData.load(player);
        if (!data.inAction) {
            return;
        }
        LootRunMod.setHideoutRespawn(player);
        failRaidFromFatalDamage(player, data, ExtractionConfig.forRaid(player.m_20194_(), data.currentMap));
    }

    /**
     * Releases a failure lock early and resets the player; other classes can call it because it is
     * package-private. It runs resetRaidDeathState and then repeats several of the same calls.
     */
    static void clearRaidFailureReturnState(ServerPlayer player) {
        if (player == null) {
            return;
        }
        RAID_FAILURE_LOCKS.remove(player.m_20148_());
        resetRaidDeathState(player);
        player.setForcedPose(null);
        LootRunModCompat.clearPlayerReviveDownedState(player);
        player.m_21219_();
        player.m_20334_(0.0D, 0.0D, 0.0D);
        player.m_146917_(0);
        player.m_6858_(false);
        player.m_20095_();
        player.m_183634_();
    }

    /**
     * The anchor is player.m_20183_().m_7949_(), and the expiry is the current server tick plus
     * 600. For example, a lock taken at tick 12000 still holds at tick 12600 and is released at
     * 12601, since the release test is strictly greater.
     */
    private static void lockRaidFailure(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) {
            return;
        }
        BlockPos anchor = player.m_20183_().m_7949_();
        RAID_FAILURE_LOCKS.put(player.m_20148_(), new RaidFailureLock(anchor, player.m_20194_().m_129921_() + RAID_FAILURE_LOCK_TICKS));
        freezeRaidFailurePlayer(player, anchor);
    }

    private static boolean isRaidFailureLocked(ServerPlayer player) {
        return player != null && RAID_FAILURE_LOCKS.containsKey(player.m_20148_());
    }

    /**
     * Returns true while the lock holds; onServerTick then skips the rest of that player's work.
     * The lock is dropped once the last raid succeeded, player.m_21224_() is true, the player is
     * in the hideout or the expiry tick has passed. Each held tick re-freezes the player and
     * requeues the return.
     */
    private static boolean tickRaidFailureLock(ServerPlayer player, int serverTick) {
        RaidFailureLock lock = RAID_FAILURE_LOCKS.get(player.m_20148_());
        if (lock == null) {
            return false;
        }

        GameData data = GameData.load(player);
        if (data.lastRaidSucceeded || player.m_21224_() || LootRunMod.levelIsHideout(player) || serverTick > lock.expiresAtTick) {
            RAID_FAILURE_LOCKS.remove(player.m_20148_());
            return false;
        }

        freezeRaidFailurePlayer(player, lock.anchor);
        HideoutService.queueHideoutReturn(player);
        return true;
    }

    /**
     * Zeroes motion and resets state, then sends the player to the centre of the anchor block, X +
     * 0.5 and Z + 0.5, keeping their rotation, through f_8906_.m_9774_.
     */
    private static void freezeRaidFailurePlayer(ServerPlayer player, BlockPos anchor) {
        player.m_20334_(0.0D, 0.0D, 0.0D);
        player.m_20095_();
        player.m_183634_();
        if (anchor != null && player.m_284548_() != null) {
            double targetX = anchor.m_123341_() + 0.5D;
            double targetY = anchor.m_123342_();
            double targetZ = anchor.m_123343_() + 0.5D;
            player.f_8906_.m_9774_(targetX, targetY, targetZ, player.m_146908_(), player.m_146909_());
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            RaidTaskManager.disconnect(player);
            if (!CustomMapEditor.currentMap(player).isBlank()) {
                CustomMapEditor.finish(player, false);
            }
            RaidTeamService.onPlayerLoggedOut(player);
            HideoutService.clearPlayerState(player);
            RaidSessionService.onPlayerLoggedOut(player);
            RAID_FAILURE_LOCKS.remove(player.m_20148_());
            LootRunSyncBroker.discardPlayerDataSync(player);
            LootRunNetwork.discardPlayerQueues(player);
            GameData.unload(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerRespawned(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!CustomMapEditor.currentMap(player).isBlank()) {
            CustomMapEditor.finish(player, false);
        }

        resetRaidDeathState(player);
        RAID_FAILURE_LOCKS.remove(player.m_20148_());
        RaidSessionService.clearPlayerLocks(player);
        GameData data = GameData.load(player);
        if (data.inAction || data.isPreparingRaid()) {
            RaidSessionService.endRaidWithoutResult(player, data);
        }
        // A null or empty stash means nothing was kept, so the inventory is not resynced.
        List<ItemStack> retained = HideoutService.takeDeathReturn(player);
        if (retained != null && !retained.isEmpty()) {
            RaidInventoryService.restoreStacks(player, retained);
            LootRunMod.syncPlayerInventory(player);
        }
        HideoutService.queueHideoutReturn(player);
        HideoutService.ensureHideoutReturn(player);
        // The death state is reset again after the hideout return is queued, and the client is
        // told it is ready in "hideout".
        resetRaidDeathState(player);
        LootRunNetwork.syncRaidPreparation(player, false, 100, Text.key("stage.ready"), "hideout");
        if (data.resultPending) {
            LootRunNetwork.sync(player);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        ItemValueService.saveAndClearCache(event.getServer());
        LootRunModCompat.clearRuntimeState();
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            GameData data = GameData.load(player);
            ExtractionService.cleanupSpawnedGuards(player, data);
            if (!data.inAction || data.extractionPoints.isEmpty()) {
                continue;
            }

            for (ServerLevel level : event.getServer().m_129785_()) {
                ExtractionService.cleanupCarpets(level, data);
            }
            data.extractionPoints.clear();
            data.save();
        }
        HideoutService.clear();
        RAID_FAILURE_LOCKS.clear();
        RaidTeamService.clear();
        RaidSessionService.clear();
        ActiveRaidIndex.clear();
        LootRunSyncBroker.clear();
        LootRunNetwork.clearRuntimeQueues();
        CustomMapRuntime.clear();
        CustomMapManager.clearCache();
        MapLootChestConfig.clearCache();
        RaidMobDifficulty.clear();
        // Snapshots are flushed before RaidTaskManager is cleared, and GameData is flushed before
        // its cache is dropped, so nothing pending is lost.
        RaidTaskManager.flushSnapshots();
        RaidTaskManager.clear();
        GameData.flushAndClearCache();
        ExtractionConfig.clearCache();
        RaidSpawnConfig.clearCache();
        TradeConfig.clearCache();
    }

    @SubscribeEvent
    public static void onDatapackSync(OnDatapackSyncEvent event) {
        if (event.getPlayer() != null) {
            return;
        }
        reloadTradeRuntime(event.getPlayerList().m_7873_(), event.getPlayers());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        CustomMapManager.prepareWorldMaps(event.getServer());
        TaskRegistry.reload(event.getServer());
        LootRunModCompat.refreshRarityMappings(event.getServer(), true);
        registerLostCitiesCityRaidDimension();
    }

    @SubscribeEvent
    public static void onLevelLoaded(LevelEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !level.m_46472_().equals(ExtractionDimensions.CITY_RAID)) {
            return;
        }
        registerLostCitiesCityRaidDimension();
    }

    /**
     * Order matters: item values are saved before the caches are dropped, trade config is reloaded
     * before recipe values and rarity mappings are rebuilt on it, and clients are synced last. A
     * null server does nothing.
     */
    private static void reloadTradeRuntime(MinecraftServer server, List<ServerPlayer> players) {
        if (server == null) {
            return;
        }

        ItemValueService.saveAndClearCache(server);
        TradeConfig.clearCache();
        TradeConfig.load(server);
        ItemValueService.ensureGeneratedRecipeValuesLoaded(server);
        LootRunModCompat.refreshRarityMappings(server, true);
        for (ServerPlayer player : players) {
            LootRunNetwork.syncTradeConfig(player, true);
        }
    }

    private static boolean isHideoutLevel(LevelAccessor level) {
        return level instanceof ServerLevel serverLevel && serverLevel.m_46472_().equals(ExtractionDimensions.HIDEOUT);
    }

    private static boolean isBlockedRaidCommand(String command) {
        if (command == null || command.isBlank()) {
            return false;
        }
        String normalized = command.startsWith("/") ? command.substring(1) : command;
        String root = normalized.split("\\s+", 2)[0].toLowerCase();
        return root.equals("tp")
            || root.equals("teleport")
            || root.equals("spreadplayers")
            || root.equals("home")
            || root.equals("homes")
            || root.equals("spawn")
            || root.equals("back")
            || root.equals("warp")
            || root.equals("warps")
            || root.equals("rtp")
            || root.equals("tpa")
            || root.equals("tpahere")
            || root.equals("tpaccept")
            || root.equals("waystone")
            || root.equals("waystones");
    }

    private static boolean isSelfKillCommand(String command, ServerPlayer player) {
        if (command == null || command.isBlank() || player == null) {
            return false;
        }
        String normalized = command.startsWith("/") ? command.substring(1) : command;
        String[] parts = normalized.trim().split("\\s+");
        String root = parts[0].toLowerCase(Locale.ROOT);
        int namespaceSeparator = root.indexOf(':');
        if (namespaceSeparator >= 0) {
            root = root.substring(namespaceSeparator + 1);
        }
        if (!root.equals("kill")) {
            return false;
        }
        return parts.length == 1
            || parts.length == 2 && (parts[1].equalsIgnoreCase("@s") || parts[1].equalsIgnoreCase(player.m_36316_().getName()));
    }

    /**
     * Runs only when lostcities is loaded. The dimension profiles are fixed first, then
     * registerDimension is called reflectively on the static lostCitiesImp object for the city
     * raid key and for lostcities:lostcity, both with "onlycities". Reflective and linkage
     * failures are logged, not thrown.
     */
    private static void registerLostCitiesCityRaidDimension() {
        if (!ModList.get().isLoaded("lostcities")) {
            return;
        }
        try {
            ensureLostCitiesDimensionProfiles();
            Class<?> lostCities = Class.forName("mcjty.lostcities.LostCities");
            Field implementationField = lostCities.getField("lostCitiesImp");
            Object implementation = implementationField.get(null);
            Method registerDimension = implementation.getClass().getMethod("registerDimension", ResourceKey.class, String.class);
            registerDimension.invoke(implementation, ExtractionDimensions.CITY_RAID, "onlycities");
            ResourceKey<Level> lostCitiesDimension = ResourceKey.m_135785_(
                Registries.f_256858_,
                ResourceLocation.parse("lostcities:lostcity"));
            registerDimension.invoke(implementation, lostCitiesDimension, "onlycities");
        } catch (ReflectiveOperationException | LinkageError exception) {
            LootRunMod.logError("Could not register Lost Cities dimension", exception);
        }
    }

    /**
     * Reads the static DIMENSION_PROFILES field. It returns early unless that field is a
     * ConfigValue holding a List. The config is written and saved only when normalizing changes
     * the list, and resetProfileCache is then invoked.
     */
    private static void ensureLostCitiesDimensionProfiles() throws ReflectiveOperationException {
        Class<?> configClass = Class.forName("mcjty.lostcities.setup.Config");
        Field dimensionProfilesField = configClass.getDeclaredField("DIMENSION_PROFILES");
        dimensionProfilesField.setAccessible(true);
        Object rawConfigValue = dimensionProfilesField.get(null);
        if (!(rawConfigValue instanceof ForgeConfigSpec.ConfigValue<?> configValue)
                || !(configValue.get() instanceof List<?> configuredProfiles)) {
            return;
        }

        List<String> updatedProfiles = normalizeLostCitiesDimensionProfiles(configuredProfiles);
        if (!updatedProfiles.equals(configuredProfiles)) {
            ((ForgeConfigSpec.ConfigValue<List<String>>) configValue).set(updatedProfiles);
            configValue.save();
        }

        configClass.getMethod("resetProfileCache").invoke(null);
    }

    /**
     * Keeps non-blank string entries in their first order, drops duplicates and any entry whose id
     * before '=' is one of the two managed ids, then appends both managed entries last. For
     * example, ["a=x","lootrun:city_raid=default","a=x"] becomes
     * ["a=x","lostcities:lostcity=onlycities","lootrun:city_raid=onlycities"], and normalizing
     * that list again returns it unchanged, so no save follows.
     */
    private static List<String> normalizeLostCitiesDimensionProfiles(List<?> configuredProfiles) {
        Set<String> profiles = new LinkedHashSet<>();
        for (Object configuredProfile : configuredProfiles) {
            if (!(configuredProfile instanceof String entry) || entry.isBlank()) {
                continue;
            }
            String dimensionId = entry.split("=", 2)[0].trim();
            if (dimensionId.equals("lootrun:city_raid")
                    || dimensionId.equals("lostcities:lostcity")) {
                continue;
            }
            profiles.add(entry);
        }
        profiles.add("lostcities:lostcity=onlycities");
        profiles.add("lootrun:city_raid=onlycities");
        return new ArrayList<>(profiles);
    }

    /**
     * Block-center anchor the frozen player is held at, and the last server tick on which the lock
     * still holds.
     */
    private record RaidFailureLock(BlockPos anchor, int expiresAtTick) {
    }
}

/*
 * Drives raid task progress through polling and events. tickRaid advances running defense timers
 * on every call and runs inventory and position scans on their own deadlines; onDeath and
 * onInteract react to kills and block clicks. Progress changes go through setProgress, which
 * clamps the value, completes the task through complete and broadcasts progress. A task that
 * completes, fails or is cancelled can restore the block at its runtime point, and a cancelled
 * task also discards its spawned mobs. At raid end, settleSuccess rescans inventories and pays
 * scaled currency, reputation and items once per player, while captureSummary only records task
 * counts.
 */
package com.mivinor.lootrun;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

final class RaidTaskRuntimeService {
    /**
     * Fallback interval between collect-inventory rescans when no player has been flagged as
     * changed; a flagged player triggers a scan sooner.
     */
    private static final int INVENTORY_FALLBACK_TICKS = 100;
    /**
     * Interval between position scans; scanPositionTasks also adds this amount to stayTicks and to
     * interact progress, so both counters are kept in ticks even though they are only checked this
     * often.
     */
    private static final int POSITION_TASK_TICKS = 20;

    private RaidTaskRuntimeService() {
    }

    /**
     * Returns true when any task state changed. Defense countdowns run even while the server is
     * busy, so timers and failure checks keep going. Inventory and position scans are skipped
     * while busy, and their deadlines stay in the past, so they run on the next call that is not
     * busy.
     */
    static boolean tickRaid(ServerLevel level, RaidTaskManager.Raid raid, List<ServerPlayer> players, int tick) {
        boolean changed = false;
        boolean serverBusy = LootRunServerLoad.busy();
        if (hasActiveDefenseTask(raid)) changed |= tickDefenseTasks(level, raid, tick, serverBusy);
        // A scan runs when the fallback deadline was never set (0 or below), has passed, or some
        // player's inventory was flagged.
        if (!serverBusy && hasLiveInventoryTasks(raid) && shouldScanInventory(raid, tick)) {
            changed |= scanLiveInventoryTasks(raid, players);
            // One scan covers every player, so all dirty flags are cleared together, not just
            // those of the flagged players.
            raid.inventoryDirtyPlayers.clear();
            raid.nextInventoryFallbackTick = tick + INVENTORY_FALLBACK_TICKS;
        }
        if (!serverBusy && hasPositionTasks(raid) && tick >= raid.nextPositionTaskTick) {
            changed |= scanPositionTasks(raid, players);
            raid.nextPositionTaskTick = tick + POSITION_TASK_TICKS;
        }
        return changed;
    }

    /**
     * The cancelled flag makes a second call a no-op. cleanupTaskWorld must run before
     * runtimePoint is nulled, because block restoration needs that point.
     */
    static void cancelUnsafeTask(ServerLevel level, RaidTaskManager.Raid raid, RaidTaskManager.TaskState task) {
        if (task == null || task.cancelled) return;
        task.cancelled = true;
        task.activated = false;
        task.status = "CANCELLED";
        cleanupTaskWorld(level, raid, task);
        task.runtimePoint = null;
        task.runtimePoints.clear();
        // Removes generated points stored under the task id itself or under the id plus an
        // underscore suffix; for task "t1" this removes "t1" and "t1_2" but keeps "t10".
        raid.generatedTaskPoints.entrySet().removeIf(entry -> entry.getKey().equals(task.config.id) || entry.getKey().startsWith(task.config.id + "_"));
        // Players tracking the cancelled task are moved to the next incomplete task, so no tracker
        // points at a dead objective.
        for (UUID id : raid.players) {
            if (task.config.id.equals(raid.tracked.get(id)))
                raid.tracked.put(id, RaidTaskManager.nextIncomplete(raid, task.config.id));
        }
        RaidTaskManager.markDirty(raid);
        RaidTaskTrackerService.updateTaskMobGlowing(level, raid);
        RaidTaskManager.markRadarDirty(raid);
        RaidTaskManager.markTaskTrackersDirty(raid);
        for (ServerPlayer player : RaidTaskManager.players(level.m_7654_(), raid)) {
            LootRunNetwork.showRaidNotice(player, Text.tr(Text.key("message.task_cancelled_title")),
                    Text.tr(Text.key("message.task_cancelled_unsafe"), Text.taskText(task.config.name)), 8, 55, 12);
        }
    }

    /**
     * Works in two phases. First, an entity tagged with a raid id is resolved against that raid
     * whatever killed it: hunt targets, loot guards, squad members and defenders. Second, if a
     * player killed it, kill-type tasks in that player's own raid are credited. The same death can
     * therefore count in both phases.
     */
    static void onDeath(net.minecraft.world.entity.LivingEntity dead, net.minecraft.world.entity.Entity killer) {
        String raidId = dead.getPersistentData().m_128461_("lootrun_raid_id");
        // A blank raid id skips straight to the kill-credit phase.
        if (!raidId.isBlank()) {
            RaidTaskManager.Raid raid = RaidTaskManager.raidById(raidId);
            if (raid != null) {
                RaidTaskManager.TaskState hunt = RaidTaskManager.find(raid, dead.getPersistentData().m_128461_("lootrun_task_id"));
                // A hunt kill counts only when the killer is a player registered in the raid. If
                // the hunt is still open, the stale entity handle is cleared so the task no longer
                // refers to the dead mob.
                if (hunt != null && RaidTaskManager.activeInRaid(raid, hunt) && killer instanceof ServerPlayer player && raid.players.contains(player.m_20148_())) {
                    setProgress(raid, hunt, hunt.progress + 1, false);
                    if (!hunt.completed) {
                        hunt.spawnedEntity = null;
                        RaidTaskManager.markDirty(raid);
                    }
                } else if (hunt != null && RaidTaskManager.activeInRaid(raid, hunt) && hunt.config.objective.respawn_if_environment_killed) {
                    hunt.spawnedEntity = null;
                    RaidTaskManager.markDirty(raid);
                }
                // Every task is checked, because the dead entity's id may sit in any task's guard
                // or squad set.
                for (RaidTaskManager.TaskState task : raid.tasks) {
                    if (task.lootGuardEntities.remove(dead.m_20148_())) {
                        raid.spawnedEntities.remove(dead.m_20148_());
                        RaidTaskManager.markDirty(raid);
                        boolean creditedKill = killer instanceof ServerPlayer player && raid.players.contains(player.m_20148_());
                        // A guard that dies without a raid member's kill is replaced while the
                        // task is open and has a point, so guards cannot be cleared by outside
                        // causes. Otherwise, once the last guard is gone, the loot unlocks.
                        if (!creditedKill && !task.completed && !task.failed && task.runtimePoint != null) {
                            RaidTaskExecutor.spawnLootGuard(levelFor(raid), raid, task, new ArrayList<>());
                        } else if (task.lootGuardEntities.isEmpty()) {
                            task.lootUnlocked = true;
                            RaidTaskExecutor.notifyLootUnlocked(raid, task);
                            RaidTaskManager.markDirty(raid);
                        }
                    }
                    if (task.squadEntities.remove(dead.m_20148_())) {
                        raid.spawnedEntities.remove(dead.m_20148_());
                        RaidTaskManager.markDirty(raid);
                        boolean creditedKill = killer instanceof ServerPlayer player && raid.players.contains(player.m_20148_());
                        // A squad member lost without a raid member's kill is respawned near the
                        // point, and keeps its leader flag so the number of leaders stays the
                        // same.
                        if (!creditedKill && !task.completed && !task.failed && RaidTaskManager.activeInRaid(raid, task)) {
                            ServerLevel level = levelFor(raid);
                            if (level != null && task.runtimePoint != null) {
                                boolean leader = dead.getPersistentData().m_128471_("lootrun_squad_leader");
                                // Searches near the runtime point for a spawn position; the
                                // numeric arguments bound that search.
                                BlockPos replacement = RaidTaskSpawnResolver.nearbyMobSpawn(level, task.runtimePoint, 3, 10, new ArrayList<>(), 6);
                                RaidTaskExecutor.spawnSquadMob(level, raid, task, replacement, leader);
                            }
                        }
                    }
                }
            }
        }
        // The second phase looks up the raid from the killer, so any matching mob a raid member
        // kills counts, tagged or not.
        if (!(killer instanceof ServerPlayer player)) return;
        RaidTaskManager.Raid raid = RaidTaskManager.raid(player);
        if (raid == null) return;
        for (RaidTaskManager.TaskState task : raid.tasks) {
            if (!RaidTaskManager.activeInRaid(raid, task)) continue;
            if ("kill_count".equals(task.config.type) && matchesEntity(task.config, dead))
                setProgress(raid, task, task.progress + 1, false);
            if ("weapon_kill".equals(task.config.type) && matchesEntity(task.config, dead)
                    && TaskHeldItemMatcher.matchesAnyHand(player, task.config.objective.required_held_item))
                setProgress(raid, task, task.progress + 1, false);
            // Squad kills match by the squad task tag rather than by entity type. A leader kill
            // raises both leaderProgress (capped at leaderTarget) and progress, so rewardPercent
            // derives member kills as progress minus leaderProgress.
            if ("squad_kill".equals(task.config.type) && task.config.id.equals(dead.getPersistentData().m_128461_("lootrun_squad_task_id"))) {
                if (dead.getPersistentData().m_128471_("lootrun_squad_leader")) task.leaderProgress = Math.min(task.leaderTarget, task.leaderProgress + 1);
                setProgress(raid, task, task.progress + 1, false);
            }
            // A dead defense mob is only dropped from tracking; it gives no progress.
            if ("defend".equals(task.config.type) && task.defendEntities.remove(dead.m_20148_())) RaidTaskManager.markDirty(raid);
        }
    }

    /**
     * Returns true when the click hit the point of an active defend or interact task, or a loot
     * container that is still guarded. A container that unlocks on this click leaves the result
     * false.
     */
    static boolean onInteract(ServerPlayer player, BlockPos clicked) {
        RaidTaskManager.Raid raid = RaidTaskManager.raid(player);
        if (raid == null) return false;
        boolean consume = false;
        for (RaidTaskManager.TaskState task : raid.tasks) {
            if (!RaidTaskManager.activeInRaid(raid, task)) continue;
            if ("defend".equals(task.config.type) && clicked.equals(task.runtimePoint)) {
                consume = true;
                // Clicking a defense point that is already running, done or failed is still
                // consumed but never restarts it.
                if (!task.activated && !task.completed && !task.failed) startDefense(player, raid, task);
            } else if ("interact".equals(task.config.type) && clicked.equals(task.runtimePoint)) {
                consume = true;
                // A zero or negative activation time completes the task at once by jumping to
                // target. Otherwise the activator is recorded, and scanPositionTasks adds progress
                // while that player stays close.
                if (task.config.objective.activation_time_ticks <= 0) setProgress(raid, task, task.target, false);
                else {
                    task.activated = true;
                    task.activator = player.m_20148_();
                    RaidTaskManager.markDirty(raid);
                }
            } else if ("loot_container".equals(task.config.type) && clicked.equals(task.runtimePoint)
                    && player.m_9236_().m_7702_(clicked) instanceof net.minecraft.world.Container
                    && (task.config.objective.target_block.isBlank() || ForgeRegistries.BLOCKS.getKey(player.m_9236_().m_8055_(clicked).m_60734_()).toString().equals(task.config.objective.target_block))) {
                // Guards spawn on the first open if proximity scanning has not already spawned
                // them, so a container can never be opened unguarded.
                if (!task.lootGuardsSpawned) {
                    RaidTaskExecutor.spawnLootGuards(player.m_284548_(), raid, task);
                    RaidTaskManager.markDirty(raid);
                }
                if (!task.lootGuardEntities.isEmpty()) {
                    consume = true;
                    // Tells the player how many guards are still alive.
                    player.m_5661_(Text.tr(Text.key("message.task_loot_locked"), task.lootGuardEntities.size()), true);
                } else {
                    task.lootUnlocked = true;
                    RaidTaskManager.markDirty(raid);
                    setProgress(raid, task, task.target, false);
                }
            }
        }
        return consume;
    }

    /**
     * Pays each player at most once per raid through raid.rewarded, and returns the currency paid
     * (0 when the raid is gone or already paid). Collect and extraction counts are rescanned
     * first, so the final inventory counts even if the last scheduled scan was skipped.
     */
    static int settleSuccess(ServerPlayer player, GameData data) {
        RaidTaskManager.Raid raid = RaidTaskManager.raidById(data.sessionId);
        if (raid == null || raid.rewarded.contains(player.m_20148_())) return 0;
        java.util.List<ServerPlayer> players = RaidTaskManager.players(player.m_20194_(), raid);
        scanLiveInventoryTasks(raid, players);
        scanExtractionTasks(raid, players);
        int currency = 0;
        int reputation = 0;
        int completedTasks = 0;
        int totalTasks = 0;
        int rewardMultiplierPermille = rewardMultiplierPermille(data.raidDifficulty());
        for (RaidTaskManager.TaskState task : raid.tasks) {
            // Debug tasks count toward neither the totals nor the rewards.
            if ("debug".equals(task.config.category)) continue;
            totalTasks++;
            if (task.completed) completedTasks++;
            int rewardPercent = rewardPercent(task);
            // A task with zero reward share pays nothing and is not recorded in completedTasks.
            if (rewardPercent <= 0) continue;
            if (task.completed && !data.completedTasks.contains(task.config.id)) data.completedTasks.add(task.config.id);
            // Flat currency plus a percentage bonus, using integer division; flat 50 with bonus 15
            // gives 50 + 750/100 = 57.
            int fullCurrency = task.config.reward.currency_flat + (task.config.reward.currency_flat * task.config.reward.currency_bonus_percent / 100);
            currency += scaledReward(fullCurrency, rewardPercent, rewardMultiplierPermille);
            reputation += scaledReward(task.config.reward.reputation, rewardPercent, rewardMultiplierPermille);
            if (task.completed) {
                // Item rewards go only to completed tasks, not to partial squad shares, and each
                // stack holds at least one item.
                for (TaskConfig.RewardItem reward : task.config.reward.items) {
                    Item item = ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(reward.item));
                    // An item id the registry does not resolve is skipped.
                    if (item != null) data.addStackToStashUnsaved(new ItemStack(item, Math.max(1, reward.count)));
                }
            }
        }
        // Each task's share is rounded on its own before summing, so totals can differ slightly
        // from rounding the sum.
        data.money += currency;
        data.reputation += reputation;
        data.lastRaidCompletedTasks = completedTasks;
        data.lastRaidTotalTasks = totalTasks;
        raid.rewarded.add(player.m_20148_());
        RaidTaskManager.markDirty(raid);
        player.m_5661_(Text.tr(Text.key("message.task_rewards"), currency, reputation), false);
        return currency;
    }

    /**
     * Counts tasks the same way as settleSuccess but pays nothing; when the raid no longer exists,
     * both counts are reset to zero.
     */
    static void captureSummary(ServerPlayer player, GameData data) {
        if (data == null) return;
        RaidTaskManager.Raid raid = RaidTaskManager.raidById(data.sessionId);
        if (raid == null) {
            data.lastRaidCompletedTasks = 0;
            data.lastRaidTotalTasks = 0;
            return;
        }
        int completedTasks = 0;
        int totalTasks = 0;
        for (RaidTaskManager.TaskState task : raid.tasks) {
            if ("debug".equals(task.config.category)) continue;
            totalTasks++;
            if (task.completed) completedTasks++;
        }
        data.lastRaidCompletedTasks = completedTasks;
        data.lastRaidTotalTasks = totalTasks;
    }

    /**
     * The duration is at least 100 ticks and defaults to 600 when unset. The target is whole
     * seconds rounded up: 610 ticks gives (610 + 19) / 20 = 31. Beacon health is at least 1.
     */
    private static void startDefense(ServerPlayer player, RaidTaskManager.Raid raid, RaidTaskManager.TaskState task) {
        ServerLevel level = player.m_284548_();
        task.activated = true;
        task.status = "ACTIVE";
        task.defendDurationTicks = Math.max(100, task.config.objective.activation_time_ticks > 0 ? task.config.objective.activation_time_ticks : 600);
        task.defendTicksRemaining = task.defendDurationTicks;
        task.beaconMaxHealth = Math.max(1, task.config.objective.point_health);
        task.beaconHealth = task.beaconMaxHealth;
        task.target = Math.max(1, (task.defendDurationTicks + 19) / 20);
        task.progress = 0;
        RaidTaskExecutor.spawnDefenseWave(level, raid, task);
        RaidTaskManager.markDirty(raid);
        RaidTaskManager.markTaskTrackersDirty(raid);
        player.m_5661_(Text.tr(Text.key("message.task_defend_activated")), true);
    }

    /**
     * For each running defense, the point block is checked first; a missing or replaced block, or
     * a block id the registry cannot resolve, fails the task. Otherwise 5 ticks are subtracted
     * from the countdown and progress is set to elapsed whole seconds: duration 600 with 395 left
     * gives 205 / 20 = 10. Health is checked before the finish test, so a defense only completes
     * with health above zero.
     */
    private static boolean tickDefenseTasks(ServerLevel level, RaidTaskManager.Raid raid, int tick, boolean serverBusy) {
        boolean changed = false;
        for (RaidTaskManager.TaskState task : raid.tasks) {
            if (!RaidTaskManager.activeInRaid(raid, task) || !"defend".equals(task.config.type)
                    || !task.activated || task.completed || task.failed || task.runtimePoint == null) continue;
            // An unset or blank point_block defaults to the beacon.
            String blockId = task.config.objective.point_block == null || task.config.objective.point_block.isBlank() ? "minecraft:beacon" : task.config.objective.point_block;
            Block expected = ForgeRegistries.BLOCKS.getValue(ResourceLocation.m_135820_(blockId));
            if (expected == null || !level.m_8055_(task.runtimePoint).m_60713_(expected)) {
                failDefense(level, raid, task);
                changed = true;
                continue;
            }
            // Marks a change on every call while a defense runs, since the countdown moved.
            task.defendTicksRemaining = Math.max(0, task.defendTicksRemaining - 5);
            changed = true;
            int nextProgress = Math.min(task.target, (task.defendDurationTicks - task.defendTicksRemaining) / 20);
            if (nextProgress != task.progress) task.progress = nextProgress;
            // Mob direction runs only on every tenth tick and only when the server is not busy;
            // trackers are refreshed every twentieth tick.
            if (!serverBusy && tick % 10 == 0) RaidTaskExecutor.directDefenseMobs(level, raid, task, tick);
            if (tick % 20 == 0) RaidTaskManager.markTaskTrackersDirty(raid);
            if (task.beaconHealth <= 0) {
                failDefense(level, raid, task);
                changed = true;
                continue;
            }
            if (task.defendTicksRemaining <= 0) {
                finishDefense(level, raid, task);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * The wave is cleaned up and the block restored before completion. Clearing activated first
     * stops hasActiveDefenseTask from selecting this task again.
     */
    private static void finishDefense(ServerLevel level, RaidTaskManager.Raid raid, RaidTaskManager.TaskState task) {
        task.progress = task.target;
        task.activated = false;
        RaidTaskExecutor.cleanupDefenseWave(level, raid, task);
        restoreTaskBlock(level, raid, task);
        complete(raid, task);
        RaidTaskManager.markDirty(raid);
    }

    /**
     * The failed flag makes this idempotent, and complete refuses failed tasks, so a failed
     * defense can never later count as completed.
     */
    private static void failDefense(ServerLevel level, RaidTaskManager.Raid raid, RaidTaskManager.TaskState task) {
        if (task.failed) return;
        task.failed = true;
        task.activated = false;
        task.status = "FAILED";
        RaidTaskExecutor.cleanupDefenseWave(level, raid, task);
        restoreTaskBlock(level, raid, task);
        for (UUID id : raid.players) if (task.config.id.equals(raid.tracked.get(id)))
            raid.tracked.put(id, RaidTaskManager.nextIncomplete(raid, task.config.id));
        RaidTaskTrackerService.updateTaskMobGlowing(level, raid);
        RaidTaskManager.markRadarDirty(raid);
        RaidTaskManager.markDirty(raid);
        RaidTaskManager.markTaskTrackersDirty(raid);
        for (ServerPlayer player : RaidTaskManager.players(level.m_7654_(), raid)) {
            LootRunNetwork.showRaidNotice(player, Text.tr(Text.key("message.task_failed_title")), Text.taskText(task.config.name), 8, 45, 12);
        }
    }

    /**
     * Sets collect progress to the live item count; with completion_can_regress, dropping items
     * can un-complete the task.
     */
    private static boolean scanLiveInventoryTasks(RaidTaskManager.Raid raid, List<ServerPlayer> players) {
        boolean changed = false;
        for (RaidTaskManager.TaskState task : raid.tasks) {
            if (!RaidTaskManager.activeInRaid(raid, task) || !"collect".equals(task.config.type)) continue;
            changed |= setProgress(raid, task, countItems(task.config, players), task.config.objective.completion_can_regress);
        }
        return changed;
    }

    /**
     * Extraction progress never regresses, so a completed extract_item task stays completed.
     */
    private static boolean scanExtractionTasks(RaidTaskManager.Raid raid, List<ServerPlayer> players) {
        boolean changed = false;
        for (RaidTaskManager.TaskState task : raid.tasks) {
            if (!RaidTaskManager.activeInRaid(raid, task) || !"extract_item".equals(task.config.type)) continue;
            changed |= setProgress(raid, task, countRaidGainedItems(task.config, players), false);
        }
        return changed;
    }

    /**
     * Counts main inventory stacks, plus offhand and armor when configured. An unknown item id
     * counts as 0.
     */
    private static int countItems(TaskConfig task, List<ServerPlayer> players) {
        Item item = ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(task.objective.target_item));
        if (item == null) return 0;
        int count = 0;
        // Without team counting, only the first player in the list is scanned, so the result
        // depends on list order.
        List<ServerPlayer> scan = task.objective.count_team_inventory ? players : players.stream().limit(1).toList();
        for (ServerPlayer player : scan) {
            for (ItemStack stack : player.m_150109_().f_35974_) if (stack.m_150930_(item)) count += stack.m_41613_();
            if (task.objective.include_offhand) for (ItemStack stack : player.m_150109_().f_35976_) if (stack.m_150930_(item)) count += stack.m_41613_();
            if (task.objective.include_armor) for (ItemStack stack : player.m_150109_().f_35975_) if (stack.m_150930_(item)) count += stack.m_41613_();
        }
        return count;
    }

    // Counts only items gained during the raid, i.e. current inventory minus what the player entered with.
    private static int countRaidGainedItems(TaskConfig task, List<ServerPlayer> players) {
        // Each player's gain is floored at zero: a player who entered with 10 and now holds 7 adds
        // 0, not -3, so one player's loss never cancels another's gain.
        Item item = ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(task.objective.target_item));
        if (item == null) return 0;
        int count = 0;
        List<ServerPlayer> scan = task.objective.count_team_inventory ? players : players.stream().limit(1).toList();
        for (ServerPlayer player : scan) {
            int current = countInventoryItem(player, item, task);
            int entry = countEntryItem(player, item);
            count += Math.max(0, current - entry);
        }
        return count;
    }

    /**
     * Counts the same slots as countItems, but for a single player.
     */
    private static int countInventoryItem(ServerPlayer player, Item item, TaskConfig task) {
        int count = 0;
        for (ItemStack stack : player.m_150109_().f_35974_) if (stack.m_150930_(item)) count += stack.m_41613_();
        if (task.objective.include_offhand)
            for (ItemStack stack : player.m_150109_().f_35976_) if (stack.m_150930_(item)) count += stack.m_41613_();
        if (task.objective.include_armor)
            for (ItemStack stack : player.m_150109_().f_35975_) if (stack.m_150930_(item)) count += stack.m_41613_();
        return count;
    }

    /**
     * Loads the entry snapshot on every call and counts all of its matching stacks, whatever the
     * offhand and armor flags say.
     */
    private static int countEntryItem(ServerPlayer player, Item item) {
        int count = 0;
        for (ItemStack stack : GameData.load(player).entryItemStacks()) if (stack.m_150930_(item)) count += stack.m_41613_();
        return count;
    }

    /**
     * Completed loot containers get their block restored once emptied. Explore tasks accumulate
     * continuous stay time and advance through checkpoints. Loot guards spawn when a player comes
     * near. Interact tasks gain progress while the activator stays close.
     */
    private static boolean scanPositionTasks(RaidTaskManager.Raid raid, List<ServerPlayer> players) {
        boolean changed = false;
        for (RaidTaskManager.TaskState task : raid.tasks) {
            if (!RaidTaskManager.activeInRaid(raid, task)) continue;
            if (task.completed) {
                if ("loot_container".equals(task.config.type) && task.lootUnlocked && task.runtimePoint != null
                        && containerEmpty(levelFor(raid), task.runtimePoint)) {
                    restoreTaskBlock(levelFor(raid), raid, task);
                    changed = true;
                }
                continue;
            }
            if ("explore".equals(task.config.type)) {
                BlockPos target = task.runtimePoint;
                if (target == null) continue;
                // Compares squared distance with the squared radius, so no square root is needed.
                boolean inside = players.stream().anyMatch(player -> player.m_20183_().m_123331_(target) <= task.config.objective.radius * task.config.objective.radius);
                if (inside) {
                    task.stayTicks += POSITION_TASK_TICKS;
                    changed = true;
                    // A negative stay requirement counts as zero, so a checkpoint triggers on the
                    // first scan with a player inside.
                    if (task.stayTicks >= Math.max(0, task.config.objective.require_stay_ticks)) {
                        task.stayTicks = 0;
                        // Checkpoint numbers start at 1 and are capped at the point count; with
                        // progress 2, the third checkpoint is shown.
                        int checkpoint = Math.min(task.runtimePoints.size(), task.progress + 1);
                        RaidTaskExecutor.showExploreCheckpoint(raid, task, checkpoint);
                        changed |= setProgress(raid, task, task.progress + 1, false);
                        // runtimePoints is indexed by progress, so after progress reaches 2 the
                        // target becomes the third point.
                        if (!task.completed && task.progress < task.runtimePoints.size()) {
                            task.runtimePoint = task.runtimePoints.get(task.progress);
                            changed = true;
                            RaidTaskManager.markTaskTrackersDirty(raid);
                        }
                    }
                } else if (task.stayTicks != 0) {
                    task.stayTicks = 0;
                    changed = true;
                }
            }
            if ("loot_container".equals(task.config.type) && task.runtimePoint != null && !task.completed) {
                // Squared distance 144 is the same as being within 12 blocks.
                boolean near = players.stream().anyMatch(player -> player.m_20183_().m_123331_(task.runtimePoint) <= 144);
                if (near && !task.lootGuardsSpawned) {
                    RaidTaskExecutor.spawnLootGuards(levelFor(raid), raid, task);
                    changed = true;
                }
            }
            if ("interact".equals(task.config.type) && task.activated && !task.completed) {
                BlockPos interact = task.runtimePoint;
                if (interact == null) continue;
                // The activator must be in the current player list; an absent or offline activator
                // resets the task.
                ServerPlayer activator = task.activator == null ? null : players.stream().filter(player -> player.m_20148_().equals(task.activator)).findFirst().orElse(null);
                // Beyond squared distance 16 (4 blocks), progress drops to zero and the task
                // deactivates, so the player must click again.
                if (activator == null || activator.m_20183_().m_123331_(interact) > 16) {
                    task.progress = 0;
                    task.activated = false;
                    changed = true;
                } else {
                    // Progress grows by 20 ticks per scan, which matches the scan interval.
                    changed |= setProgress(raid, task, task.progress + POSITION_TASK_TICKS, false);
                }
            }
        }
        return changed;
    }

    private static boolean hasLiveInventoryTasks(RaidTaskManager.Raid raid) {
        for (RaidTaskManager.TaskState task : raid.tasks) {
            // Completed or failed collect tasks are skipped, so no inventory scans run once none
            // are open.
            if (RaidTaskManager.activeInRaid(raid, task) && "collect".equals(task.config.type) && !task.completed && !task.failed) return true;
        }
        return false;
    }

    private static boolean shouldScanInventory(RaidTaskManager.Raid raid, int tick) {
        // A value of 0 or below means the fallback deadline was never set, which forces the first
        // scan.
        return raid.nextInventoryFallbackTick <= 0 || tick >= raid.nextInventoryFallbackTick || !raid.inventoryDirtyPlayers.isEmpty();
    }

    private static boolean hasPositionTasks(RaidTaskManager.Raid raid) {
        for (RaidTaskManager.TaskState task : raid.tasks) {
            if (!RaidTaskManager.activeInRaid(raid, task) || task.failed) continue;
            if ("explore".equals(task.config.type) && !task.completed) return true;
            if ("interact".equals(task.config.type) && task.activated && !task.completed) return true;
            // Loot tasks need scanning until guards spawn, and again after completion until the
            // block is restored.
            if ("loot_container".equals(task.config.type) && ((!task.completed && !task.lootGuardsSpawned) || (task.completed && task.lootUnlocked && !task.blockRestored))) return true;
        }
        return false;
    }

    private static boolean hasActiveDefenseTask(RaidTaskManager.Raid raid) {
        for (RaidTaskManager.TaskState task : raid.tasks) {
            if (RaidTaskManager.activeInRaid(raid, task) && "defend".equals(task.config.type) && task.activated && !task.completed && !task.failed) return true;
        }
        return false;
    }

    private static boolean matchesEntity(TaskConfig task, net.minecraft.world.entity.LivingEntity entity) {
        // A blank or null target means monsters only. "any" matches everything. "hostile" and
        // "#hostile" mean the monster category. Anything else must equal the entity's registry id
        // exactly, case included.
        if (task.objective.target_entity == null || task.objective.target_entity.isBlank()) return entity.m_6095_().m_20674_() == MobCategory.MONSTER;
        if ("any".equalsIgnoreCase(task.objective.target_entity)) return true;
        if ("hostile".equalsIgnoreCase(task.objective.target_entity) || "#hostile".equalsIgnoreCase(task.objective.target_entity))
            return entity.m_6095_().m_20674_() == MobCategory.MONSTER;
        return ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_()).toString().equals(task.objective.target_entity);
    }

    /**
     * Clamps value to [0, target] and completes the task on reaching target; with target 5 and
     * value 8, progress becomes 5. Below target, only a regress call un-completes a task; without
     * regress, a completed task keeps its state even if progress drops. Returns whether progress
     * or completion changed.
     */
    private static boolean setProgress(RaidTaskManager.Raid raid, RaidTaskManager.TaskState task, int value, boolean regress) {
        int previous = task.progress;
        boolean wasCompleted = task.completed;
        task.progress = Math.max(0, Math.min(value, task.target));
        if (task.progress >= task.target) complete(raid, task);
        else if (regress && task.completed) {
            task.completed = false;
            task.status = "ACTIVE";
        }
        // Unchanged values send no message and mark nothing dirty, so repeated scans with the same
        // count stay quiet.
        boolean changed = task.progress != previous || task.completed != wasCompleted;
        if (changed) {
            RaidTaskManager.markDirty(raid);
            RaidTaskManager.markTaskTrackersDirty(raid);
            for (ServerPlayer player : RaidTaskManager.players(raid.server, raid))
                player.m_5661_(Text.tr(Text.key("message.task_progress"), Text.taskText(task.config.name), task.progress, task.target), true);
        }
        return changed;
    }

    /**
     * A no-op for tasks that are already completed or failed, so notices and the timestamp happen
     * once. Only interact tasks restore their block here; defense tasks restore theirs in
     * finishDefense.
     */
    private static void complete(RaidTaskManager.Raid raid, RaidTaskManager.TaskState task) {
        if (task.completed || task.failed) return;
        task.completed = true;
        task.status = "COMPLETED";
        task.completedAtMillis = System.currentTimeMillis();
        if ("interact".equals(task.config.type)) restoreTaskBlock(levelFor(raid), raid, task);
        for (ServerPlayer player : RaidTaskManager.players(raid.server, raid)) {
            LootRunNetwork.showRaidNotice(player, Text.tr(Text.key("message.task_complete_title")), Text.taskText(task.config.name), 8, 45, 12);
            player.m_6330_(net.minecraft.sounds.SoundEvents.f_12275_, net.minecraft.sounds.SoundSource.PLAYERS, 0.7F, 1.2F);
        }
        for (UUID id : raid.players) {
            if (task.config.id.equals(raid.tracked.get(id))) raid.tracked.put(id, RaidTaskManager.nextIncomplete(raid, task.config.id));
        }
        RaidTaskTrackerService.updateTaskMobGlowing(levelFor(raid), raid);
        RaidTaskManager.markRadarDirty(raid);
        RaidTaskManager.markDirty(raid);
        RaidTaskManager.markTaskTrackersDirty(raid);
    }

    /**
     * Resolves the raid's stored dimension id to a level; returns null when there is no server or
     * the id cannot be parsed.
     */
    private static ServerLevel levelFor(RaidTaskManager.Raid raid) {
        if (raid == null || raid.server == null) return null;
        ResourceLocation id = ResourceLocation.m_135820_(raid.dimension);
        return id == null ? null : raid.server.m_129880_(net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_, id));
    }

    /**
     * A null level or position counts as not empty, so no restore happens. A block entity that is
     * not a container counts as empty.
     */
    private static boolean containerEmpty(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) return false;
        net.minecraft.world.level.block.entity.BlockEntity blockEntity = level.m_7702_(pos);
        if (!(blockEntity instanceof net.minecraft.world.Container container)) return true;
        for (int slot = 0; slot < container.m_6643_(); slot++) if (!container.m_8020_(slot).m_41619_()) return false;
        return true;
    }

    private static void restoreTaskBlock(ServerLevel level, RaidTaskManager.Raid raid, RaidTaskManager.TaskState task) {
        // blockRestored keeps this to one run per task, even when several paths call it.
        if (level == null || raid == null || task == null || task.runtimePoint == null || task.blockRestored) return;
        level.m_6801_(task.breakerId(), task.runtimePoint, -1);
        // With a placed-block record, the recorded state is written back and its saved
        // block-entity tag reloaded; without a record, the point itself is acted on directly.
        TaskPlacedBlockRecord record = raid.placedBlocks.stream().filter(value -> value.pos().equals(task.runtimePoint)).findFirst().orElse(null);
        if (record == null) level.m_7471_(task.runtimePoint, false);
        else {
            level.m_7731_(record.pos(), record.state(), 3);
            if (record.blockEntityTag() != null) {
                net.minecraft.world.level.block.entity.BlockEntity restored = level.m_7702_(record.pos());
                if (restored != null) {
                    restored.m_142466_(record.blockEntityTag());
                    restored.m_6596_();
                }
            }
        }
        task.blockRestored = true;
        RaidTaskManager.markDirty(raid);
    }

    /**
     * Unlike the completion paths, the block is restored here only when a placed-block record
     * exists. Entities are discarded even with no level, because discardEntity can search every
     * level.
     */
    private static void cleanupTaskWorld(ServerLevel level, RaidTaskManager.Raid raid, RaidTaskManager.TaskState task) {
        if (raid == null || task == null) return;
        if (level == null) level = levelFor(raid);
        if (level != null && task.runtimePoint != null && hasPlacedBlockRecord(raid, task.runtimePoint)) restoreTaskBlock(level, raid, task);
        discardTaskEntities(level, raid, task);
    }

    private static boolean hasPlacedBlockRecord(RaidTaskManager.Raid raid, BlockPos pos) {
        if (raid == null || pos == null) return false;
        for (TaskPlacedBlockRecord record : raid.placedBlocks) if (record != null && pos.equals(record.pos())) return true;
        return false;
    }

    private static void discardTaskEntities(ServerLevel level, RaidTaskManager.Raid raid, RaidTaskManager.TaskState task) {
        // A LinkedHashSet discards an id only once even if several lists contain it.
        Set<UUID> ids = new LinkedHashSet<>();
        if (task.spawnedEntity != null) ids.add(task.spawnedEntity);
        ids.addAll(task.squadEntities);
        ids.addAll(task.lootGuardEntities);
        ids.addAll(task.defendEntities);
        for (UUID id : ids) {
            discardEntity(level, raid, id);
            raid.spawnedEntities.remove(id);
        }
        task.spawnedEntity = null;
        task.squadEntities.clear();
        task.lootGuardEntities.clear();
        task.defendEntities.clear();
    }

    /**
     * Tries the preferred level first and then every server level, stopping at the first match; an
     * id found nowhere is ignored.
     */
    private static void discardEntity(ServerLevel preferredLevel, RaidTaskManager.Raid raid, UUID id) {
        if (id == null || raid == null || raid.server == null) return;
        net.minecraft.world.entity.Entity entity = preferredLevel == null ? null : preferredLevel.m_8791_(id);
        if (entity != null) {
            entity.m_146870_();
            return;
        }
        for (ServerLevel level : raid.server.m_129785_()) {
            entity = level.m_8791_(id);
            if (entity != null) {
                entity.m_146870_();
                return;
            }
        }
    }

    // base * percent (of 100) * multiplier (of 1000), rounded to the nearest whole unit
    private static int scaledReward(int base, int rewardPercent, int multiplierPermille) {
        // Uses long to avoid overflow, and clamps negative inputs to zero. Base 57, percent 100,
        // multiplier 1250 gives (7,125,000 + 50,000) / 100,000 = 71.
        long value = (long) Math.max(0, base) * Math.max(0, rewardPercent) * Math.max(0, multiplierPermille);
        return (int) Math.min(Integer.MAX_VALUE, (value + 50_000L) / 100_000L);
    }

    private static int rewardMultiplierPermille(int difficulty) {
        return RaidProfile.forDifficulty(difficulty).rewardMultiplierPermille();
    }

    /**
     * Completed tasks pay 100 percent; only squad_kill tasks with some progress pay a partial
     * share. Example: one leader, four members, leader_reward_percent 40, with the leader and two
     * members killed (progress 3, leaderProgress 1): 40 * 1 / 1 + 60 * 2 / 4 = 70.
     */
    private static int rewardPercent(RaidTaskManager.TaskState task) {
        if (task.completed) return 100;
        if (!"squad_kill".equals(task.config.type) || task.progress <= 0) return 0;
        int leaders = Math.max(0, task.leaderTarget);
        // Setting the member target to at least 1 prevents division by zero.
        int members = Math.max(1, task.memberTarget);
        // With no leaders, the leader share is 0 and the members' share is the full 100.
        int leaderShare = leaders <= 0 ? 0 : Math.max(0, Math.min(100, task.config.objective.leader_reward_percent));
        int memberShare = 100 - leaderShare;
        int percent = 0;
        if (leaders > 0) percent += leaderShare * Math.min(leaders, task.leaderProgress) / leaders;
        percent += memberShare * Math.min(members, Math.max(0, task.progress - task.leaderProgress)) / members;
        return Math.max(0, Math.min(100, percent));
    }
}

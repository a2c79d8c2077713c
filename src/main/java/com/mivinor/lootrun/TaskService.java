/*
 * Keeps each player's offered and accepted side contracts in GameData. Most entry points first run
 * refreshDaily, which on a new UTC day drops accepted daily contracts and clears offers.
 * refreshOffers draws new offers per task pool through appendPoolOffers and appendLimited, and
 * only offered ids can be accepted. Offer and contract changes are refused while the player is in
 * action or preparing a raid.
 */
package com.mivinor.lootrun;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;

public final class TaskService {
    /**
     * Maximum number of contracts held at once, and the size of the fallback draw when no pool
     * yields offers.
     */
    public static final int SELECT_LIMIT = 5;
    /**
     * Cap on new offers per task pool in one draw, so two pools can give up to 10 offers.
     */
    private static final int POOL_OFFER_COUNT = 5;

    private TaskService() {
    }

    /**
     * Saves only on acceptance, though refreshDaily may already have saved a day rollover.
     */
    public static boolean accept(ServerPlayer player, String id) {
        GameData data = GameData.load(player);
        refreshDaily(data);
        boolean accepted = acceptLoaded(player, data, id, true);
        if (accepted) {
            data.save();
        }
        return accepted;
    }

    /**
     * Accepts ids in order on one loaded GameData, with no chat messages and a single save.
     * Earlier acceptances count toward later checks, so with 3 held and 4 acceptable ids only the
     * first 2 succeed.
     */
    public static int acceptMany(ServerPlayer player, List<String> ids) {
        if (ids == null || ids.isEmpty()) {
            return 0;
        }
        GameData data = GameData.load(player);
        refreshDaily(data);
        int accepted = 0;
        for (String id : ids) {
            if (acceptLoaded(player, data, id, false)) {
                accepted++;
            }
        }
        if (accepted > 0) {
            data.save();
        }
        return accepted;
    }

    /**
     * Changes acceptedContracts but never saves; the caller does. The offer check runs first, so
     * an id missing from taskOffers is refused even if it names a valid task.
     */
    private static boolean acceptLoaded(ServerPlayer player, GameData data, String id, boolean notify) {
        TaskConfig task = TaskRegistry.get(id);
        if (!data.taskOffers.contains(id)) {
            return false;
        }
        // The limit only blocks new ids; an id already held passes here but is refused below as a
        // duplicate.
        if (data.acceptedContracts.size() >= SELECT_LIMIT && !data.acceptedContracts.contains(id)) {
            return false;
        }
        if (task == null
            || !task.requiredModsLoaded()
            || !task.isAvailableToPlayers()
            || data.inAction
            || data.isPreparingRaid()
            || !task.canBeSide()
            || "main".equals(task.category)
            || ("debug".equals(task.category) && !LootRunNetwork.canManageTasks(player))
            || data.acceptedContracts.contains(id)) {
            return false;
        }
        // At most one high_risk contract may be held; accepted ids with no registry task are
        // ignored.
        if ("high_risk".equals(task.category) && data.acceptedContracts.stream()
            .map(TaskRegistry::get)
            .anyMatch(other -> other != null && "high_risk".equals(other.category))) {
            return false;
        }
        // Refuses the task if it shares any exclusive tag with a held task, e.g. [night] against a
        // held [night, cave].
        Set<String> tags = new HashSet<>();
        data.acceptedContracts.stream().map(TaskRegistry::get).filter(Objects::nonNull).forEach(other -> tags.addAll(other.exclusive_tags));
        if (task.exclusive_tags.stream().anyMatch(tags::contains)) {
            return false;
        }
        data.acceptedContracts.add(id);
        if (notify) {
            player.m_5661_(Text.tr(Text.key("message.contract_accepted"), Text.taskText(task.name)), false);
        }
        return true;
    }

    /**
     * Runs no daily refresh; false if blocked or the id was not held.
     */
    public static boolean abandon(ServerPlayer player, String id) {
        GameData data = GameData.load(player);
        if (data.inAction || data.isPreparingRaid() || !data.acceptedContracts.remove(id)) {
            return false;
        }
        data.save();
        return true;
    }

    public static int abandonMany(ServerPlayer player, List<String> ids) {
        if (ids == null || ids.isEmpty()) {
            return 0;
        }
        GameData data = GameData.load(player);
        if (data.inAction || data.isPreparingRaid()) {
            return 0;
        }
        // Duplicate ids collapse, and the count is the size difference, e.g. held [a,b,c] with ids
        // [a,a,x] removes 1.
        Set<String> targets = new LinkedHashSet<>(ids);
        int before = data.acceptedContracts.size();
        data.acceptedContracts.removeIf(targets::contains);
        int removed = before - data.acceptedContracts.size();
        if (removed > 0) {
            data.save();
        }
        return removed;
    }

    public static List<TaskConfig> visible(ServerPlayer player) {
        return visible(player, false);
    }

    /**
     * Players see their offers, then their accepted contracts, with duplicates removed;
     * ensureOffers may redraw offers first. In author mode, a player allowed by canManageTasks
     * sees every registry task whose required mods are loaded, except tutorials they have
     * completed.
     */
    public static List<TaskConfig> visible(ServerPlayer player, boolean authorMode) {
        boolean admin = authorMode && LootRunNetwork.canManageTasks(player);
        GameData data = GameData.load(player);
        refreshDaily(data);
        if (!admin) {
            ensureOffers(player, data);
            List<TaskConfig> out = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            appendVisibleTasks(data.taskOffers, out, seen);
            appendVisibleTasks(data.acceptedContracts, out, seen);
            return out;
        }
        return TaskRegistry.all().stream()
            .filter(TaskConfig::requiredModsLoaded)
            .filter(task -> admin || task.isAvailableToPlayers())
            .filter(task -> admin || !"debug".equals(task.category))
            .filter(task -> !"tutorial".equals(task.category) || !data.completedTasks.contains(task.id))
            .toList();
    }

    /**
     * Loads GameData without refreshDaily.
     */
    public static void ensureOffers(ServerPlayer player) {
        ensureOffers(player, GameData.load(player));
    }

    private static void appendVisibleTasks(List<String> ids, List<TaskConfig> out, Set<String> seen) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        for (String id : ids) {
            // seen is updated before the registry filters, so an id rejected from the first list
            // is not checked again from the second.
            if (id == null || id.isBlank() || !seen.add(id)) {
                continue;
            }
            TaskConfig task = TaskRegistry.get(id);
            if (task != null && task.requiredModsLoaded() && task.isAvailableToPlayers() && task.canBeSide()
                && !"main".equals(task.category) && !"debug".equals(task.category)) {
                out.add(task);
            }
        }
    }

    /**
     * Forces a new draw after any day rollover; a null player is ignored.
     */
    public static void refreshOffers(ServerPlayer player) {
        if (player == null) {
            return;
        }
        GameData data = GameData.load(player);
        refreshDaily(data);
        refreshOffers(player, data);
    }

    private static void ensureOffers(ServerPlayer player, GameData data) {
        if (player == null || data == null) {
            return;
        }
        if (data.inAction || data.isPreparingRaid()) {
            return;
        }
        Set<String> accepted = new HashSet<>(data.acceptedContracts);
        // A redraw is needed only when no offer is still offerable and unaccepted, e.g. after
        // every offer has been accepted.
        boolean hasVisibleOffer = data.taskOffers.stream()
            .map(TaskRegistry::get)
            .filter(Objects::nonNull)
            .anyMatch(task -> task.requiredModsLoaded()
                && task.isAvailableToPlayers()
                && task.canBeSide()
                && !"main".equals(task.category)
                && !"debug".equals(task.category)
                && !accepted.contains(task.id));
        if (!hasVisibleOffer) {
            refreshOffers(player, data);
        }
    }

    private static void refreshOffers(ServerPlayer player, GameData data) {
        if (data.inAction || data.isPreparingRaid()) {
            return;
        }
        // The pool uses the same filters as appendVisibleTasks and also leaves out accepted ids,
        // so held contracts are never offered again.
        Set<String> accepted = new HashSet<>(data.acceptedContracts);
        List<TaskConfig> pool = new ArrayList<>(TaskRegistry.all().stream()
            .filter(TaskConfig::requiredModsLoaded)
            .filter(TaskConfig::isAvailableToPlayers)
            .filter(TaskConfig::canBeSide)
            .filter(task -> !"main".equals(task.category))
            .filter(task -> !"debug".equals(task.category))
            .filter(task -> !accepted.contains(task.id))
            .toList());
        String offerDay = data.dailyContractDate == null || data.dailyContractDate.isBlank()
            ? LocalDate.now(ZoneOffset.UTC).toString()
            : data.dailyContractDate;
        // Combines the two halves of the player's UUID, the day, System.nanoTime and a level
        // value. Because nanoTime is included, two draws on the same day normally differ.
        long seed = player.m_20148_().getMostSignificantBits()
            ^ player.m_20148_().getLeastSignificantBits()
            ^ offerDay.hashCode()
            ^ System.nanoTime()
            ^ player.m_9236_().m_46467_();
        LinkedHashSet<String> offers = new LinkedHashSet<>();
        List<TaskTerminalViews.TaskPoolView> pools = TaskPoolService.pools(player);
        if (pools.isEmpty()) {
            pools = List.of(new TaskTerminalViews.TaskPoolView("any", "", "minecraft:paper", true, false));
        }
        for (TaskTerminalViews.TaskPoolView taskPool : pools) {
            // offers is shared across pools, so an id added by an earlier pool is skipped later
            // and does not use up this pool's quota.
            appendPoolOffers(pool, offers, taskPool.id(), seed ^ taskPool.id().hashCode());
        }
        // Fallback draw of SELECT_LIMIT random tasks; an empty pool leaves offers empty.
        if (offers.isEmpty()) {
            Collections.shuffle(pool, new Random(seed));
            pool.stream().limit(SELECT_LIMIT).map(task -> task.id).forEach(offers::add);
        }
        data.taskOffers = new ArrayList<>(offers);
        data.save();
    }

    /**
     * Puts tasks with matchRank 0, 1 or 2 into the exact, multi and general buckets; other ranks
     * are left out. Each bucket is shuffled with its own seed and then filled in that order, e.g.
     * 3 exact and 4 multi matches give all 3 exact plus 2 multi.
     */
    private static void appendPoolOffers(List<TaskConfig> source, LinkedHashSet<String> offers, String poolId, long seed) {
        List<TaskConfig> exact = new ArrayList<>();
        List<TaskConfig> multi = new ArrayList<>();
        List<TaskConfig> general = new ArrayList<>();
        for (TaskConfig task : source) {
            int rank = TaskPoolService.matchRank(task, poolId);
            if (rank == 0) {
                exact.add(task);
            } else if (rank == 1) {
                multi.add(task);
            } else if (rank == 2) {
                general.add(task);
            }
        }
        Collections.shuffle(exact, new Random(seed ^ 0x11L));
        Collections.shuffle(multi, new Random(seed ^ 0x1FL));
        Collections.shuffle(general, new Random(seed ^ 0x2FL));
        int added = 0;
        added = appendLimited(exact, offers, POOL_OFFER_COUNT, added);
        added = appendLimited(multi, offers, POOL_OFFER_COUNT, added);
        appendLimited(general, offers, POOL_OFFER_COUNT, added);
    }

    /**
     * Returns the running count so calls chain across buckets; ids that are skipped don't count.
     */
    private static int appendLimited(List<TaskConfig> tasks, LinkedHashSet<String> offers, int limit, int added) {
        for (TaskConfig task : tasks) {
            if (added >= limit) {
                return added;
            }
            if (task == null || task.id == null || task.id.isBlank() || offers.contains(task.id)) {
                continue;
            }
            offers.add(task.id);
            added++;
            if (added >= limit) {
                return added;
            }
        }
        return added;
    }

    /**
     * Compares ISO UTC date strings. On a new day it removes daily-category contracts (unknown ids
     * stay), clears offers, stores the date and saves.
     */
    private static void refreshDaily(GameData data) {
        String today = LocalDate.now(ZoneOffset.UTC).toString();
        if (today.equals(data.dailyContractDate)) {
            return;
        }
        data.acceptedContracts.removeIf(id -> {
            TaskConfig task = TaskRegistry.get(id);
            return task != null && "daily".equals(task.category);
        });
        data.taskOffers.clear();
        data.dailyContractDate = today;
        data.save();
    }
}

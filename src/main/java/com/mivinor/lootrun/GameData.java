package com.mivinor.lootrun;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

public class GameData {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final long FLUSH_AFTER_MILLIS = 5000L;
    private static final Map<Path, GameData> CACHE = new HashMap<>();

    public int money = 0;
    public int reputation = 0;
    public List<String> taskOffers = new ArrayList<>();
    public List<String> acceptedContracts = new ArrayList<>();
    public List<String> completedTasks = new ArrayList<>();
    public String dailyContractDate = "";
    public String currentMap = "";
    public boolean inAction = false;
    public boolean resultPending = false;
    public SettlementState sessionState = SettlementState.ENDED;
    public String sessionId = "";
    public String pendingRaidMapId = "";
    public String pendingRaidLevelId = "";
    public String currentRaidMapId = "";
    public String pendingRaidTime = "default";
    public int pendingRaidDifficulty = RaidDifficultyMath.DEFAULT_DIFFICULTY;
    public String pendingRaidExtractionMode = ExtractionMode.POINTS.id();
    public String raidTime = "default";
    public int raidDifficulty = RaidDifficultyMath.DEFAULT_DIFFICULTY;
    public String raidExtractionMode = ExtractionMode.POINTS.id();
    public int pendingRaidAttempts = 0;
    public long raidElapsedTicks = 0;
    public long lastRaidElapsedTicks = 0;
    public int lastRaidCompletedTasks = 0;
    public int lastRaidTotalTasks = 0;
    public boolean lastRaidSucceeded = true;
    public boolean raidMapCenterSet = false;
    public int raidMapCenterX = 0;
    public int raidMapCenterZ = 0;
    public List<ItemEntry> stash = new ArrayList<>();
    public List<ExtractionPoint> extractionPoints = new ArrayList<>();
    public List<ItemEntry> lastItems = new ArrayList<>();
    public List<ItemEntry> entryItems = new ArrayList<>();
    public List<String> spawnedEntityUuids = new ArrayList<>();
    public List<String> visitedDimensions = new ArrayList<>();
    public List<String> unlockedDimensions = new ArrayList<>();
    private transient Path loadedFrom;
    private transient boolean dirty;
    private transient long dirtySinceMillis;
    private transient long syncRevision;

    public static GameData load(ServerPlayer player) {
        return load(player.m_20194_(), player.m_20148_(), true);
    }

    public static GameData loadReadOnly(ServerPlayer player) {
        return load(player.m_20194_(), player.m_20148_(), false);
    }

    private static GameData load(MinecraftServer server, UUID playerId, boolean create) {
        return loadFromPath(playerSavePath(server, playerId), create);
    }

    private static GameData loadFromPath(Path path, boolean create) {
        Path cacheKey = path.toAbsolutePath().normalize();
        GameData cached = CACHE.get(cacheKey);
        if (cached != null) {
            return cached;
        }
        GameData loaded = JsonFileStorage.readPreservingCorruptFile(GSON, cacheKey, GameData.class, LOGGER, "player data");
        if (loaded != null) {
            loaded.loadedFrom = cacheKey;
            loaded.normalize();
            CACHE.put(cacheKey, loaded);
            return loaded;
        }
        GameData data = new GameData();
        data.loadedFrom = cacheKey;
        data.normalize();
        if (create) {
            CACHE.put(cacheKey, data);
            data.save();
        }
        return data;
    }

    public static void unload(ServerPlayer player) {
        if (player == null) {
            return;
        }
        Path path = playerSavePath(player.m_20194_(), player.m_20148_()).toAbsolutePath().normalize();
        GameData data = CACHE.remove(path);
        if (data != null) {
            data.flushNow();
        }
    }

    public static void flushAndClearCache() {
        for (GameData data : new ArrayList<>(CACHE.values())) {
            data.flushNow();
        }
        CACHE.clear();
    }

    public static void flushDue() {
        long now = System.currentTimeMillis();
        for (GameData data : new ArrayList<>(CACHE.values())) {
            if (data.shouldFlush(now)) {
                data.flushNow();
            }
        }
    }

    public static Path playerSavePath(MinecraftServer server, UUID playerId) {
        return server.m_129843_(LevelResource.f_78182_)
                .resolve("data")
                .resolve("lootrun")
                .resolve("players")
                .resolve(playerId + ".json");
    }

    public void save() {
        markDirty();
    }

    long syncRevision() {
        return syncRevision;
    }

    public void flushNow() {
        if (loadedFrom == null) {
            return;
        }
        if (!dirty) {
            return;
        }
        JsonFileStorage.writeAtomically(GSON, loadedFrom, this, LOGGER, "player data");
        dirty = false;
        dirtySinceMillis = 0L;
    }

    private void markDirty() {
        syncRevision += 1;
        dirty = true;
        if (dirtySinceMillis <= 0L) {
            dirtySinceMillis = System.currentTimeMillis();
        }
    }

    private boolean shouldFlush(long nowMillis) {
        return dirty && dirtySinceMillis > 0L && nowMillis - dirtySinceMillis >= FLUSH_AFTER_MILLIS;
    }

    public int pendingRaidDifficulty() {
        return pendingRaidDifficulty;
    }

    public int raidDifficulty() {
        return raidDifficulty;
    }

    public void setPendingRaidDifficulty(int difficulty) {
        pendingRaidDifficulty = clampRaidDifficulty(difficulty);
    }

    public void setRaidDifficulty(int difficulty) {
        raidDifficulty = clampRaidDifficulty(difficulty);
    }

    public void setPendingRaidExtractionMode(String extractionMode) {
        pendingRaidExtractionMode = ExtractionMode.byId(extractionMode).id();
    }

    public void setRaidExtractionMode(String extractionMode) {
        raidExtractionMode = ExtractionMode.byId(extractionMode).id();
    }

    public ExtractionMode pendingExtractionMode() {
        return ExtractionMode.byId(pendingRaidExtractionMode);
    }

    public ExtractionMode currentExtractionMode() {
        return ExtractionMode.byId(raidExtractionMode);
    }

    public ExtractionMode effectiveExtractionMode() {
        if (!inAction && sessionState != SettlementState.SETTLING && (currentMap == null || currentMap.isBlank())) {
            return pendingExtractionMode();
        }
        return currentExtractionMode();
    }

    public void startPreparingRaid(String levelId, String mapId, int difficulty, String raidSessionId) {
        startPreparingRaid(levelId, mapId, difficulty, raidSessionId, "default", ExtractionMode.POINTS.id());
    }

    public void startPreparingRaid(String levelId, String mapId, int difficulty, String raidSessionId, String timeOfDay) {
        startPreparingRaid(levelId, mapId, difficulty, raidSessionId, timeOfDay, ExtractionMode.POINTS.id());
    }

    public void startPreparingRaid(String levelId, String mapId, int difficulty, String raidSessionId, String timeOfDay, String extractionMode) {
        currentMap = "";
        currentRaidMapId = "";
        pendingRaidLevelId = levelId;
        pendingRaidMapId = mapId;
        setPendingRaidDifficulty(difficulty);
        setPendingRaidExtractionMode(extractionMode);
        pendingRaidTime = RaidMapService.normalizeRaidTime(timeOfDay);
        raidTime = pendingRaidTime;
        setRaidDifficulty(pendingRaidDifficulty());
        setRaidExtractionMode(pendingRaidExtractionMode);
        inAction = false;
        resultPending = false;
        sessionState = SettlementState.PREPARING;
        sessionId = raidSessionId == null || raidSessionId.isBlank() ? UUID.randomUUID().toString() : raidSessionId;
        pendingRaidAttempts = 0;
        raidElapsedTicks = 0;
        lastRaidElapsedTicks = 0;
        lastRaidCompletedTasks = 0;
        lastRaidTotalTasks = 0;
        lastRaidSucceeded = true;
        raidMapCenterSet = false;
        raidMapCenterX = 0;
        raidMapCenterZ = 0;
        extractionPoints.clear();
        lastItems.clear();
        entryItems.clear();
        spawnedEntityUuids.clear();
        save();
    }

    public void recordEntryItems(List<ItemStack> stacks) {
        entryItems = entriesFromStacks(stacks);
        save();
    }

    public List<ItemStack> entryItemStacks() {
        List<ItemStack> stacks = new ArrayList<>();
        for (ItemEntry entry : entryItems) {
            ItemStack stack = entry.toStack();
            if (!stack.m_41619_()) {
                stacks.add(stack);
            }
        }
        return stacks;
    }

    public void activatePreparedRaid() {
        currentMap = pendingRaidLevelId;
        currentRaidMapId = pendingRaidMapId;
        setRaidDifficulty(pendingRaidDifficulty());
        setRaidExtractionMode(pendingRaidExtractionMode);
        raidTime = RaidMapService.normalizeRaidTime(pendingRaidTime);
        pendingRaidLevelId = "";
        pendingRaidMapId = "";
        setPendingRaidDifficulty(raidDifficulty());
        setPendingRaidExtractionMode(raidExtractionMode);
        pendingRaidTime = raidTime;
        pendingRaidAttempts = 0;
        inAction = true;
        sessionState = SettlementState.ACTIVE;
        raidElapsedTicks = 0;
        save();
    }

    public boolean isPreparingRaid() {
        return sessionState == SettlementState.PREPARING;
    }

    public void setRaidMapCenter(int x, int z) {
        raidMapCenterSet = true;
        raidMapCenterX = x;
        raidMapCenterZ = z;
        save();
    }

    public boolean beginSettlement() {
        if (inAction && sessionState == SettlementState.ACTIVE) {
            sessionState = SettlementState.SETTLING;
            save();
            return true;
        }
        return false;
    }

    public boolean finishSuccess(List<ItemStack> broughtBack) {
        if (sessionState == SettlementState.ENDED && !inAction) {
            return false;
        }
        lastItems = entriesFromStacks(broughtBack);
        addStacksToStash(broughtBack);
        lastRaidElapsedTicks = raidElapsedTicks;
        lastRaidSucceeded = true;
        inAction = false;
        currentMap = "";
        currentRaidMapId = "";
        pendingRaidLevelId = "";
        pendingRaidMapId = "";
        pendingRaidTime = "default";
        raidTime = "default";
        setPendingRaidExtractionMode(ExtractionMode.POINTS.id());
        setRaidExtractionMode(ExtractionMode.POINTS.id());
        sessionId = "";
        raidElapsedTicks = 0;
        resultPending = true;
        sessionState = SettlementState.ENDED;
        save();
        flushNow();
        return true;
    }

    public boolean finishFailure() {
        return finishFailure(List.of());
    }

    public boolean finishFailure(List<ItemStack> lostItems) {
        if (sessionState == SettlementState.ENDED && !inAction) {
            return false;
        }
        lastItems = entriesFromStacks(lostItems == null ? List.of() : lostItems);
        lastRaidElapsedTicks = raidElapsedTicks;
        lastRaidSucceeded = false;
        inAction = false;
        currentMap = "";
        currentRaidMapId = "";
        pendingRaidLevelId = "";
        pendingRaidMapId = "";
        pendingRaidTime = "default";
        raidTime = "default";
        setPendingRaidExtractionMode(ExtractionMode.POINTS.id());
        setRaidExtractionMode(ExtractionMode.POINTS.id());
        sessionId = "";
        raidElapsedTicks = 0;
        resultPending = true;
        sessionState = SettlementState.ENDED;
        extractionPoints.clear();
        spawnedEntityUuids.clear();
        entryItems.clear();
        save();
        flushNow();
        return true;
    }

    public boolean endRaidWithoutResult() {
        if (sessionState == SettlementState.ENDED && !inAction) {
            return false;
        }
        inAction = false;
        currentMap = "";
        currentRaidMapId = "";
        pendingRaidLevelId = "";
        pendingRaidMapId = "";
        pendingRaidTime = "default";
        raidTime = "default";
        setPendingRaidExtractionMode(ExtractionMode.POINTS.id());
        setRaidExtractionMode(ExtractionMode.POINTS.id());
        sessionId = "";
        raidElapsedTicks = 0;
        resultPending = false;
        lastRaidSucceeded = true;
        sessionState = SettlementState.ENDED;
        extractionPoints.clear();
        spawnedEntityUuids.clear();
        entryItems.clear();
        save();
        flushNow();
        return true;
    }

    public void clearPendingResult() {
        resultPending = false;
        save();
        flushNow();
    }

    public boolean isActiveSession() {
        return inAction && sessionState == SettlementState.ACTIVE;
    }

    public void visitDimension(String dimensionId) {
        if (dimensionId == null || dimensionId.isBlank() || visitedDimensions.contains(dimensionId)) {
            return;
        }
        visitedDimensions.add(dimensionId);
        save();
    }

    public void unlockDimension(String dimensionId) {
        if (dimensionId == null || dimensionId.isBlank() || unlockedDimensions.contains(dimensionId)) {
            return;
        }
        unlockedDimensions.add(dimensionId);
        save();
    }

    public boolean canEnterDimension(String dimensionId) {
        return "minecraft:overworld".equals(dimensionId)
                || visitedDimensions.contains(dimensionId)
                || unlockedDimensions.contains(dimensionId);
    }

    public List<ItemStack> stashStacks() {
        return stashSnapshot().stacks();
    }

    public StashSnapshot stashSnapshot() {
        List<ItemStack> stacks = new ArrayList<>();
        List<Long> modifiedTimes = new ArrayList<>();
        for (ItemEntry entry : stash) {
            ItemStack stack = entry.toStack();
            if (!stack.m_41619_()) {
                stacks.add(stack);
                modifiedTimes.add(entry.modifiedAt);
            }
        }
        return new StashSnapshot(stacks, modifiedTimes);
    }

    public int stashEntryCount() {
        return stash == null ? 0 : stash.size();
    }

    public List<ItemStack> stashWindow(int start, int size) {
        List<ItemStack> stacks = new ArrayList<>();
        if (stash == null || size <= 0) {
            return stacks;
        }
        int from = Math.max(0, Math.min(start, stash.size()));
        int to = Math.max(from, Math.min(from + size, stash.size()));
        for (int i = from; i < to; i++) {
            ItemEntry entry = stash.get(i);
            if (entry == null) {
                continue;
            }
            ItemStack stack = entry.toStack();
            if (!stack.m_41619_()) {
                stacks.add(stack);
            }
        }
        return stacks;
    }

    public List<Long> stashModifiedTimes() {
        return stashSnapshot().modifiedTimes();
    }

    public void sortStash(String mode, boolean descending) {
        Comparator<ItemEntry> comparator = switch (mode == null ? "" : mode) {
            case "name" -> Comparator.comparing(entry -> entry.toStack().m_41786_().getString(), String.CASE_INSENSITIVE_ORDER);
            case "count" -> Comparator.comparingInt(entry -> entry.count);
            default -> Comparator.comparingLong(entry -> entry.modifiedAt);
        };
        if (descending) {
            comparator = comparator.reversed();
        }
        stash.sort(comparator.thenComparing(GameData::stackKey));
    }

    public void replaceStashStacks(List<ItemStack> stacks) {
        Map<String, List<ItemEntry>> oldByKey = new HashMap<>();
        for (ItemEntry entry : stash) {
            oldByKey.computeIfAbsent(stackKey(entry), ignored -> new ArrayList<>()).add(entry);
        }
        long now = System.currentTimeMillis();
        List<ItemEntry> replacement = new ArrayList<>();
        for (ItemStack stack : stacks) {
            if (stack.m_41619_()) {
                continue;
            }
            ItemEntry next = ItemEntry.fromStack(stack);
            List<ItemEntry> candidates = oldByKey.get(stackKey(stack));
            if (candidates != null) {
                for (int i = 0; i < candidates.size(); i++) {
                    ItemEntry candidate = candidates.get(i);
                    if (candidate.count == stack.m_41613_()) {
                        next.modifiedAt = candidate.modifiedAt;
                        candidates.remove(i);
                        break;
                    }
                }
            }
            if (next.modifiedAt <= 0L) {
                next.modifiedAt = now;
            }
            replacement.add(next);
        }
        stash = replacement;
    }

    public List<ItemStack> lastItemStacks() {
        List<ItemStack> stacks = new ArrayList<>();
        for (ItemEntry entry : lastItems) {
            ItemStack stack = entry.toStack();
            if (!stack.m_41619_()) {
                stacks.add(stack);
            }
        }
        return stacks;
    }

    public void addStackToStash(ItemStack stack) {
        addStackToStashUnsaved(stack);
        save();
    }

    public void addStackToStashUnsaved(ItemStack stack) {
        addSingleStackToStash(stack, System.currentTimeMillis());
    }

    public void addStacksToStashUnsaved(List<ItemStack> stacks) {
        addStacksToStash(stacks);
    }

    public boolean sellStashItem(MinecraftServer server, int index, int count) {
        if (index < 0 || index >= stash.size()) {
            return false;
        }
        ItemEntry entry = stash.get(index);
        int soldCount = Math.min(Math.max(1, count), entry.count);
        ItemStack stack = entry.toStack();
        if (stack.m_41619_()) {
            return false;
        }
        stack.m_41764_(soldCount);
        if (server != null) {
            RaidInventoryService.stripPersistentRaidNoise(stack, ExtractionConfig.load(server));
        }
        money += LootRunMod.sellValue(server, stack);
        entry.count -= soldCount;
        if (entry.count <= 0) {
            stash.remove(index);
        }
        save();
        return true;
    }

    public int sellStashItems(MinecraftServer server, List<Integer> indices, int count) {
        if (indices == null || indices.isEmpty()) {
            return 0;
        }
        List<Integer> sorted = new ArrayList<>();
        for (Integer index : indices) {
            if (index != null && index >= 0 && !sorted.contains(index)) {
                sorted.add(index);
            }
        }
        // Highest index first so removals do not shift the remaining indices
        sorted.sort(Comparator.reverseOrder());
        if (sorted.isEmpty()) {
            return 0;
        }

        TradeConfig config = server == null ? new TradeConfig() : TradeConfig.load(server);
        int soldEntries = 0;
        for (int index : sorted) {
            if (index < 0 || index >= stash.size()) {
                continue;
            }
            ItemEntry entry = stash.get(index);
            int soldCount = Math.min(Math.max(1, count), entry.count);
            ItemStack stack = entry.toStack();
            if (stack.m_41619_()) {
                continue;
            }
            stack.m_41764_(soldCount);
            if (server != null) {
                RaidInventoryService.stripPersistentRaidNoise(stack, ExtractionConfig.load(server));
            }
            TradeQuote quote = TradePricingService.quote(server, config, stack);
            if (!quote.canSell()) {
                continue;
            }
            money += quote.sellPrice();
            entry.count -= soldCount;
            if (entry.count <= 0) {
                stash.remove(index);
            }
            soldEntries++;
        }
        if (soldEntries > 0) {
            save();
        }
        return soldEntries;
    }

    public static int estimateValue(List<ItemStack> stacks) {
        int value = 0;
        for (ItemStack stack : stacks) {
            value += ItemValueService.stackValue(stack);
        }
        return value;
    }

    public static List<ItemEntry> entriesFromStacks(List<ItemStack> stacks) {
        List<ItemEntry> entries = new ArrayList<>();
        for (ItemStack stack : stacks) {
            if (!stack.m_41619_()) {
                entries.add(ItemEntry.fromStack(stack));
            }
        }
        return entries;
    }

    private void addStacksToStash(List<ItemStack> stacks) {
        long now = System.currentTimeMillis();
        Map<String, List<ItemEntry>> entriesByStackKey = new HashMap<>();
        for (ItemEntry entry : stash) {
            if (entry == null || entry.count <= 0) {
                continue;
            }
            entriesByStackKey.computeIfAbsent(stackKey(entry), ignored -> new ArrayList<>()).add(entry);
        }
        for (ItemStack stack : stacks) {
            if (stack.m_41619_()) {
                continue;
            }
            ItemStack copy = stack.m_41777_();
            int maxStackSize = Math.max(1, copy.m_41741_());
            String key = stackKey(copy);
            List<ItemEntry> matchingEntries = entriesByStackKey.computeIfAbsent(key, ignored -> new ArrayList<>());
            for (ItemEntry entry : matchingEntries) {
                if (entry.count >= maxStackSize) {
                    continue;
                }
                int moved = Math.min(copy.m_41613_(), maxStackSize - entry.count);
                entry.count += moved;
                entry.modifiedAt = now;
                copy.m_41774_(moved);
                if (copy.m_41619_()) {
                    break;
                }
            }
            while (!copy.m_41619_()) {
                int moved = Math.min(copy.m_41613_(), maxStackSize);
                ItemStack split = copy.m_41777_();
                split.m_41764_(moved);
                ItemEntry entry = ItemEntry.fromStack(split);
                entry.modifiedAt = now;
                stash.add(entry);
                matchingEntries.add(entry);
                copy.m_41774_(moved);
            }
        }
    }

    private void addSingleStackToStash(ItemStack stack, long now) {
        if (stack == null || stack.m_41619_()) {
            return;
        }
        ItemStack copy = stack.m_41777_();
        int maxStackSize = Math.max(1, copy.m_41741_());
        String key = stackKey(copy);
        for (ItemEntry entry : stash) {
            if (copy.m_41619_()) {
                break;
            }
            if (entry == null || entry.count <= 0 || entry.count >= maxStackSize || !key.equals(stackKey(entry))) {
                continue;
            }
            int moved = Math.min(copy.m_41613_(), maxStackSize - entry.count);
            entry.count += moved;
            entry.modifiedAt = now;
            copy.m_41774_(moved);
        }
        while (!copy.m_41619_()) {
            int moved = Math.min(copy.m_41613_(), maxStackSize);
            ItemStack split = copy.m_41777_();
            split.m_41764_(moved);
            ItemEntry entry = ItemEntry.fromStack(split);
            entry.modifiedAt = now;
            stash.add(entry);
            copy.m_41774_(moved);
        }
    }

    private static String stackKey(ItemStack stack) {
        String itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_()).toString();
        String tag = stack.m_41782_() ? stack.m_41783_().toString() : "";
        return itemId + "\u0000" + tag;
    }

    private static String stackKey(ItemEntry entry) {
        return (entry.item == null ? "minecraft:air" : entry.item) + "\u0000" + (entry.tag == null ? "" : entry.tag);
    }

    private void normalize() {
        if (stash == null) {
            stash = new ArrayList<>();
        }
        if (extractionPoints == null) {
            extractionPoints = new ArrayList<>();
        }
        if (lastItems == null) {
            lastItems = new ArrayList<>();
        }
        if (entryItems == null) {
            entryItems = new ArrayList<>();
        }
        if (spawnedEntityUuids == null) {
            spawnedEntityUuids = new ArrayList<>();
        }
        if (visitedDimensions == null) {
            visitedDimensions = new ArrayList<>();
        }
        if (unlockedDimensions == null) {
            unlockedDimensions = new ArrayList<>();
        }
        if (acceptedContracts == null) {
            acceptedContracts = new ArrayList<>();
        }
        if (taskOffers == null) {
            taskOffers = new ArrayList<>();
        }
        if (completedTasks == null) {
            completedTasks = new ArrayList<>();
        }
        for (ExtractionPoint point : extractionPoints) {
            if (point != null) {
                point.normalize();
            }
        }
        if (sessionState == null) {
            sessionState = inAction ? SettlementState.ACTIVE : SettlementState.ENDED;
        }
        if (sessionId == null) {
            sessionId = "";
        }
        if (pendingRaidMapId == null) {
            pendingRaidMapId = "";
        }
        if (pendingRaidLevelId == null) {
            pendingRaidLevelId = "";
        }
        if (currentRaidMapId == null) {
            currentRaidMapId = "";
        }
        pendingRaidTime = RaidMapService.normalizeRaidTime(pendingRaidTime);
        raidTime = RaidMapService.normalizeRaidTime(raidTime);
        setPendingRaidDifficulty(pendingRaidDifficulty());
        setRaidDifficulty(raidDifficulty());
        setPendingRaidExtractionMode(pendingRaidExtractionMode);
        setRaidExtractionMode(raidExtractionMode);
        if (inAction && sessionState == SettlementState.SETTLING) {
            inAction = false;
            raidElapsedTicks = 0;
            resultPending = false;
            lastRaidSucceeded = true;
            sessionState = SettlementState.ENDED;
            extractionPoints.clear();
            spawnedEntityUuids.clear();
            entryItems.clear();
        }
        normalizeStashStacks();
    }

    private static int clampRaidDifficulty(int difficulty) {
        return RaidDifficultyMath.clamp(difficulty);
    }

    private void normalizeStashStacks() {
        List<ItemEntry> normalized = new ArrayList<>();
        for (ItemEntry entry : stash) {
            if (entry == null) {
                continue;
            }
            ItemStack stack = entry.toStack();
            if (stack.m_41619_()) {
                continue;
            }
            int remaining = stack.m_41613_();
            int maxStackSize = Math.max(1, stack.m_41741_());
            long modifiedAt = entry.modifiedAt > 0L ? entry.modifiedAt : System.currentTimeMillis();
            while (remaining > 0) {
                int moved = Math.min(remaining, maxStackSize);
                ItemStack split = stack.m_41777_();
                split.m_41764_(moved);
                ItemEntry normalizedEntry = ItemEntry.fromStack(split);
                normalizedEntry.modifiedAt = modifiedAt;
                normalized.add(normalizedEntry);
                remaining -= moved;
            }
        }
        stash = normalized;
    }

    public static class ItemEntry {
        public String item = "minecraft:air";
        public int count = 0;
        public String tag = "";
        public long modifiedAt = System.currentTimeMillis();
        private transient ItemStack cachedStack;
        private transient String cachedItem;
        private transient String cachedTag;

        public static ItemEntry of(Item item, int count) {
            ItemEntry entry = new ItemEntry();
            entry.item = ForgeRegistries.ITEMS.getKey(item).toString();
            entry.count = count;
            return entry;
        }

        public static ItemEntry fromStack(ItemStack stack) {
            ItemEntry entry = of(stack.m_41720_(), stack.m_41613_());
            if (stack.m_41782_()) {
                entry.tag = stack.m_41783_().toString();
            }
            return entry;
        }

        public ItemStack toStack() {
            String itemId = item == null ? "minecraft:air" : item;
            String tagText = tag == null ? "" : tag;
            if (count <= 0) {
                return ItemStack.f_41583_;
            }
            if (cachedStack != null && Objects.equals(cachedItem, itemId) && Objects.equals(cachedTag, tagText)) {
                if (cachedStack.m_41619_()) {
                    return ItemStack.f_41583_;
                }
                ItemStack copy = cachedStack.m_41777_();
                copy.m_41764_(count);
                return copy;
            }
            ResourceLocation location = ResourceLocation.m_135820_(itemId);
            if (location == null) {
                cacheStack(itemId, tagText, ItemStack.f_41583_);
                return ItemStack.f_41583_;
            }
            Item itemObject = ForgeRegistries.ITEMS.getValue(location);
            if (itemObject == null || itemObject == Items.f_41852_) {
                cacheStack(itemId, tagText, ItemStack.f_41583_);
                return ItemStack.f_41583_;
            }
            ItemStack stack = new ItemStack(itemObject, count);
            if (!tagText.isBlank()) {
                try {
                    CompoundTag parsed = TagParser.m_129359_(tagText);
                    stack.m_41751_(parsed);
                } catch (Exception exception) {
                    LOGGER.warn("Failed to parse item NBT for stored stack {}", itemId, exception);
                }
            }
            cacheStack(itemId, tagText, stack);
            return stack;
        }

        private void cacheStack(String itemId, String tagText, ItemStack stack) {
            cachedItem = itemId;
            cachedTag = tagText;
            cachedStack = stack.m_41619_() ? ItemStack.f_41583_ : stack.m_41777_();
        }
    }

    public static class ExtractionPoint {
        public String id = "";
        public int x;
        public int y;
        public int z;
        public boolean guardsRolled;
        public boolean used;
        public boolean carpetPlaced;
        public List<String> carpetPositions = new ArrayList<>();

        public ExtractionPoint() {
        }

        public ExtractionPoint(int x, int y, int z) {
            this("", x, y, z);
        }

        public ExtractionPoint(String id, int x, int y, int z) {
            this.id = normalizeId(id, x, y, z);
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public void normalize() {
            id = normalizeId(id, x, y, z);
            if (carpetPositions == null) {
                carpetPositions = new ArrayList<>();
            }
        }

        public static String normalizeId(String value, int x, int y, int z) {
            if (value != null) {
                String trimmed = value.trim();
                if (!trimmed.isBlank()) {
                    return trimmed;
                }
            }
            return "point_" + x + "_" + y + "_" + z;
        }
    }

    public enum SettlementState {
        PREPARING,
        ACTIVE,
        SETTLING,
        ENDED
    }

    public record StashSnapshot(List<ItemStack> stacks, List<Long> modifiedTimes) {
    }
}

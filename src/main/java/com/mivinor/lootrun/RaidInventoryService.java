/*
 * Tracks which of a player's items were brought into a raid and which were picked up during it,
 * and applies that split when the player leaves or dies. recordEntryItems saves a normalized
 * snapshot of the inventory. On extraction, death or loss reporting, each slot is matched against
 * that snapshot through consumeEntryCount, which uses up the recorded counts as it matches them.
 * Items that count as extractable loot are returned, dropped or listed; stacks insured by the
 * player follow their own path. Helpers strip temporary raid tags and insurance tags so stored and
 * compared stacks match on their lasting data only, and two small utilities sync the raid timer
 * and set the time of day.
 */
package com.mivinor.lootrun;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

final class RaidInventoryService {
    private RaidInventoryService() {
    }

    /**
     * Builds the terminal stack with a translated name, a true lootrunExtractionTerminal flag in
     * its tag, and one translated lore line under display.
     */
    static ItemStack createExtractionTerminal(GameData data) {
        ItemStack stack = new ItemStack(LootRunItems.EXTRACTION_TERMINAL.get());
        stack.m_41714_(Text.tr(Text.key("item.extraction_terminal")));
        stack.m_41784_().m_128379_("lootrunExtractionTerminal", true);
        stack.m_41698_("display").m_128365_("Lore", Text.lore(Text.tr(Text.key("item.extraction_terminal.lore.use"))));
        return stack;
    }

    /**
     * Only the values "day" and "night", after normalizeRaidTime, lead to a command; any other
     * value returns without running anything. A null level or server also returns early.
     */
    static void applyRaidTimeSelection(ServerLevel level, String timeOfDay) {
        if (level == null || level.m_7654_() == null) {
            return;
        }
        String command = switch (LootRunMod.normalizeRaidTime(timeOfDay)) {
            case "day" -> "time set day";
            case "night" -> "time set night";
            default -> "";
        };
        if (command.isBlank()) {
            return;
        }
        level.m_7654_().m_129892_().m_230957_(level.m_7654_().m_129893_().m_81325_(4).m_81324_().m_81327_(level), command);
    }

    /**
     * Only the first of the inventory's slot lists is scanned here, unlike the removal methods
     * below, which go through all three.
     */
    static boolean hasRaidTaskTool(Inventory inventory) {
        for (ItemStack stack : inventory.f_35974_) if (LootRunMod.isRaidTaskTool(stack)) return true;
        return false;
    }

    /**
     * The snapshot leaves out filtered items and has insurance and temporary tags removed, so
     * later matching compares only lasting item data.
     */
    static void recordEntryItems(ServerPlayer player, GameData data, ExtractionConfig config) {
        data.recordEntryItems(normalizedInventorySnapshot(player, config));
    }

    /**
     * A copy of each stack is offered to the inventory, and m_36176_ is called with that copy only
     * when m_36054_ returns false. The caller's list is read, not changed.
     */
    static void restoreStacks(ServerPlayer player, List<ItemStack> stacks) {
        for (ItemStack stack : stacks) {
            ItemStack copy = stack.m_41777_();
            if (!player.m_150109_().m_36054_(copy)) {
                player.m_36176_(copy, false);
            }
        }
    }

    /**
     * The same entry list is passed to all three slot passes, and consumeEntryCount shrinks it as
     * it matches. A recorded item therefore protects only its recorded count once across the whole
     * inventory, not once per slot list.
     */
    static List<ItemStack> removeRaidLootFromInventory(ServerPlayer player, GameData data, ExtractionConfig config) {
        List<ItemStack> entry = data.entryItemStacks();
        List<ItemStack> removed = new ArrayList<>();
        removeRaidLoot(player.m_150109_().f_35974_, entry, removed, player.m_20148_(), config);
        removeRaidLoot(player.m_150109_().f_35975_, entry, removed, player.m_20148_(), config);
        removeRaidLoot(player.m_150109_().f_35976_, entry, removed, player.m_20148_(), config);
        return removed;
    }

    /**
     * The carried stack is checked as well as the three slot lists, so a task tool held on the
     * cursor is also removed.
     */
    static void removeRaidTerminals(ServerPlayer player) {
        removeRaidTaskTools(player.m_150109_().f_35974_);
        removeRaidTaskTools(player.m_150109_().f_35975_);
        removeRaidTaskTools(player.m_150109_().f_35976_);
        ItemStack carried = player.f_36096_.m_142621_();
        if (LootRunMod.isRaidTaskTool(carried)) {
            player.f_36096_.m_142503_(ItemStack.f_41583_);
        }
    }

    /**
     * The carried stack is handled last, after all three slot lists, so it can only match entry
     * counts that the slots did not already use up. Loot portions are dropped as a side effect,
     * and the kept portions are returned.
     */
    static List<ItemStack> retainEntryItemsAndDropRaidLoot(ServerPlayer player, GameData data, ExtractionConfig config) {
        List<ItemStack> entry = data.entryItemStacks();
        List<ItemStack> retained = new ArrayList<>();
        splitDeathInventory(player, player.m_150109_().f_35974_, entry, retained, config);
        splitDeathInventory(player, player.m_150109_().f_35975_, entry, retained, config);
        splitDeathInventory(player, player.m_150109_().f_35976_, entry, retained, config);
        splitDeathStack(player, player.f_36096_.m_142621_(), entry, retained, config);
        return retained;
    }

    /**
     * Only reports items and removes nothing from the inventory, though matching still reduces the
     * entry stacks. When entryItemsProtected is false the entry list is empty, so every stack that
     * is not filtered and not insured by this player counts in full. A null player or data, or a
     * player for whom m_7500_ is true, gives an empty list.
     */
    static List<ItemStack> lostItemsOnRaidDeath(ServerPlayer player, GameData data, ExtractionConfig config, boolean entryItemsProtected) {
        List<ItemStack> lost = new ArrayList<>();
        if (player == null || data == null || player.m_7500_()) {
            return lost;
        }
        List<ItemStack> entry = entryItemsProtected ? data.entryItemStacks() : List.of();
        collectDeathLost(player, player.m_150109_().f_35974_, entry, lost, config, entryItemsProtected);
        collectDeathLost(player, player.m_150109_().f_35975_, entry, lost, config, entryItemsProtected);
        collectDeathLost(player, player.m_150109_().f_35976_, entry, lost, config, entryItemsProtected);
        collectDeathLostStack(player, player.f_36096_.m_142621_(), entry, lost, config, entryItemsProtected);
        return lost;
    }

    /**
     * Each non-empty slot and the carried stack are dropped as copies and then set to the empty
     * stack, so nothing is dropped twice.
     */
    static void dropRemainingInventory(ServerPlayer player) {
        if (player == null || player.m_7500_()) {
            return;
        }
        dropAndClear(player, player.m_150109_().f_35974_);
        dropAndClear(player, player.m_150109_().f_35975_);
        dropAndClear(player, player.m_150109_().f_35976_);
        ItemStack carried = player.f_36096_.m_142621_();
        if (!carried.m_41619_()) {
            player.m_36176_(carried.m_41777_(), false);
            player.f_36096_.m_142503_(ItemStack.f_41583_);
        }
    }

    /**
     * The result counts stacks, not items: two insured stacks of 64 return 2. Only the three slot
     * lists are searched, so an insured carried stack is not recovered here.
     */
    static int recoverInsuredItems(ServerPlayer player, GameData data) {
        if (player == null || data == null || player.m_7500_()) {
            return 0;
        }
        List<ItemStack> recovered = new ArrayList<>();
        collectAndRemoveInsuredItems(player.m_150109_().f_35974_, player.m_20148_(), recovered);
        collectAndRemoveInsuredItems(player.m_150109_().f_35975_, player.m_20148_(), recovered);
        collectAndRemoveInsuredItems(player.m_150109_().f_35976_, player.m_20148_(), recovered);
        // Stacks go to the stash through addStackToStashUnsaved; this method itself calls no save.
        for (ItemStack stack : recovered) data.addStackToStashUnsaved(stack);
        return recovered.size();
    }

    /**
     * Elapsed time is whole seconds at 20 ticks each. With raidDurationMinutes 30 and 24000
     * elapsed ticks, the remaining time is 1800 - 1200 = 600 seconds; once elapsed time passes the
     * total, Math.max holds it at 0.
     */
    static void syncRaidTimer(ServerPlayer player, GameData data, ExtractionConfig config) {
        long totalSeconds = config.raidDurationMinutes * 60L;
        long elapsedSeconds = data.raidElapsedTicks / 20L;
        List<LootRunNetwork.RaidExtractionPointData> points = new ArrayList<>();
        for (GameData.ExtractionPoint point : ExtractionService.visiblePoints(player, data)) {
            // Used extraction points are left out, so the client receives only points that can
            // still be used.
            if (!point.used) points.add(new LootRunNetwork.RaidExtractionPointData(point.id, new BlockPos(point.x, point.y, point.z)));
        }
        LootRunNetwork.syncRaidTimer(player, data.isActiveSession(), Math.max(0L, totalSeconds - elapsedSeconds), points);
    }

    /**
     * All three stored lists are checked even after one of them changes, because |= does not
     * short-circuit. The data is saved once at the end, and only if something changed.
     */
    static boolean sanitizePersistedRaidItems(GameData data, ExtractionConfig config) {
        if (data == null || config == null) return false;
        boolean changed = false;
        changed |= sanitizeStoredEntries(data.stash, config, true);
        changed |= sanitizeStoredEntries(data.lastItems, config, true);
        changed |= sanitizeStoredEntries(data.entryItems, config, true);
        if (changed) data.save();
        return changed;
    }

    /**
     * Changes the player's stacks in place and saves nothing; the return value only reports
     * whether any tag was removed.
     */
    static boolean sanitizeInventoryTemporaryTags(ServerPlayer player, ExtractionConfig config) {
        if (player == null || config == null) return false;
        boolean changed = false;
        changed |= sanitizeTemporaryTags(player.m_150109_().f_35974_, config);
        changed |= sanitizeTemporaryTags(player.m_150109_().f_35975_, config);
        changed |= sanitizeTemporaryTags(player.m_150109_().f_35976_, config);
        ItemStack carried = player.f_36096_.m_142621_();
        if (!carried.m_41619_()) changed |= stripTemporaryRaidTags(carried, config);
        return changed;
    }

    /**
     * Once both insurance keys are removed, an empty compound is replaced by no tag at all, so the
     * stack compares equal to one that never had a tag.
     */
    static void stripInsuranceTags(ItemStack stack) {
        if (stack == null || stack.m_41619_() || !stack.m_41782_()) return;
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return;
        tag.m_128473_("lootrunInsured");
        tag.m_128473_("lootrunInsuranceOwner");
        if (tag.m_128456_()) stack.m_41751_(null);
    }

    static void stripPersistentRaidNoise(ItemStack stack, ExtractionConfig config) {
        stripInsuranceTags(stack);
        stripTemporaryRaidTags(stack, config);
    }

    /**
     * Stacks that shouldFilterExtractionItem rejects are skipped; the rest are added as copies, so
     * later stripping cannot touch the live slots.
     */
    private static List<ItemStack> collectInventory(ServerPlayer player, ExtractionConfig config) {
        List<ItemStack> stacks = new ArrayList<>();
        Inventory inventory = player.m_150109_();
        collect(stacks, inventory.f_35974_, config);
        collect(stacks, inventory.f_35975_, config);
        collect(stacks, inventory.f_35976_, config);
        return stacks;
    }

    private static void removeRaidTaskTools(List<ItemStack> slots) {
        for (int i = 0; i < slots.size(); i++) {
            if (LootRunMod.isRaidTaskTool(slots.get(i))) slots.set(i, ItemStack.f_41583_);
        }
    }

    /**
     * Each slot falls into exactly one case. Filtered stacks stay, apart from task tools, which
     * are cleared. Insured stacks stay with only their temporary tags removed. Any other stack is
     * split: with 10 in the slot and 4 still recorded, 4 stay in the slot and a copy of 6 goes to
     * removed.
     */
    private static void removeRaidLoot(List<ItemStack> slots, List<ItemStack> entry, List<ItemStack> removed, UUID playerId, ExtractionConfig config) {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack stack = slots.get(i);
            if (stack.m_41619_()) continue;
            if (shouldFilterExtractionItem(stack, config)) {
                if (LootRunMod.isRaidTaskTool(stack)) slots.set(i, ItemStack.f_41583_);
                continue;
            }
            if (LootRunMod.isInsuredBy(stack, playerId)) {
                stripTemporaryRaidTags(stack, config);
                continue;
            }
            int retainedCount = consumeEntryCount(stack, entry, config);
            int lootCount = stack.m_41613_() - retainedCount;
            // The whole stack is covered by entry counts, so nothing is loot and the stack only
            // loses its temporary tags.
            if (lootCount <= 0) {
                stripTemporaryRaidTags(stack, config);
                continue;
            }
            ItemStack loot = stack.m_41777_();
            loot.m_41764_(lootCount);
            // Loot loses insurance tags as well, so a stack insured by another player does not
            // carry that insurance out.
            stripPersistentRaidNoise(loot, config);
            removed.add(loot);
            // With no retained count the slot is emptied; otherwise the live stack is shrunk to
            // the retained count and keeps its insurance tags.
            if (retainedCount <= 0) slots.set(i, ItemStack.f_41583_);
            else {
                stack.m_41764_(retainedCount);
                stripTemporaryRaidTags(stack, config);
            }
        }
    }

    private static void splitDeathInventory(ServerPlayer player, List<ItemStack> slots, List<ItemStack> entry, List<ItemStack> retained, ExtractionConfig config) {
        for (ItemStack stack : slots) splitDeathStack(player, stack, entry, retained, config);
    }

    private static void collectDeathLost(ServerPlayer player, List<ItemStack> slots, List<ItemStack> entry, List<ItemStack> lost, ExtractionConfig config, boolean entryItemsProtected) {
        for (ItemStack stack : slots) {
            collectDeathLostStack(player, stack, entry, lost, config, entryItemsProtected);
        }
    }

    private static void dropAndClear(ServerPlayer player, List<ItemStack> slots) {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack stack = slots.get(i);
            if (stack == null || stack.m_41619_()) continue;
            player.m_36176_(stack.m_41777_(), false);
            slots.set(i, ItemStack.f_41583_);
        }
    }

    /**
     * The slot's stack is never changed here. Kept portions go to retained and loot portions are
     * dropped as copies. With 12 in the stack and 5 still recorded, 5 are kept and 7 are dropped.
     */
    private static void splitDeathStack(ServerPlayer player, ItemStack stack, List<ItemStack> entry, List<ItemStack> retained, ExtractionConfig config) {
        if (stack == null || stack.m_41619_() || shouldFilterExtractionItem(stack, config)) return;
        // A stack insured by this player is kept in full, without being matched against entry
        // counts, so it uses up no entry counts.
        if (LootRunMod.isInsuredBy(stack, player.m_20148_())) {
            ItemStack keep = stack.m_41777_();
            stripPersistentRaidNoise(keep, config);
            retained.add(keep);
            return;
        }
        int retainedCount = consumeEntryCount(stack, entry, config);
        if (retainedCount > 0) {
            ItemStack keep = stack.m_41777_();
            keep.m_41764_(retainedCount);
            stripTemporaryRaidTags(keep, config);
            retained.add(keep);
        }
        int lootCount = stack.m_41613_() - retainedCount;
        if (lootCount > 0) {
            ItemStack loot = stack.m_41777_();
            loot.m_41764_(lootCount);
            stripPersistentRaidNoise(loot, config);
            player.m_36176_(loot, false);
        }
    }

    /**
     * Filtered stacks and stacks insured by this player are never counted as lost. Entry counts
     * are subtracted only when entryItemsProtected is true.
     */
    private static void collectDeathLostStack(ServerPlayer player, ItemStack stack, List<ItemStack> entry, List<ItemStack> lost, ExtractionConfig config, boolean entryItemsProtected) {
        if (stack == null || stack.m_41619_() || shouldFilterExtractionItem(stack, config) || LootRunMod.isInsuredBy(stack, player.m_20148_())) return;
        int lostCount = stack.m_41613_();
        if (entryItemsProtected) {
            lostCount -= consumeEntryCount(stack, entry, config);
        }
        if (lostCount <= 0) return;
        ItemStack copy = stack.m_41777_();
        copy.m_41764_(lostCount);
        stripPersistentRaidNoise(copy, config);
        lost.add(copy);
    }

    /**
     * Only stacks insured by this player are moved. The copies lose their insurance tags before
     * collection, and each slot is then emptied.
     */
    private static void collectAndRemoveInsuredItems(List<ItemStack> slots, UUID playerId, List<ItemStack> recovered) {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack stack = slots.get(i);
            if (!LootRunMod.isInsuredBy(stack, playerId)) continue;
            ItemStack copy = stack.m_41777_();
            stripInsuranceTags(copy);
            recovered.add(copy);
            slots.set(i, ItemStack.f_41583_);
        }
    }

    // Matches the stack against recorded entry items, shrinking the matched entry stacks as they are used up.
    private static int consumeEntryCount(ItemStack stack, List<ItemStack> entry, ExtractionConfig config) {
        int consumed = 0;
        for (ItemStack source : entry) {
            if (!isSamePersistentItem(stack, source, config)) continue;
            int moved = Math.min(stack.m_41613_() - consumed, source.m_41613_());
            source.m_41774_(moved);
            consumed += moved;
            if (consumed >= stack.m_41613_()) return consumed;
        }
        return consumed;
    }

    /**
     * Both sides are compared as single-count copies with insurance and temporary tags removed, so
     * differing counts or raid-only markers do not stop a match, and neither input stack is
     * changed.
     */
    private static boolean isSamePersistentItem(ItemStack first, ItemStack second, ExtractionConfig config) {
        if (first == null || second == null || !first.m_150930_(second.m_41720_())) return false;
        ItemStack firstCopy = first.m_41777_();
        ItemStack secondCopy = second.m_41777_();
        firstCopy.m_41764_(1);
        secondCopy.m_41764_(1);
        stripPersistentRaidNoise(firstCopy, config);
        stripPersistentRaidNoise(secondCopy, config);
        return ItemStack.m_150942_(firstCopy, secondCopy);
    }

    private static void collect(List<ItemStack> stacks, Iterable<ItemStack> source, ExtractionConfig config) {
        for (ItemStack stack : source) if (!shouldFilterExtractionItem(stack, config)) stacks.add(stack.m_41777_());
    }

    // Empty stacks, raid tools, blacklisted items and items flagged with a temporary tag never count as extractable.
    private static boolean shouldFilterExtractionItem(ItemStack stack, ExtractionConfig config) {
        if (stack.m_41619_()) return true;
        if (stack.m_150930_(LootRunItems.EXTRACTION_BEACON.get()) || LootRunMod.isRaidTaskTool(stack)) return true;

        // Blacklist entries must equal the item's full registry id string; there is no pattern
        // matching. An item with no registry key skips the blacklist check.
        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (config.extractionItemBlacklist != null && itemId != null) {
            String id = itemId.toString();
            for (String blocked : config.extractionItemBlacklist) {
                if (blocked != null && blocked.equals(id)) return true;
            }
        }

        if (!stack.m_41782_()) return false;
        CompoundTag tag = stack.m_41783_();
        if (tag == null || config.temporaryItemTagKeys == null) return false;
        // Null or blank keys in the configured list are ignored.
        for (String key : config.temporaryItemTagKeys) {
            if (key != null && !key.isBlank() && tag.m_128471_(key)) return true;
        }
        return false;
    }

    /**
     * The stacks from collectInventory are copied once more before stripping.
     */
    private static List<ItemStack> normalizedInventorySnapshot(ServerPlayer player, ExtractionConfig config) {
        List<ItemStack> source = collectInventory(player, config);
        List<ItemStack> normalized = new ArrayList<>(source.size());
        for (ItemStack stack : source) {
            ItemStack copy = stack.m_41777_();
            stripPersistentRaidNoise(copy, config);
            normalized.add(copy);
        }
        return normalized;
    }

    private static boolean sanitizeTemporaryTags(Iterable<ItemStack> slots, ExtractionConfig config) {
        boolean changed = false;
        for (ItemStack stack : slots) changed |= stripTemporaryRaidTags(stack, config);
        return changed;
    }

    /**
     * An entry is rebuilt as a stack, stripped, and written back only when its item id or tag
     * string differs from the stored one. A null stored item or tag is compared as an empty
     * string, and an empty stack is skipped. If the stripped stack has no tag, the stored tag
     * becomes an empty string.
     */
    private static boolean sanitizeStoredEntries(List<GameData.ItemEntry> entries, ExtractionConfig config, boolean removeInsurance) {
        if (entries == null) return false;
        boolean changed = false;
        for (GameData.ItemEntry entry : entries) {
            if (entry == null) continue;
            ItemStack stack = entry.toStack();
            if (stack.m_41619_()) continue;

            String originalItem = entry.item == null ? "" : entry.item;
            String originalTag = entry.tag == null ? "" : entry.tag;
            if (removeInsurance) {
                stripPersistentRaidNoise(stack, config);
            } else {
                stripTemporaryRaidTags(stack, config);
            }
            // When the registry has no key for the item, the stored item string is kept unchanged.
            String nextItem = ForgeRegistries.ITEMS.getKey(stack.m_41720_()) == null
                    ? originalItem
                    : ForgeRegistries.ITEMS.getKey(stack.m_41720_()).toString();
            String nextTag = stack.m_41782_() && stack.m_41783_() != null ? stack.m_41783_().toString() : "";
            if (!originalItem.equals(nextItem) || !originalTag.equals(nextTag)) {
                entry.item = nextItem;
                entry.tag = nextTag;
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Removes only the configured keys that are present, and reports whether any was removed. The
     * tag is dropped only when this call removed something and left it empty, so a stack that
     * already had an empty tag is left as it was.
     */
    private static boolean stripTemporaryRaidTags(ItemStack stack, ExtractionConfig config) {
        if (stack == null || stack.m_41619_() || !stack.m_41782_()) return false;
        CompoundTag tag = stack.m_41783_();
        if (tag == null || config == null || config.temporaryItemTagKeys == null) return false;
        boolean changed = false;
        for (String key : config.temporaryItemTagKeys) {
            if (key != null && !key.isBlank() && tag.m_128441_(key)) {
                tag.m_128473_(key);
                changed = true;
            }
        }
        if (changed && tag.m_128456_()) stack.m_41751_(null);
        return changed;
    }
}

/*
 * Shows a player's stash, a list held by GameData, through a 54-slot window of 6 rows of 9,
 * followed by the player's 36 inventory slots. loadWindow copies the entries at the current scroll
 * row into a SimpleContainer; when a filter is set, it copies from the matching entries instead.
 * saveWindow splices the edited window back into the full list and writes it only when the window
 * differs from the snapshot taken at the last load or save. Scrolling, filtering and sorting first
 * flush queued deposits and save the window, then change state and reload. Deposits from player
 * slots are queued and appended as a batch, either on a later server tick or at once before
 * another change.
 */
package com.mivinor.lootrun;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class StashMenu extends AbstractContainerMenu {
    public static final int SIZE = 54;
    public static final int COLUMNS = 9;
    public static final int ROWS = 6;
    /**
     * Count of empty rows that scrolling can reach past the last occupied row.
     */
    public static final int EMPTY_TAIL_ROWS = 3;

    private final Inventory playerInventory;
    /**
     * Holds copies of the visible entries only; container index i shows entry start + i of the
     * current view.
     */
    private final Container stashContainer = new SimpleContainer(SIZE);
    private final GameData data;
    private int scrollRow;
    /**
     * Entry count of the current view (whole stash or filtered subset); maxScrollRow is derived
     * from it.
     */
    private int visibleItemCount;
    /**
     * True while loadWindow refills the container; saveWindow returns early while it is set.
     */
    private boolean loading;
    private boolean stashDirty;
    private boolean windowRefreshPending;
    private boolean scrollToEndAfterDeposits;
    /**
     * Earliest server tick at which deposits were queued, or -1 when none are scheduled.
     */
    private int pendingRefreshAfterTick = -1;
    private List<ItemStack> filter = new ArrayList<>();
    /**
     * TradeConfig.stackKey of each filter stack; an entry belongs to the filtered view when its
     * key is in this set.
     */
    private Set<String> filterKeys = new HashSet<>();
    private List<ItemStack> windowSnapshot = new ArrayList<>();
    private final List<ItemStack> pendingDeposits = new ArrayList<>();

    public StashMenu(int containerId, Inventory inventory) {
        super(LootRunMenus.STASH_MENU.get(), containerId);
        this.playerInventory = inventory;
        // A server player gets their stored stash; any other player type gets a fresh empty
        // GameData.
        this.data = inventory.f_35978_ instanceof ServerPlayer player ? GameData.load(player) : new GameData();
        // Two data slots mirror scrollRow and visibleItemCount so both sides can compute
        // maxScrollRow; incoming values are clamped to zero or more.
        m_38895_(new DataSlot() {
            @Override public int m_6501_() { return scrollRow; }
            @Override public void m_6422_(int value) { scrollRow = Math.max(0, value); }
        });
        m_38895_(new DataSlot() {
            @Override public int m_6501_() { return visibleItemCount; }
            @Override public void m_6422_(int value) { visibleItemCount = Math.max(0, value); }
        });
        // Stash slots become menu indices 0-53 and player slots 54-89; depositPlayerSlot,
        // withdrawStashSlot and the override below rely on this split.
        loadWindow();
        addStashSlots();
        addPlayerSlots(inventory);
    }

    public int scrollRow() { return scrollRow; }

    public int maxScrollRow() {
        // Ceiling division. For example, 100 entries give 12 rows, a total of max(6, 15) = 15, and
        // a maximum scroll of 9. With 0 entries the total is 6, so the result is 0.
        int itemRows = (visibleItemCount + COLUMNS - 1) / COLUMNS;
        int totalRows = Math.max(ROWS, itemRows + EMPTY_TAIL_ROWS);
        return Math.max(0, totalRows - ROWS);
    }

    public void setFilter(List<ItemStack> stacks) {
        // Pending deposits and edits are committed under the old filter; saving after the swap
        // would splice the window into the wrong subset. Empty stacks are skipped, so a list of
        // only empty stacks turns filtering off.
        flushPendingDeposits(true);
        saveWindow();
        filter = new ArrayList<>();
        filterKeys = new HashSet<>();
        for (ItemStack stack : stacks) {
            if (!stack.m_41619_()) {
                filter.add(stack.m_41777_());
                filterKeys.add(TradeConfig.stackKey(stack));
            }
        }
        scrollRow = 0;
        loadWindow();
        m_38946_();
        m_182423_();
    }

    public void setScrollRow(int row) {
        flushPendingDeposits(true);
        // Returns without saving or reloading when the clamped row equals the current one.
        int target = Math.max(0, Math.min(row, maxScrollRow()));
        if (target == scrollRow) return;
        saveWindow();
        scrollRow = Math.max(0, Math.min(target, maxScrollRow()));
        loadWindow();
        m_38946_();
        m_182423_();
    }

    public void sortStash(String mode, boolean descending) {
        // Works only on the server. Unsaved window edits are saved first so the sort includes
        // them, then the view restarts at the top.
        if (!(playerInventory.f_35978_ instanceof ServerPlayer player)) return;
        flushPendingDeposits(true);
        saveWindow();
        data.sortStash(mode, descending);
        scrollRow = 0;
        loadWindow();
        m_38946_();
        m_182423_();
        markStashChanged(player);
    }

    private void addStashSlots() {
        for (int row = 0; row < ROWS; row++) {
            for (int col = 0; col < COLUMNS; col++) {
                // Stash slot col + row*9 is drawn at x = 8 + 18*col, y = 18 + 18*row.
                m_38897_(new Slot(stashContainer, col + row * COLUMNS, 8 + col * 18, 18 + row * 18));
            }
        }
    }

    private void addPlayerSlots(Inventory inventory) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < COLUMNS; col++) {
                // Inventory indices 9-35 fill the three main rows starting at y = 140; indices 0-8
                // form the bottom row at y = 198.
                m_38897_(new Slot(inventory, col + row * COLUMNS + COLUMNS, 8 + col * 18, 140 + row * 18));
            }
        }
        for (int col = 0; col < COLUMNS; col++) {
            m_38897_(new Slot(inventory, col, 8 + col * 18, 198));
        }
    }

    private void loadWindow() {
        loading = true;
        List<ItemStack> stacks;
        // Unfiltered, GameData returns 54 entries already offset by scrollRow*9. Filtered, the
        // whole matching list is built and the offset is applied below. The count is updated
        // before clamping so maxScrollRow sees it; for example, 20 entries with scrollRow 3 clamp
        // to row 0.
        if (filter.isEmpty()) {
            visibleItemCount = data.stashEntryCount();
            scrollRow = Math.max(0, Math.min(scrollRow, maxScrollRow()));
            stacks = data.stashWindow(scrollRow * COLUMNS, SIZE);
        } else {
            stacks = filteredStacks(data.stashStacks());
            visibleItemCount = stacks.size();
            scrollRow = Math.max(0, Math.min(scrollRow, maxScrollRow()));
        }
        int start = filter.isEmpty() ? 0 : scrollRow * COLUMNS;
        for (int i = 0; i < SIZE; i++) {
            int index = start + i;
            // Positions past the end of the list become the empty stack.
            stashContainer.m_6836_(i, index < stacks.size() ? stacks.get(index).m_41777_() : ItemStack.f_41583_);
        }
        windowSnapshot = snapshotWindow();
        loading = false;
    }

    /**
     * Rebuilds the list as the entries before the window, then the non-empty window slots in
     * order, then the entries after it; emptied slots close up. Example: 70 entries at scrollRow 2
     * give start 18 and end 70; taking one stack out leaves 18 + 51 = 69 entries.
     */
    private void saveWindow() {
        if (loading || !(playerInventory.f_35978_ instanceof ServerPlayer player)) return;
        if (!windowChanged()) return;
        List<ItemStack> old = data.stashStacks();
        if (!filter.isEmpty()) {
            saveFilteredWindow(player, old);
            return;
        }
        int start = Math.min(scrollRow * COLUMNS, old.size());
        int end = Math.min(start + SIZE, old.size());
        List<ItemStack> updated = new ArrayList<>();
        for (int i = 0; i < start; i++) {
            updated.add(old.get(i).m_41777_());
        }
        for (int i = 0; i < SIZE; i++) {
            ItemStack stack = stashContainer.m_8020_(i);
            if (!stack.m_41619_()) {
                updated.add(stack.m_41777_());
            }
        }
        for (int i = end; i < old.size(); i++) {
            updated.add(old.get(i).m_41777_());
        }
        updateStashIfChanged(player, old, updated);
    }

    /**
     * Splices the window into the matching subset, then walks the old list, giving each matching
     * position the next updated entry and keeping non-matching entries in place. Leftover updated
     * entries go at the end, and surplus matching positions are dropped. Example: [A1, B, A2] with
     * filter A and A1 removed gives [A2, B].
     */
    private void saveFilteredWindow(ServerPlayer player, List<ItemStack> old) {
        List<ItemStack> matched = filteredStacks(old);
        int start = Math.min(scrollRow * COLUMNS, matched.size());
        int end = Math.min(start + SIZE, matched.size());
        List<ItemStack> updatedFiltered = new ArrayList<>();
        for (int i = 0; i < start; i++) {
            updatedFiltered.add(matched.get(i).m_41777_());
        }
        for (int i = 0; i < SIZE; i++) {
            ItemStack stack = stashContainer.m_8020_(i);
            if (!stack.m_41619_()) {
                updatedFiltered.add(stack.m_41777_());
            }
        }
        for (int i = end; i < matched.size(); i++) {
            updatedFiltered.add(matched.get(i).m_41777_());
        }

        List<ItemStack> rebuilt = new ArrayList<>();
        int filteredIndex = 0;
        for (ItemStack stack : old) {
            if (matchesFilter(stack)) {
                if (filteredIndex < updatedFiltered.size()) {
                    rebuilt.add(updatedFiltered.get(filteredIndex++).m_41777_());
                }
            } else {
                rebuilt.add(stack.m_41777_());
            }
        }
        while (filteredIndex < updatedFiltered.size()) {
            rebuilt.add(updatedFiltered.get(filteredIndex++).m_41777_());
        }
        updateStashIfChanged(player, old, rebuilt);
    }

    /**
     * Always returns copies; with no filter every entry is copied.
     */
    private List<ItemStack> filteredStacks(List<ItemStack> source) {
        if (filter.isEmpty()) {
            List<ItemStack> copies = new ArrayList<>();
            for (ItemStack stack : source) copies.add(stack.m_41777_());
            return copies;
        }
        List<ItemStack> result = new ArrayList<>();
        for (ItemStack stack : source) {
            if (matchesFilter(stack)) {
                result.add(stack.m_41777_());
            }
        }
        return result;
    }

    private boolean matchesFilter(ItemStack stack) {
        return filterKeys.contains(TradeConfig.stackKey(stack));
    }

    /**
     * Works only on the server. The slot is emptied at once and its stack is queued, and the next
     * flush scrolls to the last row.
     */
    private void appendToStash(Slot source) {
        if (!(playerInventory.f_35978_ instanceof ServerPlayer player)) return;
        ItemStack stack = source.m_7993_();
        if (stack.m_41619_()) return;

        pendingDeposits.add(stack.m_41777_());
        source.m_5852_(ItemStack.f_41583_);
        source.m_6654_();
        playerInventory.m_6596_();
        scrollToEndAfterDeposits = true;
        scheduleWindowRefresh(player);
    }

    public void depositPlayerSlot(int index) {
        // Only player slots (index 54 and up) deposit.
        Slot slot = index >= SIZE && index < f_38839_.size() ? f_38839_.get(index) : null;
        if (slot == null || !slot.m_6657_()) return;
        appendToStash(slot);
    }

    public void withdrawStashSlot(int index) {
        // Flushing first makes the window match the stored list before slot contents are read.
        flushPendingDeposits(true);
        Slot slot = index >= 0 && index < SIZE ? f_38839_.get(index) : null;
        if (slot == null || !slot.m_6657_()) return;

        ItemStack source = slot.m_7993_();
        // The insert works on a copy; the amount moved is the drop in its count. Example: 64 in
        // the slot with room for 40 leaves 24 on the copy, so moved = 40 and the slot keeps 24.
        ItemStack moving = source.m_41777_();
        int before = moving.m_41613_();
        boolean accepted = playerInventory.m_36054_(moving);
        int moved = before - moving.m_41613_();
        if (!accepted && moved <= 0) return;

        source.m_41774_(moved);
        if (source.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        playerInventory.m_6596_();
        // Save then reload so the stored stash loses the withdrawn amount.
        saveWindow();
        loadWindow();
        m_38946_();
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = index >= 0 && index < f_38839_.size() ? f_38839_.get(index) : null;
        if (slot == null || !slot.m_6657_()) return ItemStack.f_41583_;
        slot.m_7993_().m_41777_();
        // Player slots deposit; stash slots move nothing here, and the empty stack is returned in
        // every case.
        if (index >= SIZE) {
            depositPlayerSlot(index);
            return ItemStack.f_41583_;
        }
        return ItemStack.f_41583_;
    }

    @Override
    public void m_150399_(int slotId, int button, ClickType clickType, Player player) {
        // Quick-move clicks take the queued path above; every other server click is bracketed by a
        // flush before and a save and reload after, so the stored list follows each click.
        if (player instanceof ServerPlayer && clickType != ClickType.QUICK_MOVE) {
            flushPendingDeposits(true);
        }
        super.m_150399_(slotId, button, clickType, player);
        if (player instanceof ServerPlayer && clickType != ClickType.QUICK_MOVE) {
            saveWindow();
            loadWindow();
        }
    }

    @Override
    public void m_38946_() {
        // Not immediate: queued deposits wait until the tick has moved past the scheduled one.
        flushPendingDeposits(false);
        super.m_38946_();
    }

    @Override
    public void m_6877_(Player player) {
        flushPendingDeposits(true);
        saveWindow();
        flushStash();
        super.m_6877_(player);
    }

    private void scheduleWindowRefresh(ServerPlayer player) {
        windowRefreshPending = true;
        int tick = player.m_20194_() == null ? 0 : player.m_20194_().m_129921_();
        // Keeps the earliest tick; with no server, tick 0 is used.
        if (pendingRefreshAfterTick < 0 || tick < pendingRefreshAfterTick) {
            pendingRefreshAfterTick = tick;
        }
    }

    private void flushPendingDeposits(boolean immediate) {
        // With nothing queued, an immediate call still reloads if a refresh was scheduled.
        if (pendingDeposits.isEmpty()) {
            if (immediate && windowRefreshPending) {
                windowRefreshPending = false;
                pendingRefreshAfterTick = -1;
                loadWindow();
            }
            return;
        }
        if (!(playerInventory.f_35978_ instanceof ServerPlayer player)) {
            // Off the server, queued deposits are discarded.
            pendingDeposits.clear();
            windowRefreshPending = false;
            pendingRefreshAfterTick = -1;
            return;
        }
        int tick = player.m_20194_() == null ? 0 : player.m_20194_().m_129921_();
        // Example: deposits scheduled at tick 100 wait on a non-immediate call at tick 100 and are
        // appended at tick 101.
        if (!immediate && pendingRefreshAfterTick >= 0 && tick <= pendingRefreshAfterTick) return;

        List<ItemStack> batch = new ArrayList<>(pendingDeposits.size());
        for (ItemStack stack : pendingDeposits) {
            if (!stack.m_41619_()) batch.add(stack.m_41777_());
        }
        pendingDeposits.clear();
        if (!batch.isEmpty()) {
            data.addStacksToStashUnsaved(batch);
            markStashChanged(player);
        }
        // Filtered views get their count when loadWindow recomputes it below.
        if (filter.isEmpty()) {
            visibleItemCount = data.stashEntryCount();
        }
        if (scrollToEndAfterDeposits) {
            // Jumps to the last row so the appended stacks are in view.
            scrollRow = maxScrollRow();
            scrollToEndAfterDeposits = false;
        }
        windowRefreshPending = false;
        pendingRefreshAfterTick = -1;
        loadWindow();
    }

    private void flushStash() {
        // Runs data.flushNow only when something was marked changed since the last flush.
        if (!stashDirty) return;
        data.flushNow();
        stashDirty = false;
    }

    private void markStashChanged(ServerPlayer player) {
        // Each change calls data.save and requests a sync; flushNow is left to close.
        stashDirty = true;
        data.save();
        LootRunSyncBroker.requestPlayerDataSync(player);
    }

    private void updateStashIfChanged(ServerPlayer player, List<ItemStack> oldStacks, List<ItemStack> updatedStacks) {
        if (!sameStacks(oldStacks, updatedStacks)) {
            data.replaceStashStacks(updatedStacks);
            markStashChanged(player);
        }
        // The snapshot is refreshed even when nothing was written, so later comparisons use the
        // saved state.
        windowSnapshot = snapshotWindow();
    }

    private boolean windowChanged() {
        return !sameStacks(windowSnapshot, snapshotWindow());
    }

    private List<ItemStack> snapshotWindow() {
        List<ItemStack> snapshot = new ArrayList<>(SIZE);
        for (int i = 0; i < SIZE; i++) {
            snapshot.add(stashContainer.m_8020_(i).m_41777_());
        }
        return snapshot;
    }

    /**
     * Lists match when their lengths are equal and every position has the same count and passes
     * ItemStack.m_150942_.
     */
    private boolean sameStacks(List<ItemStack> first, List<ItemStack> second) {
        if (first.size() != second.size()) return false;
        for (int i = 0; i < first.size(); i++) {
            ItemStack a = first.get(i);
            ItemStack b = second.get(i);
            if (a.m_41613_() != b.m_41613_() || !ItemStack.m_150942_(a, b)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean m_6875_(Player player) {
        // Valid only while the key obtained from the player equals ExtractionDimensions.HIDEOUT.
        return player.m_9236_().m_46472_().equals(ExtractionDimensions.HIDEOUT);
    }
}

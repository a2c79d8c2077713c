/*
 * Builds and runs the player's task terminal screen: a column of task cards on the left and a
 * scrollable detail pane on the right, all drawn from a snapshot packet wrapped in
 * PlayerTaskTerminalData. rows() rebuilds the card list for the current page on every call, from
 * team positions, extraction points, active raid tasks, accepted contracts or the ranked available
 * pool. rebuild() then recreates the tab, filter and action buttons around the selected row. Mouse
 * handlers drive selection, two draggable scrollbars, a dimension-filter dropdown and a
 * press-and-hold drag multi-selection, and rendering reclamps all of these and requests missing
 * task details on demand. Every action stores the UI state in a static field before sending its
 * network request, so the next screen built from a later snapshot can restore page, selection,
 * scroll and filter.
 */
package com.mivinor.lootrun.client;

import com.mivinor.lootrun.LootRunNetwork;
import com.mivinor.lootrun.TaskDimensionHelper;
import com.mivinor.lootrun.TaskObjectiveText;
import com.mivinor.lootrun.TaskPoolService;
import com.mivinor.lootrun.TaskTerminalViews;
import com.mivinor.lootrun.Text;
import com.mivinor.lootrun.TradeConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class TaskTerminalBlockScreen extends Screen {
    /**
     * Upper limits for the panel size. layout() shrinks the panel to fit the window but never
     * below 300x180.
     */
    private static final int PANEL_W = 388;
    private static final int PANEL_H = 212;
    private static final int HEADER_H = 44;
    private static final int FOOTER_H = 30;
    /**
     * Cards repeat with a pitch of CARD_H + CARD_GAP = 47 px. rowAt, maxScroll and renderCards all
     * assume this same pitch, so changing either value changes hit-testing and scrolling together.
     */
    private static final int CARD_H = 44;
    private static final int CARD_GAP = 3;
    /**
     * The available page shows at most this many pool tasks, taken after they have been sorted by
     * rank.
     */
    private static final int POOL_ROW_LIMIT = 5;
    /**
     * Static, so it outlives any one screen instance. Only rememberState writes it, just before a
     * request is sent, and restoreState reads it when the next instance is built.
     */
    private static UiState rememberedState;
    protected final PlayerTaskTerminalData data;
    protected Page page;
    /**
     * An index into rows() rather than an id. rows() can change length between frames, so the
     * index is clamped again in rebuild, in render and in selectedRow.
     */
    protected int selected;
    /**
     * Pixel offset of the card list, kept within 0..maxScroll(). detailScrollPx plays the same
     * role for the detail pane.
     */
    protected int scrollPx;
    private int detailScrollPx;
    protected int left;
    protected int top;
    protected int panelW;
    protected int panelH;
    private int listX;
    private int listY;
    private int listW;
    private int listH;
    private int detailX;
    private int detailY;
    private int detailW;
    private int detailH;
    /**
     * Which scrollbar a drag started on. scrollDragOffset is the distance from the thumb's top to
     * the point where the mouse grabbed it.
     */
    private ScrollDrag scrollDrag = ScrollDrag.NONE;
    private double scrollDragOffset;
    /**
     * Holds a lowercased pool id. ensureValidDimensionFilter replaces it with the first pool
     * option whenever it matches none of the current options.
     */
    private String dimensionFilter = "any";
    private boolean dimensionFilterOpen;
    /**
     * The button and menu geometry is cached for hit-testing. The menu fields are written only in
     * renderDimensionMenu, so click and scroll checks use the values from the last frame that was
     * drawn.
     */
    private int dimensionButtonX;
    private int dimensionButtonY;
    private int dimensionButtonW;
    private int dimensionMenuX;
    private int dimensionMenuY;
    private int dimensionMenuW;
    private int dimensionMenuH;
    private int dimensionMenuScroll;
    /**
     * There is one selection set per contract page. Insertion order is kept, so the List.copyOf
     * sent to the server lists ids in the order they were selected.
     */
    private final Set<String> selectedAvailableIds = new LinkedHashSet<>();
    private final Set<String> selectedAcceptedIds = new LinkedHashSet<>();
    /**
     * Ids whose detail has already been requested. This stops a new request from going out every
     * frame while the reply is on its way.
     */
    private final Set<String> pendingTaskDetails = new LinkedHashSet<>();
    /**
     * Row index where a left press began on the Available or Accepted page, or -1 when no press is
     * active.
     */
    private int pressIndex = -1;
    private long pressStartedAt;
    private boolean dragSelecting;
    /**
     * Fixed at press time: if the pressed row was not yet selected, the drag adds rows; otherwise
     * it removes them.
     */
    private boolean dragSelectionAdds = true;
    /**
     * Last mouse y seen during a drag. The tick handler reuses it so auto-scrolling continues
     * while the mouse is held still.
     */
    private double dragMouseY;

    protected TaskTerminalBlockScreen(
            LootRunNetwork.PlayerTaskTerminalSnapshotPacket packet, Page initial) {
        super(t("task_terminal.title"));
        data = new PlayerTaskTerminalData(packet);
        // A known page string sent by the server wins. Any other value, including an unknown one,
        // falls back to the page passed in.
        page = switch (data.initialPage) {
            case "current" -> Page.CURRENT;
            case "team" -> Page.TEAM;
            case "extraction" -> Page.EXTRACTION;
            case "accepted" -> Page.ACCEPTED;
            default -> initial;
        };
        // This must run after page is set, because restoreState looks up the initial selected id
        // in the rows of that page.
        restoreState();
    }

    /**
     * Starts on the raid's Current page when the snapshot carries a raid, and on Available
     * otherwise. The constructor can still override this choice.
     */
    public static void open(LootRunNetwork.PlayerTaskTerminalSnapshotPacket packet) {
        Minecraft.m_91087_().m_91152_(new TaskTerminalBlockScreen(
                packet, hasRaid(packet) ? Page.CURRENT : Page.AVAILABLE));
    }

    protected static boolean hasRaid(LootRunNetwork.PlayerTaskTerminalSnapshotPacket packet) {
        return packet != null
                && packet.raid() != null
                && packet.raid().hasRaid();
    }

    @Override
    protected void m_7856_() {
        rebuild();
    }

    protected void rebuild() {
        m_169413_();
        layout();
        ensureValidDimensionFilter();
        // In raid-only mode (not block mode, and a raid exists), only Current, Team and Extraction
        // are allowed. In the other mode those three pages fall back to Available, so a page
        // restored or requested from the wrong mode can never show.
        if (raidPagesOnly()) {
            if (page != Page.CURRENT && page != Page.TEAM
                    && page != Page.EXTRACTION) {
                page = Page.CURRENT;
            }
        } else if (page == Page.CURRENT || page == Page.TEAM
                || page == Page.EXTRACTION) {
            page = Page.AVAILABLE;
        }
        int gap = 6;
        List<Page> pages = pages();
        int tabX = left + 12;
        int tabY = top + 22;
        // The filter button takes a tab slot outside raid mode. With panelW 388 and three slots,
        // (388-32-12)/3 = 114, which is clamped to 88, and then compactActionWidth() caps it at
        // 58.
        int tabCount = pages.size()
                + (raidPagesOnly() ? 0 : 1);
        int tabW = Math.min(compactActionWidth(),
                Mth.m_14045_((panelW - 32
                        - gap * Math.max(0, tabCount - 1))
                        / Math.max(1, tabCount), 64, 88));
        // The filter button shares the tab width, so the dropdown drawn under it lines up with the
        // tabs.
        dimensionButtonW = tabW;
        if (!raidPagesOnly()) {
            dimensionButtonX = tabX;
            dimensionButtonY = tabY;
            m_142416_(Button.m_253074_(
                    t("task_terminal.dimension_filter",
                            dimensionLabel(dimensionFilter)),
                    b -> {
                        // Pressing the filter from the Accepted page switches to Available with
                        // the menu already open. rebuild is needed because the page's buttons
                        // change, and the return skips the toggle below that would close the menu
                        // again.
                        if (page != Page.AVAILABLE) {
                            page = Page.AVAILABLE;
                            selected = 0;
                            scrollPx = 0;
                            detailScrollPx = 0;
                            clearMultiSelection();
                            dimensionFilterOpen = true;
                            dimensionMenuScroll = 0;
                            rebuild();
                            return;
                        }
                        // On Available this only toggles the menu. No rebuild is needed because
                        // the button label changes only once an option is picked.
                        dimensionFilterOpen = !dimensionFilterOpen;
                        dimensionMenuScroll = 0;
                    })
                    .m_252987_(dimensionButtonX, dimensionButtonY,
                            dimensionButtonW, 18)
                    .m_253136_());
            tabX += dimensionButtonW + gap;
        }
        for (Page value : pages) {
            m_142416_(Button.m_253074_(
                    t("task_terminal.page." + value.key), b -> {
                // Switching tabs resets selection and both scroll offsets, closes the dropdown and
                // drops any multi-selection, because row indices and ids belong to the old page.
                page = value;
                selected = 0;
                scrollPx = 0;
                detailScrollPx = 0;
                dimensionFilterOpen = false;
                clearMultiSelection();
                rebuild();
            }).m_252987_(tabX, tabY, tabW, 18).m_253136_());
            tabX += tabW + gap;
        }
        List<Row> rows = rows();
        // Pruning runs against the freshly computed rows before selected is clamped, so the action
        // buttons below see a selection that matches what is visible.
        pruneMultiSelection(rows);
        selected = rows.isEmpty() ? 0 : Mth.m_14045_(selected, 0, rows.size() - 1);
        int buttonY = top + panelH - 23;
        int actionW = compactActionWidth();
        if (!rows.isEmpty()) {
            Row row = rows.get(selected);
            if (page == Page.AVAILABLE) {
                // Accept acts on the whole multi-selection when one exists, and on the highlighted
                // row otherwise. The multi button is widened to at least 96 px for its longer
                // label.
                if (!selectedAvailableIds.isEmpty()) {
                    addAction("accept_selected", left + 16, buttonY,
                            Math.max(actionW, 96),
                            () -> acceptContracts(
                                    List.copyOf(selectedAvailableIds)));
                } else {
                    addAction("accept", left + 16, buttonY,
                            actionW,
                            () -> acceptContracts(List.of(row.id)));
                }
            }
            if (page == Page.ACCEPTED) {
                if (!selectedAcceptedIds.isEmpty()) {
                    // The label carries the number of selected contracts, and the button is at
                    // least 124 px wide to fit that count.
                    m_142416_(Button.m_253074_(
                            t("task_terminal.button.abandon_selected_count",
                                    selectedAcceptedIds.size()),
                            b -> abandonContracts(
                                    List.copyOf(selectedAcceptedIds)))
                            .m_252987_(left + 16, buttonY,
                                    Math.max(actionW, 124), 16)
                            .m_253136_());
                } else {
                    addAction("abandon", left + 16, buttonY,
                            actionW,
                            () -> abandonContracts(List.of(row.id)));
                }
            }
            if (page == Page.CURRENT) {
                // Tracking is offered only for tasks that are still open and in an active
                // dimension. The label reflects the tracker state at rebuild time.
                if (row.dimensionActive && !row.completed
                        && !row.failed) {
                    addAction(isTracked(row) ? "untrack" : "track",
                            left + 16, buttonY, actionW,
                            () -> toggleTracker("TASK", row.id));
                }
            }
            // The type strings passed here match the tracker types that isTracked checks for the
            // same page.
            if (page == Page.TEAM && row.dimensionActive) {
                addAction(isTracked(row) ? "untrack" : "track",
                        left + 16, buttonY, actionW,
                        () -> toggleTracker("PLAYER", row.id));
            }
            if (page == Page.EXTRACTION && row.dimensionActive) {
                addAction(isTracked(row) ? "untrack" : "track",
                        left + 16, buttonY, actionW,
                        () -> toggleTracker("EXTRACTION", row.id));
            }
        }
        m_142416_(Button.m_253074_(
                t("task_terminal.button.close"), b -> m_7379_())
                .m_252987_(left + panelW - 86, buttonY, 70, 16).m_253136_());
        // The admin gear appears only for admins in block mode, in the header's top-right corner.
        if (data.admin && data.blockMode) {
            m_142416_(Button.m_253074_(
                    t("task_admin.gear"), b -> openAdmin())
                    .m_252987_(left + panelW - 64, top + 5, 48, 16).m_253136_());
        }
    }

    private List<Page> pages() {
        return raidPagesOnly() ? List.of(
                Page.CURRENT, Page.TEAM, Page.EXTRACTION
        ) : List.of(
                Page.AVAILABLE, Page.ACCEPTED);
    }

    /**
     * Block mode always shows the contract pages, even while a raid exists.
     */
    private boolean raidPagesOnly() {
        return !data.blockMode && data.hasRaid();
    }

    /**
     * Worked example for a 640x360 window: panelW 388, panelH 212, left 126, top 74, content from
     * y 118 to 252, listH 134, listW (388-32-8)/2 = 174, listX 138, detailX 320, detailW 182. On a
     * window 300 wide, the panel stays 300 wide with left 0.
     */
    private void layout() {
        panelW = Math.min(PANEL_W, Math.max(300, f_96543_ - 16));
        panelH = Math.min(PANEL_H, Math.max(180, f_96544_ - 16));
        left = (f_96543_ - panelW) / 2;
        top = (f_96544_ - panelH) / 2;
        int contentY = top + HEADER_H;
        int contentBottom = top + panelH - FOOTER_H - 4;
        int gap = 8;
        listX = left + 12;
        listY = contentY;
        listW = (panelW - 32 - gap) / 2;
        listH = contentBottom - contentY;
        detailX = listX + listW + gap;
        detailY = contentY;
        detailW = left + panelW - 12 - detailX;
        detailH = listH;
    }

    private void addAction(
            String key, int x, int y, int width, Runnable action) {
        m_142416_(Button.m_253074_(
                t("task_terminal.button." + key),
                b -> action.run())
                .m_252987_(x, y, width, 16).m_253136_());
    }

    /**
     * Works out to panelW/7 clamped to 58..82. At a width of 388 this gives 55, which is raised to
     * 58.
     */
    private int compactActionWidth() {
        return Mth.m_14045_(panelW / 7, 58, 82);
    }

    private void acceptContracts(List<String> ids) {
        // State is saved before the request so that the screen built from the server's reply can
        // come back to the same page, row and scroll.
        rememberState();
        LootRunNetwork.acceptTaskContracts(ids);
    }

    private void abandonContracts(List<String> ids) {
        rememberState();
        LootRunNetwork.abandonTaskContracts(ids);
    }

    private void toggleTracker(String type, String id) {
        rememberState();
        LootRunNetwork.setTaskTrackerSelection(type, id, true);
    }

    private void openAdmin() {
        rememberState();
        LootRunNetwork.requestTaskAdminOpen();
    }

    /**
     * Called from outside the class when a detail reply arrives. The id leaves the pending set
     * only if applyTask accepted the data. Otherwise it stays pending, and
     * ensureSelectedTaskDetail will not ask for it again.
     */
    void acceptTaskDetail(LootRunNetwork.PlayerTaskTerminalDetailPacket packet) {
        if (packet == null || packet.task() == null) return;
        if (data.applyTask(packet.task())) {
            pendingTaskDetails.remove(packet.task().id());
        }
    }

    void acceptContractsUpdate(
            LootRunNetwork.PlayerTaskTerminalContractsPacket packet) {
        if (packet == null) return;
        // Ids may have moved between the Available and Accepted pages, so any multi-selection is
        // dropped. rebuild then refreshes the action buttons.
        data.replaceContracts(packet.contracts());
        clearMultiSelection();
        rebuild();
    }

    private boolean isTracked(Row row) {
        if (row == null) return false;
        // Maps the page to its tracker type. The Available and Accepted pages never report a row
        // as tracked.
        return switch (page) {
            case CURRENT ->
                    ClientGameData.trackerMatches(
                            ClientGameData.TrackerType.TASK, row.id);
            case TEAM ->
                    ClientGameData.trackerMatches(
                            ClientGameData.TrackerType.PLAYER, row.id);
            case EXTRACTION ->
                    ClientGameData.trackerMatches(
                            ClientGameData.TrackerType.EXTRACTION, row.id);
            default -> false;
        };
    }

    private void rememberState() {
        // Both the index and the id are kept. On restore the id is tried first and the index
        // serves as the fallback.
        rememberedState = new UiState(
                page, selected,
                selectedRow() == null ? "" : selectedRow().id,
                scrollPx, detailScrollPx, dimensionFilter);
    }

    private void restoreState() {
        // A selection id sent by the server takes priority. When it is found among the current
        // rows, scrolling resets and the remembered state, filter included, is not applied at all.
        if (!data.initialSelectedId.isBlank()) {
            List<Row> values = rows();
            for (int i = 0; i < values.size(); i++) {
                if (data.initialSelectedId.equals(values.get(i).id)) {
                    selected = i;
                    scrollPx = 0;
                    detailScrollPx = 0;
                    return;
                }
            }
        }
        UiState state = rememberedState;
        if (state == null) return;
        // A remembered page is adopted only if it belongs to the mode this snapshot is in.
        // Otherwise the page set by the constructor stays.
        if (!raidPagesOnly()
                && state.page != Page.CURRENT
                && state.page != Page.TEAM
                && state.page != Page.EXTRACTION) {
            page = state.page;
        } else if (raidPagesOnly()
                && (state.page == Page.CURRENT || state.page == Page.TEAM
                || state.page == Page.EXTRACTION)) {
            page = state.page;
        }
        // A missing or blank filter becomes "any" and is then checked against the current pool
        // options.
        dimensionFilter = state.dimensionFilter == null
                || state.dimensionFilter.isBlank()
                ? "any" : state.dimensionFilter;
        ensureValidDimensionFilter();
        scrollPx = Math.max(0, state.scrollPx);
        detailScrollPx = Math.max(0, state.detailScrollPx);
        List<Row> values = rows();
        if (!state.selectedId.isBlank()) {
            for (int i = 0; i < values.size(); i++) {
                if (state.selectedId.equals(values.get(i).id)) {
                    selected = i;
                    return;
                }
            }
        }
        // Falls back to the remembered index, clamped to the current rows. For example, index 7
        // with 3 rows gives 2, and an empty list gives 0.
        selected = Math.min(
                state.selectedIndex, Math.max(0, values.size() - 1));
    }

    protected List<Row> rows() {
        // One row per team member. The player UUID string is the id, failed means the member is
        // not alive, dimensionActive means the member is alive, and a blank dimension shows as
        // "any".
        if (page == Page.TEAM) {
            List<Row> out = new ArrayList<>();
            for (ClientGameData.TeamPosition position :
                    ClientGameData.teamPositions()) {
                String dimension = position.dimension() == null
                        || position.dimension().isBlank()
                        ? "any" : position.dimension();
                out.add(new Row(
                        position.playerId().toString(),
                        position.name(), position.status(),
                        "team", "side", 0, 0, false, !position.alive(),
                        0, 0, "minecraft:player_head",
                        List.of(), "", "", "", "", 0, 0, "", "", 0, 0,
                        position.alive(), dimension));
            }
            return out;
        }
        if (page == Page.EXTRACTION) {
            List<Row> out = new ArrayList<>();
            List<ClientGameData.RaidExtractionPointView> points =
                    ClientGameData.extractionPointViews();
            // While a raid is active but no points are known yet, a single placeholder row is
            // shown so the page does not look empty.
            if (points.isEmpty() && ClientGameData.raidActive()) {
                out.add(new Row("loading_extraction",
                        t("task_terminal.extraction_loading_name")
                                .getString(),
                        t("task_terminal.extraction_loading_description", 0)
                                .getString(),
                        "extraction_loading", "side", 0, 0, false, false,
                        0, 0, "lootrun:extraction_beacon",
                        List.of(), "", "", "", "",
                        0, 0, "", "", 0, 0, false, "any"));
                return out;
            }
            // Extraction points are named by their list position starting from 1, and their
            // coordinates go into the description.
            for (int i = 0; i < points.size(); i++) {
                ClientGameData.RaidExtractionPointView point =
                        points.get(i);
                out.add(new Row(point.id(),
                        t("task_terminal.extraction_name",
                                i + 1).getString(),
                        t("task_terminal.extraction_description",
                                point.pos().m_123341_(),
                                point.pos().m_123342_(),
                                point.pos().m_123343_())
                                .getString(),
                        "extraction", "side", 0, 0, false, false,
                        0, 0, "lootrun:extraction_beacon",
                        List.of(), "", "", "", "", 0, 0, "", "", 0, 0,
                        true, "any"));
            }
            return out;
        }
        if (page == Page.CURRENT) {
            List<Row> out = new ArrayList<>();
            for (TaskTerminalViews.ActiveTaskViewData task
                    : data.raid.tasks()) {
                // Null tasks are skipped. Allowed dimensions are joined into one comma-separated
                // string for dimensionLabel.
                if (task == null) continue;
                out.add(new Row(
                        task.id(), task.name(),
                        task.description(), task.type(),
                        task.category(), task.progress(),
                        task.target(), task.completed(),
                        task.failed(),
                        task.reward(), task.reputation(),
                        task.icon(), rewardItems(task.rewardItems()),
                        task.targetEntity(),
                        task.targetItem(), task.targetBlock(),
                        task.pointBlock(), task.objectiveCount(),
                        task.activationTicks(),
                        task.requiredHeldItem(),
                        task.leaderEntity(), task.leaderProgress(),
                        task.leaderTarget(), task.dimensionActive(),
                        TaskDimensionHelper.join(task.allowedDimensions())));
            }
            return out;
        }
        if (page == Page.ACCEPTED) {
            // Accepted rows keep the order of data.tasks() and leave out tasks in the "main"
            // category.
            return data.tasks().stream()
                    .filter(p -> !"main".equals(p.category()))
                    .filter(p -> data.contracts.contains(p.id()))
                    .map(this::row).toList();
        }
        // order counts every task, including skipped ones, so it equals the task's position in
        // data.tasks(). Tasks with a negative matchRank are dropped. The rest sort by rank and
        // then by position. For example, A (rank 1, position 0), B (rank 0, position 2) and C
        // (rank 1, position 3) come out as B, A, C, and only the first five are kept.
        List<RankedTask> ranked = new ArrayList<>();
        int order = 0;
        for (TaskTerminalViews.TaskViewData task : data.tasks()) {
            if ("main".equals(task.category())
                    || data.contracts.contains(task.id())) {
                order++;
                continue;
            }
            int rank = TaskPoolService.matchRank(task, dimensionFilter);
            if (rank >= 0) ranked.add(new RankedTask(task, rank, order));
            order++;
        }
        ranked.sort(Comparator
                .comparingInt(RankedTask::rank)
                .thenComparingInt(RankedTask::order));
        return ranked.stream()
                .limit(POOL_ROW_LIMIT)
                .map(RankedTask::task)
                .map(this::row)
                .toList();
    }

    private boolean matchesDimensionFilter(TaskTerminalViews.TaskViewData task) {
        return TaskPoolService.matchRank(task, dimensionFilter) >= 0;
    }

    /**
     * Pool tasks have no progress yet: progress is 0, the target is the objective count, leader
     * progress is 0, and the row is always dimension-active.
     */
    private Row row(TaskTerminalViews.TaskViewData task) {
        return new Row(
                task.id(), task.name(), task.description(),
                task.type(), task.category(), 0, task.objectiveCount(),
                false, false,
                task.reward(), task.reputation(), task.icon(),
                rewardItems(task.rewardItems()), task.targetEntity(),
                task.targetItem(), task.targetBlock(),
                task.pointBlock(), task.objectiveCount(),
                task.activationTicks(), task.requiredHeldItem(),
                task.leaderEntity(), 0,
                Math.max(0, task.leaderTarget()), true,
                TaskDimensionHelper.join(task.allowedDimensions()));
    }

    /**
     * Turns reward items into "Nx id" strings and skips entries with no id. A count below 1 is
     * shown as 1, so a count of 0 becomes "1x <id>".
     */
    private List<String> rewardItems(List<TaskTerminalViews.RewardItemView> rewardItems) {
        List<String> out = new ArrayList<>();
        if (rewardItems == null) return out;
        for (TaskTerminalViews.RewardItemView item : rewardItems) {
            if (item == null || item.itemId() == null || item.itemId().isBlank()) continue;
            out.add(Math.max(1, item.count()) + "x " + item.itemId());
        }
        return out;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // The open dropdown takes the scroll first, then the list, then the detail pane. Each
        // event moves by the sign of delta alone: 18 px in the menu and detail pane, 22 px in the
        // list. A negative delta scrolls further down the content.
        if (dimensionFilterOpen
                && inside(mouseX, mouseY, dimensionMenuX, dimensionMenuY,
                dimensionMenuW, dimensionMenuH)) {
            dimensionMenuScroll = Mth.m_14045_(
                    dimensionMenuScroll
                            - (int) Math.signum(delta) * 18, 0,
                    maxDimensionMenuScroll());
            return true;
        }
        if (mouseX >= listX && mouseX <= listX + listW
                && mouseY >= listY && mouseY <= listY + listH) {
            scrollPx = Mth.m_14045_(scrollPx - (int) Math.signum(delta) * 22,
                    0, maxScroll());
            return true;
        }
        // Scrolling over the detail pane is consumed even when no row is selected, so it never
        // reaches the widgets behind it.
        if (mouseX >= detailX && mouseX <= detailX + detailW
                && mouseY >= detailY && mouseY <= detailY + detailH) {
            Row row = selectedRow();
            if (row != null) {
                detailScrollPx = Mth.m_14045_(detailScrollPx
                        - (int) Math.signum(delta) * 18, 0, maxDetailScroll(row));
            }
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // While the menu is open, a click picks option (y - menuY - 2 + scroll) / 20. For example,
        // menuY 100, scroll 20 and click y 145 give 63/20 = option 3.
        if (button == 0 && dimensionFilterOpen) {
            if (inside(mouseX, mouseY, dimensionMenuX, dimensionMenuY,
                    dimensionMenuW, dimensionMenuH)) {
                int index = ((int) mouseY - dimensionMenuY - 2
                        + dimensionMenuScroll) / 20;
                List<String> options = dimensionFilterOptions();
                if (index >= 0 && index < options.size()) {
                    dimensionFilter = options.get(index);
                    dimensionFilterOpen = false;
                    selected = 0;
                    scrollPx = 0;
                    detailScrollPx = 0;
                    clearMultiSelection();
                    rebuild();
                    return true;
                }
            }
            // A click anywhere outside both the menu and the filter button closes the menu and is
            // consumed. A click on the button falls through so the button itself toggles the menu.
            if (!inside(mouseX, mouseY, dimensionButtonX, dimensionButtonY,
                    dimensionButtonW, 20)) {
                dimensionFilterOpen = false;
                return true;
            }
        }
        if (button == 0 && startScrollbarDrag(mouseX, mouseY)) {
            return true;
        }
        // Scrollbar grabs are checked before this. The row hit area leaves out 8 px on the left
        // and 10 px on the right where the scrollbar sits, and rowAt returns -1 for clicks in a
        // gap.
        if (button == 0 && mouseX >= listX + 8 && mouseX <= listX + listW - 10
                && mouseY >= listY && mouseY <= listY + listH) {
            int row = rowAt(mouseY);
            if (row >= 0 && row < rows().size()) {
                selected = row;
                detailScrollPx = 0;
                // On the contract pages a press also starts a possible drag selection. The mode is
                // add or remove depending on whether the pressed row was already selected.
                if (page == Page.AVAILABLE || page == Page.ACCEPTED) {
                    pressIndex = row;
                    pressStartedAt = System.currentTimeMillis();
                    dragSelecting = false;
                    dragSelectionAdds = !selectionSet().contains(
                            rows().get(row).id);
                }
                rebuild();
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY,
            int button, double dragX, double dragY) {
        if (button == 0 && scrollDrag != ScrollDrag.NONE) {
            updateScrollbarDrag(mouseY);
            return true;
        }
        if (button == 0 && (page == Page.AVAILABLE || page == Page.ACCEPTED)
                && pressIndex >= 0) {
            // A press has to be held for 260 ms before dragging selects anything. Drags that start
            // earlier are consumed and do nothing.
            if (System.currentTimeMillis() - pressStartedAt < 260L) {
                return true;
            }
            dragSelecting = true;
            dragMouseY = mouseY;
            extendDragSelection(mouseY, true);
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // While drag selecting, each tick extends the range and auto-scrolls using the last drag
        // position, so holding the mouse near an edge keeps scrolling.
        if (dragSelecting
                && (page == Page.AVAILABLE
                || page == Page.ACCEPTED)
                && pressIndex >= 0) {
            extendDragSelection(dragMouseY, true);
        }
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 0 && scrollDrag != ScrollDrag.NONE) {
            scrollDrag = ScrollDrag.NONE;
            scrollDragOffset = 0.0;
            return true;
        }
        if (button == 0 && (page == Page.AVAILABLE
                || page == Page.ACCEPTED)
                && pressIndex >= 0) {
            // The end of a drag applies the final range and calls rebuild so the accept or abandon
            // button shows the new count.
            if (dragSelecting) {
                dragMouseY = mouseY;
                extendDragSelection(mouseY, true);
                pressIndex = -1;
                dragSelecting = false;
                rebuild();
                return true;
            }
            // A press that never became a drag clears this page's multi-selection. The press has
            // already selected the single row, so a plain click leaves just that row highlighted.
            pressIndex = -1;
            Set<String> selection = selectionSet();
            boolean hadSelection = !selection.isEmpty();
            selection.clear();
            pressIndex = -1;
            dragSelecting = false;
            if (hadSelection) {
                rebuild();
                return true;
            }
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    private boolean startScrollbarDrag(double mouseX, double mouseY) {
        int listMax = maxScroll();
        // The grab strip is the 12 px on the list's right edge, and it is active only when the
        // list can scroll. Grabbing on the thumb keeps the grab point. Grabbing elsewhere on the
        // track centres the thumb under the mouse, so the view jumps there straight away.
        if (listMax > 0
                && inside(mouseX, mouseY, listX + listW - 11,
                listY, 12, listH)) {
            int thumb = thumbHeight(listH - 8, listMax);
            int thumbY = thumbY(
                    listY + 4, listH - 8, scrollPx, listMax, thumb);
            scrollDrag = ScrollDrag.LIST;
            scrollDragOffset = mouseY >= thumbY
                    && mouseY <= thumbY + thumb
                    ? mouseY - thumbY : thumb / 2.0;
            updateScrollbarDrag(mouseY);
            return true;
        }
        Row row = selectedRow();
        int detailMax = row == null ? 0 : maxDetailScroll(row);
        if (detailMax > 0
                && inside(mouseX, mouseY, detailX + detailW - 11,
                detailY, 12, detailH)) {
            int thumb = thumbHeight(detailH - 8, detailMax);
            int thumbY = thumbY(
                    detailY + 4, detailH - 8, detailScrollPx,
                    detailMax, thumb);
            scrollDrag = ScrollDrag.DETAIL;
            scrollDragOffset = mouseY >= thumbY
                    && mouseY <= thumbY + thumb
                    ? mouseY - thumbY : thumb / 2.0;
            updateScrollbarDrag(mouseY);
            return true;
        }
        return false;
    }

    /**
     * Maps the thumb's top position linearly across the free track. Example: listH 134 gives
     * trackH 126; with max 100 the thumb is max(18, 15876/226) = 70 and the track is 56. A thumb
     * 28 px down gives scrollPx 28*100/56 = 50.
     */
    private void updateScrollbarDrag(double mouseY) {
        if (scrollDrag == ScrollDrag.LIST) {
            int max = maxScroll();
            if (max <= 0) return;
            int trackH = listH - 8;
            int thumb = thumbHeight(trackH, max);
            int track = Math.max(1, trackH - thumb);
            int y = Mth.m_14045_((int) Math.round(mouseY - scrollDragOffset),
                    listY + 4, listY + 4 + track);
            scrollPx = Mth.m_14045_((y - listY - 4) * max / track, 0, max);
        } else if (scrollDrag == ScrollDrag.DETAIL) {
            Row row = selectedRow();
            int max = row == null ? 0 : maxDetailScroll(row);
            if (max <= 0) return;
            int trackH = detailH - 8;
            int thumb = thumbHeight(trackH, max);
            int track = Math.max(1, trackH - thumb);
            int y = Mth.m_14045_((int) Math.round(mouseY - scrollDragOffset),
                    detailY + 4, detailY + 4 + track);
            detailScrollPx = Mth.m_14045_(
                    (y - detailY - 4) * max / track, 0, max);
        }
    }

    /**
     * Both edges count as inside, so a box w wide accepts w + 1 pixel columns.
     */
    private boolean inside(double mouseX, double mouseY,
            int x, int y, int w, int h) {
        return mouseX >= x && mouseX <= x + w
                && mouseY >= y && mouseY <= y + h;
    }

    // Returns -1 when the position falls in the gap between cards.
    private int rowAt(double mouseY) {
        // Measures from the content top, past the 4 px padding, with scroll added. With listY 118
        // and scroll 0: y 170 gives 48, which is row 1, while y 166 gives 44, where 44 % 47 is not
        // below 44, so -1. The upper bound is left to callers.
        int relative = (int) mouseY - listY - 4 + scrollPx;
        if (relative < 0) return -1;
        int row = relative / (CARD_H + CARD_GAP);
        return relative % (CARD_H + CARD_GAP) < CARD_H ? row : -1;
    }

    private void extendDragSelection(
            double mouseY, boolean autoScroll) {
        List<Row> values = rows();
        if (values.isEmpty()) return;
        // Within 14 px of either list edge, the list scrolls by the distance past that line,
        // clamped to 5..24 px per call. A mouse 4 px above the list top is 18 px past the line, so
        // it scrolls 18 px.
        if (autoScroll) {
            int edge = 14;
            if (mouseY < listY + edge) {
                int speed = Math.min(24, Math.max(
                        5, (int) (listY + edge - mouseY)));
                scrollPx = Mth.m_14045_(scrollPx - speed, 0, maxScroll());
            } else if (mouseY > listY + listH - edge) {
                int speed = Math.min(24, Math.max(
                        5, (int) (mouseY - (listY + listH - edge))));
                scrollPx = Mth.m_14045_(scrollPx + speed, 0, maxScroll());
            }
        }
        // The y is clamped into the list so a mouse above or below still maps to an edge row. A
        // position in a gap leaves the selection unchanged for this call.
        int index = rowAt(Mth.m_14008_(mouseY, listY + 1, listY + listH - 1));
        if (index < 0) return;
        index = Mth.m_14045_(index, 0, values.size() - 1);
        int from = Math.min(pressIndex, index);
        int to = Math.max(pressIndex, index);
        // Every row between the pressed row and the current row gets the add or remove. Rows that
        // drop out of the range when it shrinks keep whatever state they were given.
        for (int i = from; i <= to; i++) {
            String id = values.get(i).id;
            Set<String> selection = selectionSet();
            if (dragSelectionAdds) {
                selection.add(id);
            } else {
                selection.remove(id);
            }
        }
        selected = index;
    }

    private void clearMultiSelection() {
        selectedAvailableIds.clear();
        selectedAcceptedIds.clear();
        // Also cancels any press in progress, so a later drag event cannot extend a selection that
        // has been cleared.
        pressIndex = -1;
        dragSelecting = false;
    }

    private void pruneMultiSelection(List<Row> rows) {
        // Raid pages have no multi-selection. On a contract page the other page's set is emptied,
        // and ids that are no longer visible are dropped, for example ones now filtered out.
        if (page == Page.CURRENT
                || page == Page.TEAM
                || page == Page.EXTRACTION) {
            clearMultiSelection();
            return;
        }
        Set<String> visible = new LinkedHashSet<>();
        rows.forEach(row -> visible.add(row.id));
        if (page == Page.AVAILABLE) {
            selectedAcceptedIds.clear();
            selectedAvailableIds
                    .removeIf(id -> !visible.contains(id));
        } else if (page == Page.ACCEPTED) {
            selectedAvailableIds.clear();
            selectedAcceptedIds.removeIf(
                    id -> !visible.contains(id));
        }
    }

    private Set<String> selectionSet() {
        // Any page other than Accepted uses the Available set.
        return page == Page.ACCEPTED
                ? selectedAcceptedIds
                : selectedAvailableIds;
    }

    private int maxScroll() {
        // 4 px of padding above and below, plus the card pitch, minus the trailing gap. Five rows
        // give 8 + 235 - 3 = 240, so with listH 134 the maximum scroll is 106.
        int content = 8 + rows().size()
                * (CARD_H + CARD_GAP) - CARD_GAP;
        return Math.max(0, content - listH);
    }

    private Row selectedRow() {
        List<Row> values = rows();
        return values.isEmpty() ? null
                : values.get(Mth.m_14045_(selected, 0, values.size() - 1));
    }

    /**
     * Estimates the height that drawDetail will use, with the same wrap width (detailW - 32, at
     * least 80): 122 px of fixed lines and gaps, 11 px per wrapped line, 12 px per reward item,
     * plus one line for the wrong-dimension warning and one for the description gap.
     */
    private int maxDetailScroll(Row row) {
        int width = Math.max(80, detailW - 32);
        int lines = f_96547_.m_92923_(objective(row), width).size();
        lines += f_96547_.m_92923_(t("task_terminal.dimensions",
                dimensionLabel(row.allowedDimensions)), width).size();
        if (!row.dimensionActive) lines++;
        if (showCustomDescription(row)) {
            lines += f_96547_.m_92923_(taskText(row.description),
                    width).size() + 1;
        }
        int content = 70 + 52 + lines * 11
                + row.rewardItems.size() * 12;
        return Math.max(0, content - detailH);
    }


    @Override
    public void m_88315_(GuiGraphics g,
            int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        // Layout is recomputed every frame from the current window size before anything is drawn.
        layout();
        TerminalUiStyle.drawPanel(g, left, top, panelW, panelH);
        TerminalUiStyle.drawFooter(g, left, top + panelH - FOOTER_H,
                panelW, FOOTER_H);
        g.m_280614_(f_96547_, f_96539_,
                left + 12, top + 7, 0xFF2F2F2F, false);
        g.m_280614_(f_96547_,
                t("task_terminal.reputation", data.reputation),
                left + 116, top + 7, 0xFF9A5A00, false);
        TerminalUiStyle.drawContent(
                g, listX, listY, listW, listH);
        TerminalUiStyle.drawContent(
                g, detailX, detailY, detailW, detailH);
        renderCards(g, mouseX, mouseY);
        List<Row> rows = rows();
        if (rows.isEmpty()) {
            g.m_280614_(f_96547_, t("task_terminal.empty"),
                    listX + 16, listY + 18,
                    0xFF555555, false);
        } else {
            // The selection is clamped again because rows can change between rebuild and this
            // frame. Visiting a row is what triggers its detail request.
            selected = Mth.m_14045_(selected, 0, rows.size() - 1);
            Row row = rows.get(selected);
            ensureSelectedTaskDetail(row);
            detailScrollPx = Mth.m_14045_(detailScrollPx,
                    0, maxDetailScroll(row));
            g.m_280588_(detailX, detailY, detailX + detailW,
                    detailY + detailH);
            drawDetail(g, row, detailX + 16,
                    detailY + 16 - detailScrollPx, detailW - 32);
            g.m_280618_();
            drawScrollbar(g, detailX + detailW - 7,
                    detailY + 4, detailH - 8,
                    detailScrollPx, maxDetailScroll(row));
        }
        // Only one footer message shows. The first match wins: the contract limit at five or more
        // contracts on Available, then a selection larger than the slots left (e.g. 3 contracts
        // and 4 selected means 2 slots, so a warning), then the count of selected available tasks,
        // then the count of selected accepted ones.
        if (!raidPagesOnly()
                && page == Page.AVAILABLE
                && data.contracts.size() >= 5) {
            String warning = trim(
                    t("task_terminal.contract_limit").getString(),
                    panelW - 230);
            g.m_280056_(f_96547_, warning,
                    left + 104, top + panelH - 18, 0xFFAA3333, false);
        } else if (!selectedAvailableIds.isEmpty()
                && selectedAvailableIds.size()
                > Math.max(0, 5 - data.contracts.size())) {
            String warning = trim(
                    t("task_terminal.selection_limit",
                            Math.max(0, 5 - data.contracts.size()))
                            .getString(), panelW - 230);
            g.m_280056_(f_96547_, warning,
                    left + 104, top + panelH - 18, 0xFFAA3333, false);
        } else if (!selectedAvailableIds.isEmpty()) {
            String text = trim(t("task_terminal.selected_count",
                    selectedAvailableIds.size()).getString(),
                    panelW - 230);
            g.m_280056_(f_96547_, text,
                    left + 104, top + panelH - 18, 0xFF9A5A00, false);
        } else if (!selectedAcceptedIds.isEmpty()) {
            String text = trim(t("task_terminal.selected_count",
                    selectedAcceptedIds.size()).getString(),
                    panelW - 230);
            g.m_280056_(f_96547_, text,
                    left + 104, top + panelH - 18, 0xFF9A5A00, false);
        }
        super.m_88315_(g, mouseX, mouseY, partialTick);
        // The dropdown is drawn after the superclass pass so that it lies over the buttons.
        if (dimensionFilterOpen) {
            renderDimensionMenu(g, mouseX, mouseY);
        }
    }

    private void renderDimensionMenu(GuiGraphics g, int mouseX, int mouseY) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0.0F, 0.0F, 400.0F);
        List<String> options = dimensionFilterOptions();
        // Menu geometry is fixed here, under the filter button. Its height is options*20 + 4,
        // capped at 164 and at the space left in the window, and never below 24, so three options
        // give 64.
        dimensionMenuW = dimensionButtonW;
        dimensionMenuX = dimensionButtonX;
        dimensionMenuY = dimensionButtonY + 22;
        int available = Math.max(24, f_96544_ - dimensionMenuY - 12);
        dimensionMenuH = Math.min(available,
                Math.min(164, options.size() * 20 + 4));
        // Shades the content area behind the menu.
        g.m_280509_(left, listY, left + panelW, top + panelH, 0x88C6C6C6);
        TerminalUiStyle.drawPanel(g, dimensionMenuX - 1, dimensionMenuY - 1,
                dimensionMenuW + 2, dimensionMenuH + 2);
        dimensionMenuScroll = Mth.m_14045_(
                dimensionMenuScroll, 0, maxDimensionMenuScroll());
        g.m_280588_(dimensionMenuX, dimensionMenuY,
                dimensionMenuX + dimensionMenuW,
                dimensionMenuY + dimensionMenuH);
        for (int i = 0; i < options.size(); i++) {
            // Options that are scrolled fully outside the menu are skipped.
            int y = dimensionMenuY + 2 + i * 20 - dimensionMenuScroll;
            if (y + 20 < dimensionMenuY
                    || y > dimensionMenuY + dimensionMenuH) continue;
            String option = options.get(i);
            boolean selectedOption = option.equalsIgnoreCase(dimensionFilter);
            boolean hover = inside(mouseX, mouseY, dimensionMenuX, y, dimensionMenuW, 20);
            if (selectedOption || hover) {
                g.m_280509_(dimensionMenuX + 2, y, dimensionMenuX + dimensionMenuW - 2, y + 19,
                        selectedOption ? 0xFFBDBDBA : 0xFFA2A2A0);
            }
            String label = trim(dimensionLabel(option).getString(),
                    dimensionMenuW - 34);
            g.m_280056_(f_96547_, label, dimensionMenuX + 8, y + 6,
                    selectedOption ? 0xFF9A5A00 : 0xFF2F2F2F, false);
            if (selectedOption) {
                g.m_280056_(f_96547_, "✓", dimensionMenuX + dimensionMenuW - 16,
                        y + 6, 0xFF9A5A00, false);
            }
        }
        g.m_280618_();
        drawScrollbar(g, dimensionMenuX + dimensionMenuW - 5, dimensionMenuY + 4,
                dimensionMenuH - 8, dimensionMenuScroll, maxDimensionMenuScroll());
        g.m_280168_().m_85849_();
    }

    private List<String> dimensionFilterOptions() {
        // Pool ids are stripped, lowercased and deduplicated in first-seen order. "any" is offered
        // only when no pool has a usable id.
        Set<String> options = new LinkedHashSet<>();
        for (TaskTerminalViews.TaskPoolView pool : data.pools) {
            if (pool == null || pool.id() == null || pool.id().isBlank()) continue;
            options.add(pool.id().strip().toLowerCase(Locale.ROOT));
        }
        if (options.isEmpty()) options.add("any");
        return new ArrayList<>(options);
    }

    private int maxDimensionMenuScroll() {
        // Uses the menu height from the last render. Before the first frame that height is 0, so
        // the whole content counts as scrollable.
        int content = dimensionFilterOptions().size() * 20 + 4;
        return Math.max(0, content - dimensionMenuH);
    }

    private void renderCards(GuiGraphics g, int mouseX, int mouseY) {
        List<Row> rows = rows();
        // Clamped every frame, because a shorter row list can leave scrollPx past the new maximum.
        scrollPx = Mth.m_14045_(scrollPx, 0, maxScroll());
        g.m_280588_(listX, listY,
                listX + listW, listY + listH);
        for (int i = 0; i < rows.size(); i++) {
            int y = listY + 4 + i * (CARD_H + CARD_GAP) - scrollPx;
            if (y > listY + listH || y + CARD_H < listY) continue;
            int x = listX + 6;
            int w = listW - 14;
            boolean hover = mouseX >= x && mouseX <= x + w
                    && mouseY >= y && mouseY <= y + CARD_H;
            Row row = rows.get(i);
            // A multi-selected card is highlighted like the active one and also gets a stripe on
            // its left edge and a check mark.
            boolean multiSelected = page == Page.AVAILABLE
                    ? selectedAvailableIds.contains(row.id)
                    : page == Page.ACCEPTED
                    && selectedAcceptedIds.contains(row.id);
            drawCard(g, row, x, y, w,
                    i == selected || multiSelected, hover);
            if (multiSelected) {
                g.m_280509_(x, y, x + 2, y + CARD_H, 0xFFFFFFFF);
                g.m_280056_(f_96547_, "✓", x + w - 12,
                        y + 6, 0xFF2F2F2F, false);
            }
        }
        g.m_280618_();
        drawScrollbar(g, listX + listW - 7,
                listY + 4, listH - 8, scrollPx, maxScroll());
    }

    protected void drawCard(GuiGraphics g, Row row,
            int x, int y, int w, boolean active, boolean hover) {
        TerminalUiStyle.drawRow(g, x, y, w, CARD_H, active, hover);
        g.m_280509_(x + 5, y + 6, x + 31, y + 32, 0xFFA0A09E);
        TerminalUiStyle.border(g, x + 5, y + 6, 26, 26,
                0xFF555555);
        renderIcon(g, row.icon, x + 10, y + 11);
        int tx = x + 36;
        // Name colour priority: wrong dimension, then failed, then completed, then normal. Long
        // names scroll only while the card is active or hovered.
        drawScrollingText(g, taskText(row.name).getString(), tx, y + 4,
                w - 44, !row.dimensionActive ? 0xFF777777
                        : row.failed ? 0xFFAA3333
                        : row.completed ? 0xFF177A2F : 0xFF2F2F2F,
                active || hover);
        g.m_280056_(f_96547_,
                trim(meta(row).getString(), w - 44),
                tx, y + 15, 0xFF555555, false);
        g.m_280056_(f_96547_,
                trim(t("task_terminal.card_dimension",
                        dimensionLabel(row.allowedDimensions)).getString(), w - 44),
                tx, y + 26, 0xFF9A5A00, false);
        // Team and extraction cards show their status or description on the last line. Other cards
        // show the reward, with a separate key when item rewards exist.
        if ("team".equals(row.type)
                || "extraction".equals(row.type)) {
            g.m_280056_(f_96547_,
                    trim(taskText(row.description).getString(),
                            w - 44), tx, y + 36,
                    0xFF177A2F, false);
        } else {
            Component cardReward = row.rewardItems.isEmpty()
                    ? t("task_terminal.card_reward",
                    row.reward, row.reputation)
                    : t("task_terminal.card_reward_items",
                    row.reward, row.reputation);
            g.m_280056_(f_96547_,
                    trim(cardReward.getString(), w - 44), tx, y + 36,
                    0xFF177A2F, false);
        }
    }

    protected void drawDetail(GuiGraphics g, Row row,
            int x, int y, int w) {
        TaskTerminalViews.TaskViewData task = detailTask(row);
        // On the contract pages, a task without loaded detail shows a loading line instead of its
        // custom description.
        boolean loadingDetail = task != null && !task.detailLoaded();
        g.m_280056_(f_96547_,
                trim(taskText(row.name).getString(), w),
                x, y, 0xFF9A5A00, false);
        g.m_280056_(f_96547_,
                trim(meta(row).getString(), w),
                x, y + 17, 0xFF555555, false);
        int lineY = y + 36;
        for (FormattedCharSequence text
                : f_96547_.m_92923_(t("task_terminal.dimensions",
                dimensionLabel(row.allowedDimensions)), Math.max(80, w))) {
            g.m_280649_(f_96547_, text, x, lineY, 0xFF9A5A00, false);
            lineY += 11;
        }
        lineY += 7;
        if (!row.dimensionActive) {
            String warning = t("task_terminal.wrong_dimension",
                    dimensionLabel(row.allowedDimensions)).getString();
            g.m_280056_(f_96547_, trim(warning, w), x, lineY, 0xFF9A5A00, false);
            lineY += 16;
        }
        for (FormattedCharSequence text
                : f_96547_.m_92923_(objective(row),
                Math.max(80, w))) {
            g.m_280649_(f_96547_, text, x, lineY,
                    0xFF2F2F2F, false);
            lineY += 11;
        }
        if (loadingDetail) {
            lineY += 5;
            g.m_280056_(f_96547_, trim(TaskTerminalLoading.text().getString(), w),
                    x, lineY, 0xFF555555, false);
            lineY += 11;
        } else if (showCustomDescription(row)) {
            lineY += 5;
            for (FormattedCharSequence text
                    : f_96547_.m_92923_(taskText(row.description),
                    Math.max(80, w))) {
                g.m_280649_(f_96547_, text, x, lineY,
                        0xFF555555, false);
                lineY += 11;
            }
        }
        // Team and extraction rows stop here and have no progress or reward section.
        if ("team".equals(row.type)
                || "extraction".equals(row.type)) {
            return;
        }
        lineY += 12;
        // Shows failure first. Otherwise the Current page shows progress against target, and the
        // pool and contract pages show only the target.
        Component progress = row.failed
                ? t("task_terminal.failed")
                : page == Page.CURRENT
                ? t("task_terminal.progress",
                row.progress, row.target)
                : t("task_terminal.target", row.target);
        g.m_280056_(f_96547_,
                trim(progress.getString(), w),
                x, lineY, 0xFF2F2F2F, false);
        if ("squad_kill".equals(row.type)
                && row.leaderTarget > 0) {
            lineY += 14;
            // The leader kills are subtracted from total progress to get the normal kills. For
            // example, progress 7 with leaderProgress 2 shows 5 normal kills.
            int normal = Math.max(0, row.progress - row.leaderProgress);
            g.m_280056_(f_96547_, trim(
                            t("task_terminal.squad_progress",
                                    row.leaderProgress, row.leaderTarget,
                                    normal,
                                    Math.max(1, row.objectiveCount))
                                    .getString(), w),
                    x, lineY, 0xFF555555, false);
        }
        // The reward, reputation and item lines sit at fixed offsets below the progress line.
        // maxDetailScroll counts the same space.
        g.m_280056_(f_96547_,
                trim(t("task_terminal.reward",
                        row.reward).getString(), w),
                x, lineY + 18,
                0xFF177A2F, false);
        g.m_280056_(f_96547_,
                trim(t("task_terminal.reputation_reward",
                        row.reputation).getString(), w),
                x, lineY + 34,
                0xFF2B5F9A, false);
        int rewardY = lineY + 50;
        for (String item : row.rewardItems) {
            g.m_280056_(f_96547_, trim(t("task_terminal.reward_item", item).getString(), w),
                    x, rewardY, 0xFF177A2F, false);
            rewardY += 12;
        }
    }

    private Component dimensionLabel(String dimensions) {
        if (dimensions == null || dimensions.isBlank()) {
            return ClientGameData.taskPoolName("any",
                    "lootrun.task_terminal.dimension.any");
        }
        // On Available with a specific filter, a task that allows the filtered dimension is
        // labelled with only the filter's name instead of its whole list.
        if (page == Page.AVAILABLE && !TaskDimensionHelper.isAny(dimensionFilter)) {
            for (String raw : dimensions.split(",")) {
                String value = raw == null ? "" : raw.strip();
                if (!TaskDimensionHelper.isAny(value)
                        && TaskDimensionHelper.matchesCurrentDimension(
                        value, dimensionFilter, false)) {
                    return ClientGameData.taskPoolName(
                            dimensionFilter,
                            "lootrun.task_terminal.dimension.any");
                }
            }
        }
        List<String> names = new ArrayList<>();
        for (String raw : dimensions.split(",")) {
            String value = raw == null ? "" : raw.strip();
            // A single "any" entry anywhere in the list turns the whole label into the "any" name.
            // For example, "a, any" is shown as any.
            if (TaskDimensionHelper.isAny(value)) {
                return ClientGameData.taskPoolName(
                        "any", "lootrun.task_terminal.dimension.any");
            }
            names.add(ClientGameData.taskPoolName(
                    value, "lootrun.task_terminal.dimension.any").getString());
        }
        return Component.m_237113_(String.join(", ", names));
    }

    private void ensureValidDimensionFilter() {
        // Matches case-insensitively. On a mismatch the filter falls back to the first option.
        List<String> options = dimensionFilterOptions();
        if (options.stream().noneMatch(
                option -> option.equalsIgnoreCase(dimensionFilter))) {
            dimensionFilter = options.isEmpty() ? "any" : options.get(0);
        }
    }

    private void drawScrollbar(GuiGraphics g, int x, int y,
            int h, int scroll, int max) {
        TerminalUiStyle.drawScrollbar(g, x, y, h, scroll, max);
    }

    private int thumbHeight(int h, int max) {
        // Thumb length is proportional to visible height over total height, h*h/(h+max), and never
        // shorter than 18 px.
        return Math.max(18, h * h / (h + max));
    }

    /**
     * Divides by max. Callers here reach it only after checking that max is above 0.
     */
    private int thumbY(int y, int h, int scroll, int max, int thumb) {
        return y + (h - thumb) * scroll / max;
    }

    protected Component meta(Row row) {
        return t("task.meta",
                t("task.category." + row.category),
                t("task.type." + row.type));
    }

    /**
     * Team rows describe the member and dimension, extraction rows reuse the description, squad
     * kills with a leader use their own key, and every other type goes through
     * TaskObjectiveText.summary.
     */
    private Component objective(Row row) {
        if ("team".equals(row.type)) {
            return t("task_terminal.objective.team",
                    taskText(row.name),
                    dimensionLabel(row.allowedDimensions));
        }
        if ("extraction".equals(row.type)) {
            return taskText(row.description);
        }
        if ("squad_kill".equals(row.type)
                && row.leaderTarget > 0) {
            return t("task.objective.squad_kill_leader",
                    Math.max(1, row.objectiveCount),
                    TaskObjectiveText.entityName(row.targetEntity),
                    row.leaderTarget,
                    TaskObjectiveText.entityName(row.leaderEntity));
        }
        return TaskObjectiveText.summary(row.type, row.targetEntity,
                row.targetItem, row.targetBlock, row.pointBlock,
                row.objectiveCount, row.activationTicks,
                row.requiredHeldItem);
    }

    /**
     * A description that matches the generated objective, ignoring case and surrounding
     * whitespace, is hidden to avoid repeating it. Extraction rows use their description as the
     * objective, so it is never shown twice.
     */
    private boolean showCustomDescription(Row row) {
        if (row.description == null || row.description.isBlank()) {
            return false;
        }
        String customizedDescription = taskText(row.description).getString().strip();
        String generatedObjective = objective(row).getString().strip();
        return !customizedDescription.equalsIgnoreCase(generatedObjective);
    }

    private TaskTerminalViews.TaskViewData detailTask(Row row) {
        // Only pool and contract rows have a loadable detail. Raid, team and extraction rows
        // return null.
        if (row == null || (page != Page.AVAILABLE && page != Page.ACCEPTED)) {
            return null;
        }
        return data.findTask(row.id);
    }

    private void ensureSelectedTaskDetail(Row row) {
        TaskTerminalViews.TaskViewData task = detailTask(row);
        if (task == null || task.detailLoaded()) return;
        // Called on every frame. The add fails for ids that are already pending, so each id is
        // requested only once.
        if (pendingTaskDetails.add(task.id())) {
            LootRunNetwork.requestPlayerTaskTerminalDetail(task.id());
        }
    }


    protected void renderIcon(GuiGraphics g,
            String id,
            int x, int y) {
        // The id is tried as a TradeConfig key first. If that stack fails the check, the id is
        // resolved as a registry name through ForgeRegistries.ITEMS, and nothing is drawn when no
        // item is found.
        ItemStack stack = TradeConfig.stackFromKey(id);
        if (!stack.m_41619_()) {
            g.m_280480_(stack, x, y);
            return;
        }
        Item item = ForgeRegistries.ITEMS.getValue(
                ResourceLocation.m_135820_(id));
        if (item != null) {
            g.m_280480_(new ItemStack(item), x, y);
        }
    }

    protected String trim(String value, int pixels) {
        if (value == null) return "";
        // Text that is too wide is cut to fit pixels - 8 (at least 1) and then suffixed with
        // "...".
        return f_96547_.m_92895_(value) <= pixels ? value
                : f_96547_.m_92834_(
                value, Math.max(1, pixels - 8)) + "...";
    }

    protected void drawScrollingText(GuiGraphics g, String value, int x, int y, int pixels,
            int color, boolean scroll) {
        String text = value == null ? "" : value;
        if (!scroll || f_96547_.m_92895_(text) <= pixels) {
            g.m_280056_(f_96547_, trim(text, pixels), x, y, color, false);
            return;
        }
        // A marquee cycle lasts overflow + 56 steps, with one step per 45 time units. For an
        // overflow of 30 the cycle is 86 steps: 28 steps at offset 0, 30 steps sliding, then 28
        // steps at offset 30 before it snaps back.
        int overflow = Math.max(1, f_96547_.m_92895_(text) - pixels);
        int pause = 28;
        int cycle = overflow + pause * 2;
        int raw = (int) ((Util.m_137550_() / 45L) % cycle);
        int offset = raw < pause ? 0 : raw < pause + overflow ? raw - pause : overflow;
        g.m_280588_(x, y, x + pixels, y + 10);
        g.m_280056_(f_96547_, text, x - offset, y, color, false);
        g.m_280618_();
    }

    protected static Component t(String key, Object... args) {
        // Every key used on this screen is prefixed with "lootrun.".
        return Component.m_237110_("lootrun." + key, args);
    }

    protected static Component taskText(String value, Object... args) {
        return Text.taskText(value, args);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private enum ScrollDrag {
        NONE,
        LIST,
        DETAIL
    }

    /**
     * The snapshot that rememberState writes and restoreState reads. The id is tried before the
     * index.
     */
    private record UiState(
            Page page, int selectedIndex, String selectedId, int scrollPx,
            int detailScrollPx, String dimensionFilter) {
    }

    protected enum Page {
        AVAILABLE("available"),
        ACCEPTED("accepted"),
        CURRENT("current"),
        TEAM("team"),
        EXTRACTION("extraction");

        /**
         * Builds the tab label key and equals the page string the server sends as the initial
         * page.
         */
        final String key;

        Page(String key) {
            this.key = key;
        }
    }

    /**
     * A single shape for every page. Fields that do not apply to a page are filled with 0, false
     * or empty strings.
     */
    protected record Row(
            String id, String name,
            String description, String type, String category,
            int progress, int target,
            boolean completed, boolean failed,
            int reward, int reputation, String icon,
            List<String> rewardItems,
            String targetEntity, String targetItem,
            String targetBlock, String pointBlock,
            int objectiveCount, int activationTicks,
            String requiredHeldItem,
            String leaderEntity, int leaderProgress,
            int leaderTarget, boolean dimensionActive,
            String allowedDimensions) {
    }

    /**
     * order is the task's position in data.tasks() and breaks ties between equal ranks.
     */
    private record RankedTask(
            TaskTerminalViews.TaskViewData task,
            int rank,
            int order) {
    }
}

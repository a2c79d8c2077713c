/*
 * Admin screen for a task library: it lists task configs from the terminal packet, shows details
 * of one task and sends hide, unhide, delete and restore requests through LootRunNetwork. Each
 * state change (tab, filters, selection, pending confirmation) updates fields and calls rebuild,
 * which lays out the panel again and recreates every widget; rendering recomputes the layout each
 * frame and derives rows from tasks(). Mouse handlers share press, drag and scrollbar state, so
 * that a long press followed by a drag selects a range and a short click clears the
 * multi-selection. The view state is saved in a static record before leaving for the editor or
 * sending an action, and the constructor reads it back.
 */
package com.mivinor.lootrun.client;

import com.mivinor.lootrun.LootRunNetwork;
import com.mivinor.lootrun.TaskConfig;
import com.mivinor.lootrun.TaskDimensionHelper;
import com.mivinor.lootrun.TaskObjectiveText;
import com.mivinor.lootrun.TaskPoolService;
import com.mivinor.lootrun.TaskPreset;
import com.mivinor.lootrun.TaskPresetFactory;
import com.mivinor.lootrun.TaskPresetRegistry;
import com.mivinor.lootrun.TaskTerminalViews;
import com.mivinor.lootrun.Text;
import com.mivinor.lootrun.TradeConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.IntFunction;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

public final class TaskTerminalAdminScreen extends Screen {
    private static final int PANEL_W = 388;
    private static final int PANEL_H = 212;
    private static final int GAP = 6;

    /**
     * Snapshot built from the opening packet; data.tasks and data.pools supply the list rows and
     * the dimension menu options, and this screen never replaces it.
     */
    private final TaskTerminalData data;
    private Tab tab = Tab.LIBRARY;
    private Filter filter = Filter.ALL;
    private boolean showHidden;
    private boolean showBuiltins = true;
    /**
     * While not NONE, rebuild creates only the OK and Cancel buttons, and the scroll, click and
     * render handlers skip the list logic.
     */
    private Confirm confirm = Confirm.NONE;
    /**
     * Pending confirmation: the action name, task id and payload wait here until OK passes them to
     * act; the title and body are drawn by renderConfirm.
     */
    private String confirmAction = "";
    private String confirmId = "";
    private String confirmPayload = "";
    private Component confirmTitle = Component.m_237119_();
    private Component confirmBody = Component.m_237119_();
    /**
     * Index into the current filtered and sorted tasks() list, or into the preset registry on the
     * NEW tab; it is clamped again wherever it is used because the list can shrink.
     */
    private int selected;
    /**
     * Pixel offset of the list content, kept between 0 and maxScroll().
     */
    private int scrollPx;
    private int detailScrollPx;
    private int left;
    private int top;
    private int panelW;
    private int panelH;
    /**
     * List and detail rectangles are filled in by layout() and read by both the input handlers and
     * the renderer, so layout() must run before either.
     */
    private int listX;
    private int listY;
    private int listW;
    private int listH;
    private int detailX;
    private int detailY;
    private int detailW;
    private int detailH;
    private boolean compact;
    private EditBox search;
    private String searchText = "";
    /**
     * Ids of tasks that are multi-selected by dragging; while it holds any id, the footer offers
     * only bulk actions.
     */
    private final java.util.Set<String> selectedIds = new java.util.HashSet<>();
    /**
     * List index where the left button went down, or -1 when no row press is active; drag
     * selection only runs while this is 0 or more.
     */
    private int pressIndex = -1;
    private long pressStartedAt;
    private boolean dragSelecting;
    /**
     * True when the press began on an unselected row, so the drag adds rows; false when it began
     * on a selected row, so the drag removes them.
     */
    private boolean dragSelectionAdds = true;
    /**
     * Last drag position, kept so that the periodic handler can keep auto-scrolling while the
     * pointer does not move.
     */
    private double dragMouseX;
    private double dragMouseY;
    /**
     * The filter menu and the dimension menu are exclusive: opening either one clears the other
     * flag, and both overlay the lists.
     */
    private boolean filterOpen;
    private int filterMenuX;
    private int filterMenuY;
    private int filterMenuW;
    private int filterMenuH;
    private int filterMenuScroll;
    /**
     * Lowercased pool id used by matchesDimensionFilter; ensureValidDimensionFilter resets it to
     * the first option when data.pools no longer offers it.
     */
    private String dimensionFilter = "any";
    private boolean dimensionFilterOpen;
    private int dimensionMenuX;
    private int dimensionMenuY;
    private int dimensionMenuW;
    private int dimensionMenuH;
    private int dimensionMenuScroll;
    /**
     * Which scrollbar thumb is being dragged, set on mouse press and cleared on release.
     */
    private ScrollDrag scrollDrag = ScrollDrag.NONE;
    /**
     * Distance from the thumb top to the grab point, so the thumb does not jump to the pointer
     * while it is dragged.
     */
    private double scrollDragOffset;

    /**
     * Static, so it outlives this instance; a later TaskTerminalAdminScreen (for example one
     * opened after the editor or after an action) restores from it.
     */
    private static AdminUiState rememberedState;

    private TaskTerminalAdminScreen(LootRunNetwork.OpenTaskTerminalPacket packet) {
        super(Component.m_237115_("lootrun.task_admin.title"));
        data = new TaskTerminalData(packet);
        // restoreState runs tasks(), which reads data, so data must be assigned first.
        restoreState();
    }

    public static void open(LootRunNetwork.OpenTaskTerminalPacket packet) {
        Minecraft.m_91087_().m_91152_(new TaskTerminalAdminScreen(packet));
    }

    @Override
    protected void m_7856_() {
        // Delegates to rebuild, so every call recreates all widgets from the current fields.
        rebuild();
    }

    private void layout() {
        // The panel is the largest size that fits within the limits: with f_96543_ at 500,
        // max(300, 488) gives 488 and min(388, 488) gives 388; with f_96543_ at 250, max(300, 238)
        // gives 300, so the panel never goes below 300.
        panelW = Math.min(PANEL_W, Math.max(300, f_96543_ - 12));
        panelH = Math.min(PANEL_H, Math.max(180, f_96544_ - 12));
        compact = panelW < 430 || panelH < 240;

        // Centres the panel; left and top are the origin for every other rectangle.
        left = (f_96543_ - panelW) / 2;
        top = (f_96544_ - panelH) / 2;

        int headerH = compact ? 44 : 46;
        // The library tab reserves 34 px at the bottom for the search box and action buttons,
        // while the NEW tab has no footer controls.
        int bottomReserve = tab == Tab.LIBRARY ? (compact ? 34 : 34) : (compact ? 8 : 14);

        listX = left + (compact ? 8 : 14);
        listY = top + headerH;
        // The list takes half of the inner width and the detail pane the rest after a 12 px gap.
        // With panelW 388 and left + 8 for listX: listW is 174, detailX is listX + 186 and detailW
        // is 388 - 14 - 8 - 186 = 180.
        int usable = panelW - 40;
        listW = usable / 2;
        listH = panelH - (listY - top) - bottomReserve;
        detailX = listX + listW + 12;
        detailY = listY;
        detailW = left + panelW - 14 - detailX;
        detailH = listH;
    }

    private void rebuild() {
        // The EditBox is recreated below, so its current text is copied into searchText first, or
        // any typing would be lost.
        if (search != null) searchText = search.m_94155_();
        m_169413_();
        layout();
        // A pending confirmation replaces every other control, so the method stops after the two
        // dialog buttons.
        if (confirm != Confirm.NONE) {
            buildConfirmButtons();
            return;
        }
        ensureValidDimensionFilter();

        int tabY = top + (compact ? 25 : 28);
        int gap = 4;
        Component previewLabel = tr("task_admin.mode.player_view");
        int previewW = Mth.m_14045_(f_96547_.m_92852_(previewLabel) + 18, 58, 76);
        int previewX = left + panelW - 14 - previewW;
        // The library header holds six buttons (two tabs, the hidden toggle, the built-in toggle
        // and the two filter buttons) and the NEW tab holds two; they share the space left of the
        // preview button.
        int tabButtonCount = tab == Tab.LIBRARY ? 6 : 2;
        // Example: previewX at left + 300 with six buttons gives (300 - 14 - 24) / 6 = 43, which
        // stays inside the compact range 38 to 48.
        int tabW = Mth.m_14045_((previewX - (left + 14) - gap * tabButtonCount) / tabButtonCount,
                compact ? 38 : 42, compact ? 48 : 52);
        int firstX = left + 14;

        // Switching tab resets the selection and scroll and closes both menus, because the indices
        // refer to a different list.
        m_142416_(Button.m_253074_(tr("task_admin.tab.library"), button -> {
            tab = Tab.LIBRARY;
            selected = 0;
            scrollPx = 0;
            dimensionFilterOpen = false;
            filterOpen = false;
            rebuild();
        }).m_252987_(firstX, tabY, tabW, 18).m_253136_());
        firstX += tabW + gap;
        m_142416_(Button.m_253074_(tr("task_admin.tab.new"), button -> {
            tab = Tab.NEW;
            selected = 0;
            scrollPx = 0;
            dimensionFilterOpen = false;
            filterOpen = false;
            rebuild();
        }).m_252987_(firstX, tabY, tabW, 18).m_253136_());
        firstX += tabW + gap;
        if (tab == Tab.LIBRARY) {
            // Toggling the hidden view swaps to a list with no overlap (tasks() keeps only rows
            // whose hidden state equals showHidden), so the index and scroll are reset.
            m_142416_(Button.m_253074_(tr(showHidden ? "task_admin.hide_hidden" : "task_admin.show_hidden"), button -> {
                showHidden = !showHidden;
                selected = 0;
                scrollPx = 0;
                rebuild();
            }).m_252987_(firstX, tabY, tabW, 18).m_253136_());
            firstX += tabW + gap;
            m_142416_(Button.m_253074_(tr(showBuiltins ? "task_admin.hide_builtin_tasks" : "task_admin.show_builtin_tasks"), button -> {
                showBuiltins = !showBuiltins;
                selected = 0;
                scrollPx = 0;
                rebuild();
            }).m_252987_(firstX, tabY, tabW, 18).m_253136_());
            firstX += tabW + gap;
            buildLibraryFilterButtons(firstX, tabY, tabW, gap);
        }
        // Opens the player-facing terminal view on the server with the arguments available, an
        // empty string and true.
        m_142416_(Button.m_253074_(previewLabel,
                button -> LootRunNetwork.requestPlayerTaskTerminal("available", "", true))
                .m_252987_(previewX, tabY, previewW, 18).m_253136_());

        if (tab == Tab.LIBRARY) buildLibraryControls();
        else buildPresetControls();
    }

    private void buildLibraryFilterButtons(int firstX, int tabY, int tabW, int gap) {
        int filterW = tabW;
        m_142416_(Button.m_253074_(tr("task_admin.filter_button", tr("task_admin.filter." + filter.key)), button -> {
            filterOpen = !filterOpen;
            dimensionFilterOpen = false;
            rebuild();
        }).m_252987_(firstX, tabY, filterW, 18).m_253136_());
        filterMenuX = firstX;
        filterMenuY = tabY + 20;
        // The menu is as wide as its widest label plus 24 px padding, at least as wide as the
        // button and at most panelW - 28.
        filterMenuW = Math.min(panelW - 28, Math.max(filterW, Arrays.stream(Filter.values())
                .mapToInt(value -> f_96547_.m_92852_(tr("task_admin.filter." + value.key)))
                .max()
                .orElse(filterW) + 24));
        // Height is one 20 px row per Filter plus 4 px, here 11 * 20 + 4 = 224, capped by the room
        // below the menu top (at least 44 px); scrolling covers the rest.
        filterMenuH = Math.min(Filter.values().length * 20 + 4, Math.max(44, top + panelH - filterMenuY - 10));

        int dimensionW = tabW;
        int dimensionX = firstX + filterW + gap;
        m_142416_(Button.m_253074_(tr("task_admin.dimension_filter_button", dimensionLabel(dimensionFilter)), button -> {
            dimensionFilterOpen = !dimensionFilterOpen;
            filterOpen = false;
            rebuild();
        }).m_252987_(dimensionX, tabY, dimensionW, 18).m_253136_());
        dimensionMenuX = dimensionX;
        dimensionMenuY = tabY + 20;
        // The width cap subtracts the button offset from the panel edge, so the dimension menu
        // cannot extend past the right side of the panel.
        dimensionMenuW = Math.min(panelW - 28 - (dimensionX - left - 14), Math.max(dimensionW,
                dimensionFilterOptions().stream()
                        .mapToInt(value -> f_96547_.m_92895_(dimensionLabel(value)))
                        .max()
                        .orElse(dimensionW) + 24));
        // Same row formula as the filter menu, but the row count comes from the pool list, which
        // depends on data.
        dimensionMenuH = Math.min(dimensionFilterOptions().size() * 20 + 4, Math.max(44, top + panelH - dimensionMenuY - 10));
    }

    private void buildLibraryControls() {
        int searchW = compact ? listW : listW;
        search = new EditBox(f_96547_, listX, top + panelH - 24, Math.max(80, searchW), 18,
                tr("task_admin.search"));
        search.m_94199_(80);
        search.m_94144_(searchText);
        // A new filter changes the shown task, so the actions are rebuilt for it; the new box keeps
        // the focus.
        search.m_94151_(value -> {
            searchText = value;
            rebuild();
            m_7522_(search);
        });
        m_142416_(search);

        List<TaskConfig> tasks = tasks();
        // Multi-selected ids that the current filters hide are dropped, so bulk actions only touch
        // rows the user can see.
        java.util.Set<String> visibleIds = new java.util.HashSet<>();
        tasks.forEach(task -> visibleIds.add(task.id));
        selectedIds.removeIf(id -> !visibleIds.contains(id));
        // Clamped so that tasks.get(selected) below cannot go out of range after a filter or
        // search change.
        selected = tasks.isEmpty() ? 0 : Mth.m_14045_(selected, 0, tasks.size() - 1);

        int buttonY = top + panelH - 24;
        if (!selectedIds.isEmpty()) {
            List<Action> actions = new ArrayList<>();
            // Bulk actions send all ids as one comma-joined string; the hide or unhide choice
            // follows the current view, and only delete asks for confirmation.
            actions.add(new Action(showHidden ? "unhide" : "hide", () ->
                    act(showHidden ? "unhide_many" : "hide_many", String.join(",", selectedIds), "")));
            actions.add(new Action("delete", () ->
                    openConfirm("delete_many", String.join(",", selectedIds), "",
                            tr("task_admin.confirm.delete_title"),
                            tr("task_admin.confirm.delete_many_body", selectedIds.size()))));
            addActions(actions, buttonY);
            return;
        }
        // With no matching task, the footer offers a restore of built-in tasks (after
        // confirmation) and a shortcut to the NEW tab.
        if (tasks.isEmpty()) {
            int bw = Math.max(54, (detailW - GAP) / 2);
            m_142416_(Button.m_253074_(tr("task_admin.restore_builtins"), button -> openConfirm("restore_builtins", "", "",
                    tr("task_admin.confirm.restore_title"), tr("task_admin.confirm.restore_body")))
                    .m_252987_(detailX, buttonY, bw, 20).m_253136_());
            m_142416_(Button.m_253074_(tr("task_admin.new_task"), button -> {
                tab = Tab.NEW;
                rebuild();
            }).m_252987_(detailX + bw + GAP, buttonY, bw, 20).m_253136_());
            return;
        }
        TaskConfig task = tasks.get(selected);
        List<Action> actions = new ArrayList<>();
        // Built-in tasks can only be hidden or unhidden; hiding goes through a confirmation and
        // unhiding does not.
        if (task.isBuiltin()) {
            if (hidden(task)) {
                actions.add(new Action("unhide", () -> act("unhide_builtin", task.id, "")));
            } else {
                actions.add(new Action("hide", () -> openConfirm("hide_builtin", task.id, "",
                        tr("task_admin.confirm.hide_title"),
                        tr("task_admin.confirm.hide_body", taskName(task)))));
            }
        } else {
            actions.add(new Action("edit", () -> edit(task)));
            // hidden(task) is checked again when the button fires, on the task captured when the
            // controls were built, so the action sent matches the label shown.
            actions.add(new Action(hidden(task) ? "unhide" : "hide", () ->
                    act(hidden(task) ? "unhide" : "hide", task.id, "")));
            actions.add(new Action("delete", () -> openConfirm("delete", task.id, "",
                    tr("task_admin.confirm.delete_title"),
                    tr("task_admin.confirm.delete_body", taskName(task)))));
        }
        addActions(actions, buttonY);
    }

    private void buildPresetControls() {
    }

    private void addActions(List<Action> actions, int y) {
        if (actions.isEmpty()) return;
        int count = actions.size();
        // Buttons share detailW but stay between 54 and 82 px: with detailW 180 and three actions,
        // (180 - 12) / 3 = 56; with two, (180 - 6) / 2 = 87, which is capped to 82.
        int w = Math.max(54, Math.min(82, (detailW - GAP * Math.max(0, count - 1)) / Math.max(1, count)));
        for (int i = 0; i < actions.size(); i++) {
            Action action = actions.get(i);
            m_142416_(Button.m_253074_(tr("task_admin." + action.key), button -> action.run.run())
                    .m_252987_(detailX + i * (w + GAP), y, w, 18).m_253136_());
        }
    }

    /**
     * Stores the request and rebuilds, which swaps the whole control set for the dialog; nothing
     * is sent until OK is pressed.
     */
    private void openConfirm(String action, String id, String payload, Component title, Component body) {
        confirm = Confirm.ACTION;
        confirmAction = action;
        confirmId = id;
        confirmPayload = payload;
        confirmTitle = title;
        confirmBody = body;
        rebuild();
    }

    private void buildConfirmButtons() {
        // Uses the same box geometry as renderConfirm (width min(420, panelW - 40), height 130),
        // so the buttons sit 96 px below the dialog top, under the body text.
        int x = left + (panelW - Math.min(420, panelW - 40)) / 2;
        int y = top + (panelH - 130) / 2;
        int gap = 8;
        int innerW = Math.min(420, panelW - 40) - 36;
        int buttonW = (innerW - gap) / 2;
        m_142416_(Button.m_253074_(tr("task_admin.confirm.ok"), button -> {
            // The pending values are copied to locals first because closeConfirm clears the fields
            // before act runs.
            String action = confirmAction, id = confirmId, payload = confirmPayload;
            closeConfirm();
            act(action, id, payload);
        }).m_252987_(x + 18, y + 96, buttonW, 20).m_253136_());
        m_142416_(Button.m_253074_(tr("task_admin.confirm.cancel"), button -> closeConfirm())
                .m_252987_(x + 18 + buttonW + gap, y + 96, buttonW, 20).m_253136_());
    }

    private void closeConfirm() {
        confirm = Confirm.NONE;
        confirmPayload = "";
        confirmId = "";
        confirmAction = "";
        confirmTitle = confirmBody = Component.m_237119_();
        rebuild();
    }

    /**
     * Rebuilt from data.tasks on every call and used by rendering, input and state saving, so
     * indices stay consistent only while the filters stay the same between calls.
     */
    private List<TaskConfig> tasks() {
        String query = searchText.strip().toLowerCase(Locale.ROOT);
        List<TaskConfig> result = new ArrayList<>();
        for (TaskConfig task : data.tasks) {
            // A task passes only when its hidden state equals showHidden, so the normal view and
            // the hidden view never share a row.
            if (hidden(task) != showHidden) continue;
            if (task.isBuiltin() && !showBuiltins) continue;
            if (!matches(task)) continue;
            if (!matchesDimensionFilter(task)) continue;
            // Search is a case-insensitive substring match over the display name, id and type
            // joined by spaces; a blank query keeps every task that passed the filters above.
            String haystack = (taskName(task) + " " + task.id + " " + task.type).toLowerCase(Locale.ROOT);
            if (query.isBlank() || haystack.contains(query)) result.add(task);
        }
        // Sorted by the source string first and then by the display name, so tasks from one source
        // are grouped together.
        result.sort(Comparator.comparing((TaskConfig task) -> task.source).thenComparing(this::taskName));
        return result;
    }

    private boolean matches(TaskConfig task) {
        // The switch covers every Filter constant, and each one except ALL maps to a single
        // task.type value.
        return switch (filter) {
            case ALL -> true;
            case WEAPON -> "weapon_kill".equals(task.type);
            case SQUAD -> "squad_kill".equals(task.type);
            case HUNT -> "hunt".equals(task.type);
            case COLLECT -> "collect".equals(task.type);
            case EXTRACT -> "extract_item".equals(task.type);
            case CLEAR -> "kill_count".equals(task.type);
            case DEFEND -> "defend".equals(task.type);
            case INTERACT -> "interact".equals(task.type);
            case EXPLORE -> "explore".equals(task.type);
            case LOOT -> "loot_container".equals(task.type);
        };
    }

    private boolean matchesDimensionFilter(TaskConfig task) {
        // A negative rank from TaskPoolService.matchRank excludes the task from the current pool
        // filter.
        return TaskPoolService.matchRank(task, dimensionFilter) >= 0;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // While a menu is open, every scroll event is consumed; only events over the menu move it,
        // 20 px (one row) per notch, clamped to the overflow.
        if (dimensionFilterOpen) {
            int maxMenuScroll = Math.max(0, dimensionFilterOptions().size() * 20 + 4 - dimensionMenuH);
            if (mouseX >= dimensionMenuX && mouseX <= dimensionMenuX + dimensionMenuW
                    && mouseY >= dimensionMenuY && mouseY <= dimensionMenuY + dimensionMenuH) {
                dimensionMenuScroll = Mth.m_14045_(dimensionMenuScroll - (int) Math.signum(delta) * 20, 0, maxMenuScroll);
            }
            return true;
        }
        if (filterOpen) {
            int maxMenuScroll = Math.max(0, Filter.values().length * 20 + 4 - filterMenuH);
            if (mouseX >= filterMenuX && mouseX <= filterMenuX + filterMenuW
                    && mouseY >= filterMenuY && mouseY <= filterMenuY + filterMenuH) {
                filterMenuScroll = Mth.m_14045_(filterMenuScroll - (int) Math.signum(delta) * 20, 0, maxMenuScroll);
            }
            return true;
        }
        // With a confirmation open, scrolling does nothing to the hidden list.
        if (confirm != Confirm.NONE) return true;
        // On the NEW tab the list spans the full panel width because there is no detail pane.
        int activeListW = tab == Tab.NEW ? left + panelW - 14 - listX : listW;
        if (mouseX >= listX && mouseX <= listX + activeListW && mouseY >= listY && mouseY <= listY + listH) {
            // Math.signum makes the step 20 px whatever the delta size; a positive delta scrolls
            // towards the top.
            scrollPx = Mth.m_14045_(scrollPx - (int) Math.signum(delta) * 20, 0, maxScroll());
            return true;
        }
        // The detail pane scrolls by 18 px per notch, clamped to the estimate from maxDetailScroll
        // for the selected task.
        if (tab == Tab.LIBRARY && mouseX >= detailX && mouseX <= detailX + detailW
                && mouseY >= detailY && mouseY <= detailY + detailH) {
            List<TaskConfig> tasks = tasks();
            if (!tasks.isEmpty()) {
                TaskConfig task = tasks.get(Mth.m_14045_(selected, 0, tasks.size() - 1));
                detailScrollPx = Mth.m_14045_(detailScrollPx - (int) Math.signum(delta) * 18, 0, maxDetailScroll(task));
            }
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (dimensionFilterOpen) {
            if (button == 0 && mouseX >= dimensionMenuX && mouseX <= dimensionMenuX + dimensionMenuW
                    && mouseY >= dimensionMenuY && mouseY <= dimensionMenuY + dimensionMenuH) {
                // Row index counted from the menu top after its 2 px inset and the scroll offset;
                // a click above the first row gives -1 and is ignored.
                int local = (int) mouseY - dimensionMenuY - 2 + dimensionMenuScroll;
                int index = local < 0 ? -1 : local / 20;
                List<String> options = dimensionFilterOptions();
                if (index >= 0 && index < options.size()) {
                    dimensionFilter = options.get(index);
                    selected = 0;
                    detailScrollPx = 0;
                    scrollPx = 0;
                    // A new pool changes the list entirely, so the multi-selection is cleared as
                    // well as the selection and scroll.
                    selectedIds.clear();
                }
            }
            // Any left or right click while the menu is open closes it, including clicks outside
            // it, and consumes the event.
            dimensionFilterOpen = false;
            rebuild();
            return true;
        }
        if (filterOpen) {
            if (button == 0 && mouseX >= filterMenuX && mouseX <= filterMenuX + filterMenuW
                    && mouseY >= filterMenuY && mouseY <= filterMenuY + filterMenuH) {
                int local = (int) mouseY - filterMenuY - 2 + filterMenuScroll;
                int index = local < 0 ? -1 : local / 20;
                // The row index maps straight to Filter.values(), so the order of the constants is
                // the order of the menu.
                if (index >= 0 && index < Filter.values().length) {
                    filter = Filter.values()[index];
                    selected = 0;
                    detailScrollPx = 0;
                    scrollPx = 0;
                }
            }
            filterOpen = false;
            rebuild();
            return true;
        }
        // The dialog buttons still get clicks through super; the list below is not hit-tested.
        if (confirm != Confirm.NONE) return super.m_6375_(mouseX, mouseY, button);

        int activeListW = tab == Tab.NEW ? left + panelW - 14 - listX : listW;
        // The scrollbar strip overlaps the right edge of the list, so it is tested before the
        // rows.
        if (button == 0 && startScrollbarDrag(mouseX, mouseY, activeListW)) return true;
        if (button == 0 && mouseX >= listX + 8 && mouseX <= listX + activeListW - 10
                && mouseY >= listY && mouseY <= listY + listH) {
            // Rows are cardH() + GAP apart, starting 8 px below listY. With cardH 34: relative 85
            // gives row 2, and 85 % 40 = 5 is inside the card; relative 75 gives 75 % 40 = 35,
            // which falls in the gap and is ignored.
            int relative = (int) mouseY - listY - 8 + scrollPx;
            int row = relative < 0 ? -1 : relative / (cardH() + GAP);
            int index = tab == Tab.NEW
                    ? row * 2 + Math.max(0, Math.min(1, ((int) mouseX - listX - 8) / Math.max(1, (activeListW - 22) / 2 + GAP)))
                    : row;
            if (relative >= 0 && relative % (cardH() + GAP) < cardH() && index < entryCount()) {
                pressIndex = index;
                pressStartedAt = System.currentTimeMillis();
                dragSelecting = false;
                // dataId returns an empty string on the NEW tab, which is never in selectedIds, so
                // the flag there is always true and unused.
                dragSelectionAdds = !selectedIds.contains(dataId(index));
                selected = index;
                detailScrollPx = 0;
                // Choosing a preset opens the editor wizard at once with a new draft named from
                // the preset's translation keys; the existing ids and names go along with it.
                if (tab == Tab.NEW) {
                    TaskPreset preset = TaskPresetRegistry.all().get(index);
                    TaskConfig draft = TaskPresetFactory.create(preset.id());
                    draft.name = tr("task.preset." + preset.nameKey() + ".name").getString();
                    draft.description = tr("task.preset." + preset.descriptionKey() + ".description").getString();
                    // State is saved before the screen is replaced, so a screen created again
                    // afterwards returns to this tab and scroll position.
                    rememberState();
                    f_96541_.m_91152_(new TaskEditorWizard(this, new TaskEditorDraft(preset, draft, true,
                            existingTaskIds(), existingTaskNames())));
                    return true;
                }
                rebuild();
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // 256 is the GLFW Escape key code; Escape closes an open menu without passing the key on.
        if (dimensionFilterOpen && keyCode == 256) {
            dimensionFilterOpen = false;
            rebuild();
            return true;
        }
        if (filterOpen && keyCode == 256) {
            filterOpen = false;
            rebuild();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // An active scrollbar drag takes all left-button drag events before any selection logic.
        if (button == 0 && scrollDrag != ScrollDrag.NONE) {
            updateScrollbarDrag(mouseY);
            return true;
        }
        if (confirm != Confirm.NONE || tab != Tab.LIBRARY || button != 0 || pressIndex < 0) {
            return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
        }
        // A drag within 260 ms of the press is consumed without selecting, so a quick click with
        // slight movement is not treated as a range selection.
        if (System.currentTimeMillis() - pressStartedAt < 260L) return true;
        dragSelecting = true;
        dragMouseX = mouseX;
        dragMouseY = mouseY;
        extendDragSelection(mouseX, mouseY, true);
        return true;
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Repeating the last drag position here lets the list keep auto-scrolling and extending
        // the range while the pointer rests near an edge, for as long as this method keeps being
        // called.
        if (dragSelecting && pressIndex >= 0) {
            extendDragSelection(dragMouseX, dragMouseY, true);
        }
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 0 && scrollDrag != ScrollDrag.NONE) {
            scrollDrag = ScrollDrag.NONE;
            scrollDragOffset = 0.0D;
            return true;
        }
        if (tab != Tab.LIBRARY || button != 0 || pressIndex < 0) {
            return super.m_6348_(mouseX, mouseY, button);
        }
        // When a drag selection ends, the final position is applied once more before the press
        // state is reset.
        if (dragSelecting) {
            dragMouseX = mouseX;
            dragMouseY = mouseY;
            extendDragSelection(mouseX, mouseY, true);
            pressIndex = -1;
            dragSelecting = false;
            rebuild();
            return true;
        }
        // A press that never became a drag is a plain click: the row was already selected on
        // press, and the multi-selection is cleared here.
        pressIndex = -1;
        selectedIds.clear();
        rebuild();
        return true;
    }

    private boolean startScrollbarDrag(double mouseX, double mouseY, int activeListW) {
        int listMax = maxScroll();
        if (listMax > 0) {
            int thumbH = listThumbHeight(listMax);
            int thumbY = listThumbY(listMax, thumbH);
            // The grab strip is 12 px wide and straddles the right edge of the list, from 10 px
            // inside to 2 px outside.
            int trackX1 = listX + activeListW - 10;
            int trackX2 = listX + activeListW + 2;
            if (mouseX >= trackX1 && mouseX <= trackX2 && mouseY >= listY && mouseY <= listY + listH) {
                scrollDrag = ScrollDrag.LIST;
                // Grabbing the thumb keeps the pointer's offset inside it; clicking elsewhere on
                // the track uses half the thumb height, which centres the thumb on the pointer and
                // jumps there.
                scrollDragOffset = mouseY >= thumbY && mouseY <= thumbY + thumbH ? mouseY - thumbY : thumbH / 2.0D;
                updateScrollbarDrag(mouseY);
                return true;
            }
        }
        // The detail scrollbar is tried only when the list scrollbar was not hit, and only on the
        // library tab with a task shown.
        if (tab == Tab.LIBRARY) {
            List<TaskConfig> tasks = tasks();
            if (!tasks.isEmpty()) {
                TaskConfig task = tasks.get(Mth.m_14045_(selected, 0, tasks.size() - 1));
                int detailMax = maxDetailScroll(task);
                if (detailMax > 0) {
                    int thumbH = detailThumbHeight(detailMax);
                    int thumbY = detailThumbY(detailMax, thumbH);
                    int trackX1 = detailX + detailW - 10;
                    int trackX2 = detailX + detailW + 2;
                    if (mouseX >= trackX1 && mouseX <= trackX2 && mouseY >= detailY && mouseY <= detailY + detailH) {
                        scrollDrag = ScrollDrag.DETAIL;
                        scrollDragOffset = mouseY >= thumbY && mouseY <= thumbY + thumbH ? mouseY - thumbY : thumbH / 2.0D;
                        updateScrollbarDrag(mouseY);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void updateScrollbarDrag(double mouseY) {
        if (scrollDrag == ScrollDrag.LIST) {
            int max = maxScroll();
            if (max <= 0) return;
            int thumbH = listThumbHeight(max);
            // Maps the thumb position back to a scroll offset. Example: listH 134 and max 200 give
            // thumbH 53 and trackH 81; a thumb 40 px down gives 40 * 200 / 81 = 98.
            int trackH = Math.max(1, listH - thumbH);
            int thumbY = Mth.m_14045_((int) Math.round(mouseY - scrollDragOffset), listY, listY + trackH);
            scrollPx = Mth.m_14045_((thumbY - listY) * max / trackH, 0, max);
            return;
        }
        if (scrollDrag == ScrollDrag.DETAIL) {
            List<TaskConfig> tasks = tasks();
            if (tasks.isEmpty()) return;
            TaskConfig task = tasks.get(Mth.m_14045_(selected, 0, tasks.size() - 1));
            int max = maxDetailScroll(task);
            if (max <= 0) return;
            int thumbH = detailThumbHeight(max);
            // The detail track is inset by 4 px at the top and the bottom, which is why 8 is
            // subtracted and detailY + 4 is the origin.
            int trackH = Math.max(1, detailH - 8 - thumbH);
            int thumbY = Mth.m_14045_((int) Math.round(mouseY - scrollDragOffset), detailY + 4, detailY + 4 + trackH);
            detailScrollPx = Mth.m_14045_((thumbY - detailY - 4) * max / trackH, 0, max);
        }
    }

    private void extendDragSelection(double mouseX, double mouseY, boolean autoScroll) {
        if (tab != Tab.LIBRARY || pressIndex < 0) return;
        List<TaskConfig> tasks = tasks();
        if (tasks.isEmpty()) return;
        if (autoScroll) {
            int edge = 14;
            // Inside the 14 px band at the top or bottom, the scroll speed equals the pointer's
            // depth into or past the band, from 5 to 24 px per call.
            if (mouseY < listY + edge) {
                int speed = Math.min(24, Math.max(5, (int) ((listY + edge - mouseY))));
                scrollPx = Mth.m_14045_(scrollPx - speed, 0, maxScroll());
            } else if (mouseY > listY + listH - edge) {
                int speed = Math.min(24, Math.max(5, (int) ((mouseY - (listY + listH - edge)))));
                scrollPx = Mth.m_14045_(scrollPx + speed, 0, maxScroll());
            }
        }
        // The pointer is clamped inside the list, and the index to the last task, so dragging
        // below the list still reaches the final row.
        double clampedMouseY = Mth.m_14008_(mouseY, listY + 1, listY + listH - 1);
        int relative = (int) clampedMouseY - listY - 8 + scrollPx;
        int index = Mth.m_14045_(relative / Math.max(1, cardH() + GAP), 0, tasks.size() - 1);
        int from = Math.min(pressIndex, index);
        int to = Math.max(pressIndex, index);
        // Each row between the press row and the current row is added or removed; rows already
        // changed stay changed when the pointer moves back.
        for (int i = from; i <= to; i++) {
            if (dragSelectionAdds) selectedIds.add(tasks.get(i).id);
            else selectedIds.remove(tasks.get(i).id);
        }
        selected = index;
    }

    private int entryCount() {
        return tab == Tab.LIBRARY ? tasks().size() : TaskPresetRegistry.all().size();
    }

    private int maxScroll() {
        // On the NEW tab entries fill two columns, so the row count rounds up, for example 7
        // presets give 4 rows.
        int rows = tab == Tab.NEW ? (entryCount() + 1) / 2 : entryCount();
        // Content height is 8 px of padding above and below plus each card and gap, minus the
        // trailing gap. Example: 10 rows of 34 px give 16 + 400 - 6 = 410, and with listH 134 the
        // maximum scroll is 276.
        int content = 16 + rows * (cardH() + GAP) - GAP;
        return Math.max(0, content - listH);
    }

    private int cardH() {
        return compact ? 34 : 42;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        // The layout is computed again each frame, so the rectangles follow size changes even
        // between rebuilds.
        layout();
        TerminalUiStyle.drawPanel(g, left, top, panelW, panelH);
        TerminalUiStyle.drawFooter(g, left, top + panelH - 30, panelW, 30);
        // With a confirmation pending, only the panel, the dialog and its buttons are drawn.
        if (confirm != Confirm.NONE) {
            renderConfirm(g);
            super.m_88315_(g, mouseX, mouseY, partialTick);
            return;
        }

        g.m_280614_(f_96547_, f_96539_, left + 14, top + 12, 0xFF2F2F2F, false);
        g.m_280614_(f_96547_, tr("task_admin.mode.editing"), left + panelW / 2 - 28, top + 13, 0xFF9A5A00, false);

        if (tab == Tab.NEW) {
            TerminalUiStyle.drawContent(g, listX, listY, left + panelW - 14 - listX, listH);
        } else {
            TerminalUiStyle.drawContent(g, listX, listY, listW, listH);
            TerminalUiStyle.drawContent(g, detailX, detailY, detailW, detailH);
        }
        // Lists stay hidden while an overlay menu is open.
        if (!filterOpen && !dimensionFilterOpen) {
            if (tab == Tab.LIBRARY) renderLibrary(g, mouseX, mouseY);
            else renderPresets(g, mouseX, mouseY);
        }
        super.m_88315_(g, mouseX, mouseY, partialTick);
        if (filterOpen) renderFilterMenu(g, mouseX, mouseY);
        if (dimensionFilterOpen) renderDimensionMenu(g, mouseX, mouseY);
    }

    private void renderFilterMenu(GuiGraphics g, int mouseX, int mouseY) {
        g.m_280168_().m_85836_();
        // Pushed forward by 400 on the z axis so the menu draws above the buttons rendered
        // earlier; the pose is popped at the end.
        g.m_280168_().m_252880_(0.0F, 0.0F, 400.0F);
        // Translucent shade from the menu top to the panel bottom, across the full panel width,
        // behind the menu box.
        g.m_280509_(left, filterMenuY, left + panelW, top + panelH, 0x88C6C6C6);
        TerminalUiStyle.drawPanel(g, filterMenuX - 1, filterMenuY - 1, filterMenuW + 2, filterMenuH + 2);
        g.m_280588_(filterMenuX, filterMenuY, filterMenuX + filterMenuW, filterMenuY + filterMenuH);
        Filter[] filters = Filter.values();
        for (int i = 0; i < filters.length; i++) {
            int y = filterMenuY + 2 + i * 20 - filterMenuScroll;
            // Rows that lie wholly outside the visible band are skipped; the clip rectangle trims
            // rows that are partly visible.
            if (y + 20 < filterMenuY || y > filterMenuY + filterMenuH) continue;
            boolean hover = mouseX >= filterMenuX && mouseX <= filterMenuX + filterMenuW
                    && mouseY >= y && mouseY <= y + 19;
            // The active filter gets a lighter fill and orange text, while a hovered row gets a
            // darker fill.
            if (filters[i] == filter || hover) {
                g.m_280509_(filterMenuX + 2, y, filterMenuX + filterMenuW - 2, y + 19,
                        filters[i] == filter ? 0xFFBDBDBA : 0xFFA2A2A0);
            }
            g.m_280614_(f_96547_, tr("task_admin.filter." + filters[i].key), filterMenuX + 8, y + 6,
                    filters[i] == filter ? 0xFF9A5A00 : 0xFF2F2F2F, false);
        }
        g.m_280618_();
        int maxMenuScroll = Math.max(0, filters.length * 20 + 4 - filterMenuH);
        if (maxMenuScroll > 0) {
            TerminalUiStyle.drawScrollbar(g, filterMenuX + filterMenuW - 5, filterMenuY + 4,
                    filterMenuH - 8, filterMenuScroll, maxMenuScroll);
        }
        g.m_280168_().m_85849_();
    }

    private void renderDimensionMenu(GuiGraphics g, int mouseX, int mouseY) {
        List<String> options = dimensionFilterOptions();
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0.0F, 0.0F, 400.0F);
        g.m_280509_(left, dimensionMenuY, left + panelW, top + panelH, 0x88C6C6C6);
        TerminalUiStyle.drawPanel(g, dimensionMenuX - 1, dimensionMenuY - 1, dimensionMenuW + 2, dimensionMenuH + 2);
        // The scroll is clamped again here because the option count comes from data.pools and can
        // be lower than when it was scrolled.
        dimensionMenuScroll = Mth.m_14045_(dimensionMenuScroll, 0, Math.max(0, options.size() * 20 + 4 - dimensionMenuH));
        g.m_280588_(dimensionMenuX, dimensionMenuY,
                dimensionMenuX + dimensionMenuW, dimensionMenuY + dimensionMenuH);
        for (int i = 0; i < options.size(); i++) {
            int y = dimensionMenuY + 2 + i * 20 - dimensionMenuScroll;
            if (y + 20 < dimensionMenuY || y > dimensionMenuY + dimensionMenuH) continue;
            String option = options.get(i);
            boolean active = option.equalsIgnoreCase(dimensionFilter);
            boolean hover = mouseX >= dimensionMenuX && mouseX <= dimensionMenuX + dimensionMenuW
                    && mouseY >= y && mouseY <= y + 19;
            if (active || hover) {
                g.m_280509_(dimensionMenuX + 2, y, dimensionMenuX + dimensionMenuW - 2, y + 19,
                        active ? 0xFFBDBDBA : 0xFFA2A2A0);
            }
            g.m_280056_(f_96547_, trim(dimensionLabel(option), dimensionMenuW - 32),
                    dimensionMenuX + 8, y + 6, active ? 0xFF9A5A00 : 0xFF2F2F2F, false);
            // A check mark at the right edge marks the current pool filter as well as the
            // highlight.
            if (active) g.m_280056_(f_96547_, "✓", dimensionMenuX + dimensionMenuW - 16, y + 6, 0xFF2F2F2F, false);
        }
        g.m_280618_();
        int maxMenuScroll = Math.max(0, options.size() * 20 + 4 - dimensionMenuH);
        if (maxMenuScroll > 0) {
            TerminalUiStyle.drawScrollbar(g, dimensionMenuX + dimensionMenuW - 5, dimensionMenuY + 4,
                    dimensionMenuH - 8, dimensionMenuScroll, maxMenuScroll);
        }
        g.m_280168_().m_85849_();
    }

    private void renderLibrary(GuiGraphics g, int mouseX, int mouseY) {
        List<TaskConfig> tasks = tasks();
        renderList(g, tasks.size(), mouseX, mouseY, index -> {
            TaskConfig task = tasks.get(index);
            // The card colour shows the raw flags: grey when hidden, green when enabled, red when
            // disabled but not hidden.
            return new Card(taskName(task), cardDimensionMeta(task).getString(),
                    task.hidden ? 0xFF777777 : task.enabled ? 0xFF177A2F : 0xFFAA3333, task.ui.icon_item);
        });
        if (tasks.isEmpty()) {
            g.m_280614_(f_96547_, tr("task_admin.empty"), detailX + 16, detailY + 18, 0xFF9A5A00, false);
            g.m_280614_(f_96547_, tr("task_admin.empty_1"), detailX + 16, detailY + 40, 0xFF2F2F2F, false);
            g.m_280614_(f_96547_, tr("task_admin.empty_2"), detailX + 16, detailY + 55, 0xFF2F2F2F, false);
            return;
        }
        // The selection and detail scroll are clamped during drawing as well, because the list can
        // shrink between rebuilds.
        selected = Mth.m_14045_(selected, 0, tasks.size() - 1);
        TaskConfig task = tasks.get(selected);
        detailScrollPx = Mth.m_14045_(detailScrollPx, 0, maxDetailScroll(task));
        g.m_280588_(detailX, detailY, detailX + detailW, detailY + detailH);
        int x = detailX + 16;
        // The whole detail block is offset upward by detailScrollPx and clipped to the pane.
        int y = detailY + 16 - detailScrollPx;
        g.m_280056_(f_96547_, trim(taskName(task), detailW - 32), x, y, task.hidden ? 0xFF777777 : 0xFF9A5A00, false);
        y += 16;
        // The category label is main only for category main; any other value, null included, shows
        // as side.
        g.m_280056_(f_96547_, trim(tr("task.meta", tr("task.category." + ("main".equals(task.category) ? "main" : "side")),
                tr("task.type." + task.type)).getString(), detailW - 32), x, y, 0xFF555555, false);
        y += 16;
        for (FormattedCharSequence line : f_96547_.m_92923_(TaskObjectiveText.summary(task), detailW - 32)) {
            g.m_280649_(f_96547_, line, x, y, 0xFF2F2F2F, false);
            y += 11;
        }
        y += 6;
        for (FormattedCharSequence line : f_96547_.m_92923_(taskText(task.description), detailW - 32)) {
            g.m_280649_(f_96547_, line, x, y, 0xFF2F2F2F, false);
            y += 11;
        }
        y += 8;
        detail(g, "task_terminal.reward_full", task.reward.currency_flat, task.reward.reputation, x, y);
        y += 14;
        // Reward items with a null entry or a blank item id are skipped rather than drawn as empty
        // lines.
        if (task.reward.items != null) {
            for (TaskConfig.RewardItem item : task.reward.items) {
                if (item == null || item.item == null || item.item.isBlank()) continue;
                g.m_280056_(f_96547_, trim(tr("task_terminal.reward_item", rewardItemName(item)).getString(), detailW - 32),
                        x, y, 0xFF177A2F, false);
                y += 12;
            }
        }
        y += 12;
        g.m_280614_(f_96547_, tr("task_editor.author_details"), x, y, 0xFF9A5A00, false);
        y += 18;
        detail(g, "task_admin.id", task.id, x, y);
        y += 16;
        detail(g, "task_admin.source", source(task), x, y);
        y += 16;
        detail(g, "task_admin.status", status(task), x, y);
        y += 16;
        detail(g, "task_admin.type", tr("task.type." + task.type), x, y);
        y += 16;
        detail(g, "task_terminal.dimensions", dimensionLabel(task), x, y);
        // The custom-dimensions line appears only for built-in tasks, matching the extra line
        // counted in maxDetailScroll.
        if (task.isBuiltin()) {
            y += 16;
            detail(g, "task_admin.custom_dimensions_status",
                    tr(task.customDimensionsRemoved ? "task_admin.custom_dimensions.off" : "task_admin.custom_dimensions.on"),
                    x, y);
        }
        y += 16;
        detail(g, "task_admin.weight", task.weight, x, y);
        y += 16;
        detail(g, "task_admin.validation", validation(task), x, y);
        if (task.shadowsBuiltin) {
            y += 10;
            for (FormattedCharSequence line : f_96547_.m_92923_(tr("task_admin.shadows_builtin"), detailW - 32)) {
                g.m_280649_(f_96547_, line, x, y, 0xFF9A5A00, false);
                y += 11;
            }
        }
        if (task.isBuiltin()) {
            y += 10;
            for (FormattedCharSequence line : f_96547_.m_92923_(tr("task_admin.builtin_readonly"), detailW - 32)) {
                g.m_280649_(f_96547_, line, x, y, 0xFF555555, false);
                y += 11;
            }
        }
        g.m_280618_();
        drawDetailScrollbar(g, maxDetailScroll(task));
    }

    /**
     * Estimates the content height instead of measuring the drawn layout: 17 fixed lines plus one
     * per reward item and per wrapped line, each counted as 12 px, plus 22 px. Example: 2 items, 3
     * summary lines and 4 description lines give 26 lines, so 22 + 312 = 334 and a maximum of 200
     * with detailH 134.
     */
    private int maxDetailScroll(TaskConfig task) {
        int contentLines = 17 + (task.reward.items == null ? 0 : task.reward.items.size())
                + f_96547_.m_92923_(TaskObjectiveText.summary(task), Math.max(80, detailW - 32)).size()
                + f_96547_.m_92923_(taskText(task.description), Math.max(80, detailW - 32)).size();
        if (task.shadowsBuiltin) {
            contentLines += f_96547_.m_92923_(tr("task_admin.shadows_builtin"), Math.max(80, detailW - 32)).size() + 1;
        }
        if (task.isBuiltin()) {
            contentLines += f_96547_.m_92923_(tr("task_admin.builtin_readonly"), Math.max(80, detailW - 32)).size() + 1;
        }
        int contentH = 22 + contentLines * 12;
        return Math.max(0, contentH - detailH);
    }

    private void drawDetailScrollbar(GuiGraphics g, int max) {
        if (max <= 0) return;
        TerminalUiStyle.drawScrollbar(g, detailX + detailW - 7, detailY + 4, detailH - 8,
                detailScrollPx, max);
    }

    private void renderPresets(GuiGraphics g, int mouseX, int mouseY) {
        List<TaskPreset> presets = TaskPresetRegistry.all();
        scrollPx = Mth.m_14045_(scrollPx, 0, maxScroll());
        int activeListW = left + panelW - 14 - listX;
        // Two preset cards per row share the width after 22 px of padding and the scrollbar space,
        // with GAP between them.
        int cardW = (activeListW - 22 - GAP) / 2;
        g.m_280588_(listX, listY, listX + activeListW, listY + listH);
        for (int i = 0; i < presets.size(); i++) {
            int column = i % 2;
            int row = i / 2;
            int x = listX + 8 + column * (cardW + GAP);
            int y = listY + 8 + row * (cardH() + GAP) - scrollPx;
            // Cards wholly outside the list band are skipped before any icon or text is drawn.
            if (y > listY + listH || y + cardH() < listY) continue;
            TaskPreset preset = presets.get(i);
            boolean hover = mouseX >= x && mouseX <= x + cardW && mouseY >= y && mouseY <= y + cardH();
            TerminalUiStyle.drawRow(g, x, y, cardW, cardH(), false, hover);
            ItemStack stack = icon(preset.icon());
            if (!stack.m_41619_()) g.m_280480_(stack, x + 8, y + Math.max(2, (cardH() - 16) / 2));
            int textX = x + 30;
            g.m_280056_(f_96547_, trim(tr("task.preset." + preset.nameKey() + ".name").getString(), cardW - 36),
                    textX, y + 6, 0xFF2F2F2F, false);
            g.m_280056_(f_96547_, trim(tr("task.preset." + preset.descriptionKey() + ".description").getString(), cardW - 36),
                    textX, y + 22, 0xFF555555, false);
        }
        g.m_280618_();
        drawListScrollbar(g, activeListW);
    }

    private void renderList(GuiGraphics g, int size, int mouseX, int mouseY, IntFunction<Card> card) {
        scrollPx = Mth.m_14045_(scrollPx, 0, maxScroll());
        g.m_280588_(listX, listY, listX + listW, listY + listH);
        // card.apply is called only for visible rows, so the Card for rows outside the view is
        // never built.
        for (int i = 0; i < size; i++) {
            int y = listY + 8 + i * (cardH() + GAP) - scrollPx;
            if (y > listY + listH || y + cardH() < listY) continue;
            Card entry = card.apply(i);
            int x = listX + 8;
            int width = listW - 18;
            boolean hover = mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + cardH();
            boolean multiSelected = tab == Tab.LIBRARY && selectedIds.contains(dataId(i));
            // A row is highlighted when it is the single selection or part of the multi-selection;
            // multi-selected rows also get a 2 px white stripe at the left.
            TerminalUiStyle.drawRow(g, x, y, width, cardH(), multiSelected || i == selected, hover);
            if (multiSelected) g.m_280509_(x, y, x + 2, y + cardH(), 0xFFFFFFFF);

            // The icon box is min(34, cardH - 10), giving 24 px for compact 34 px cards, and the
            // 16 px item is centred inside it.
            int iconBox = Math.min(34, cardH() - 10);
            g.m_280509_(x + 7, y + 5, x + 7 + iconBox, y + 5 + iconBox, 0xFFA0A09E);
            TerminalUiStyle.border(g, x + 7, y + 5, iconBox, iconBox, 0xFF555555);
            ItemStack iconStack = icon(entry.icon);
            if (!iconStack.m_41619_()) g.m_280480_(iconStack, x + 7 + (iconBox - 16) / 2, y + 5 + (iconBox - 16) / 2);

            int textX = x + 14 + iconBox;
            // Only the hovered or selected row scrolls a long name; other rows are truncated with
            // an ellipsis.
            drawScrollingText(g, entry.name, textX, y + 7, width - (textX - x) - 8, 0xFF2F2F2F,
                    hover || multiSelected || i == selected);
            g.m_280056_(f_96547_, trim(entry.meta, width - (textX - x) - 8), textX, y + cardH() - 14, entry.color, false);
        }
        g.m_280618_();
        drawListScrollbar(g, listW);
    }

    private String dataId(int index) {
        // Returns an empty string on the NEW tab or for an index out of range, which never matches
        // a stored id.
        if (tab != Tab.LIBRARY) return "";
        List<TaskConfig> tasks = tasks();
        return index >= 0 && index < tasks.size() ? tasks.get(index).id : "";
    }

    private void drawListScrollbar(GuiGraphics g, int activeListW) {
        if (maxScroll() <= 0) return;
        TerminalUiStyle.drawScrollbar(g, listX + activeListW - 7, listY + 4, listH - 8, scrollPx, maxScroll());
    }

    private int listThumbHeight(int max) {
        // The thumb size follows the visible share of the content with an 18 px minimum: listH 134
        // with max 200 gives 17956 / 334 = 53.
        return Math.max(18, listH * listH / (listH + max));
    }

    private int listThumbY(int max, int thumbH) {
        // Moves the thumb over the free track in proportion to scrollPx / max; callers only use
        // this when max > 0.
        return listY + (listH - thumbH) * scrollPx / max;
    }

    private int detailThumbHeight(int max) {
        int track = detailH - 8;
        return Math.max(18, track * track / (track + max));
    }

    private int detailThumbY(int max, int thumbH) {
        int track = detailH - 8;
        return detailY + 4 + (track - thumbH) * detailScrollPx / max;
    }

    private void detail(GuiGraphics g, String key, Object value, int x, int y) {
        g.m_280056_(f_96547_, trim(tr(key, value).getString(), detailW - 32), x, y, 0xFF2F2F2F, false);
    }

    /**
     * The two-value form is drawn in green, used for the reward line; the single-value form is
     * dark grey.
     */
    private void detail(GuiGraphics g, String key, Object first, Object second, int x, int y) {
        g.m_280056_(f_96547_, trim(tr(key, first, second).getString(), detailW - 32), x, y, 0xFF177A2F, false);
    }

    private Component validation(TaskConfig task) {
        String summary = task.validationSummary == null ? "" : task.validationSummary;
        // A substring search of the summary text: ERROR is checked before WARNING, so a summary
        // with both reports an error; null or other text counts as passed.
        if (summary.contains("ERROR")) return tr("task_admin.validation.error");
        if (summary.contains("WARNING")) return tr("task_admin.validation.warning");
        return tr("task_admin.validation.passed");
    }

    private void renderConfirm(GuiGraphics g) {
        int w = Math.min(420, panelW - 40);
        int h = 130;
        int x = left + (panelW - w) / 2;
        int y = top + (panelH - h) / 2;
        TerminalUiStyle.drawPanel(g, x, y, w, h);
        g.m_280056_(f_96547_, trim(confirmTitle.getString(), w - 36), x + 18, y + 14, 0xFF9A5A00, false);
        int textY = y + 40;
        for (FormattedCharSequence line : f_96547_.m_92923_(confirmBody, w - 36)) {
            g.m_280649_(f_96547_, line, x + 18, textY, 0xFF2F2F2F, false);
            textY += 11;
        }
    }

    private void edit(TaskConfig task) {
        rememberState();
        // The editor receives task.snapshot() and the preset chosen by presetFor, and it holds
        // this screen as its parent.
        f_96541_.m_91152_(new TaskEditorWizard(this, new TaskEditorDraft(presetFor(task), task.snapshot())));
    }

    /**
     * Blank and null ids are left out, so the editor's duplicate check only compares real ids.
     */
    private Set<String> existingTaskIds() {
        Set<String> ids = new HashSet<>();
        for (TaskConfig task : data.tasks) {
            if (task.id != null && !task.id.isBlank()) ids.add(task.id);
        }
        return ids;
    }

    private Set<String> existingTaskNames() {
        Set<String> names = new HashSet<>();
        for (TaskConfig task : data.tasks) {
            // Names are stripped and lowercased with Locale.ROOT, so the comparison ignores case
            // and outer whitespace.
            String name = taskName(task).strip().toLowerCase(Locale.ROOT);
            if (!name.isBlank()) names.add(name);
        }
        return names;
    }

    private TaskPreset presetFor(TaskConfig task) {
        // The first registry preset with the same type wins; if none matches, the first preset in
        // the registry is used.
        return TaskPresetRegistry.all().stream()
                .filter(preset -> preset.type().equals(task.type))
                .findFirst()
                .orElse(TaskPresetRegistry.all().get(0));
    }

    private void act(String action, String id, String payload) {
        rememberState();
        // Actions go to the server with an admin_ prefix, so delete_many is sent as
        // admin_delete_many; the state is saved first so a later screen restores this view.
        LootRunNetwork.taskAction("admin_" + action, id, payload);
    }

    private void rememberState() {
        // The live EditBox text is captured first, since searchText is only updated by the
        // responder and by rebuild.
        if (search != null) searchText = search.m_94155_();
        // The selected id is saved next to the index, so restoreState can find the same task if
        // the list order changes.
        rememberedState = new AdminUiState(tab, filter, showHidden, showBuiltins, selected,
                selectedTaskId(), scrollPx, detailScrollPx, searchText, dimensionFilter);
    }

    private void restoreState() {
        AdminUiState state = rememberedState;
        if (state == null) return;
        // Null enum or string values fall back to the defaults, and negative scroll values are
        // raised to 0.
        tab = state.tab() == null ? Tab.LIBRARY : state.tab();
        filter = state.filter() == null ? Filter.ALL : state.filter();
        showHidden = state.showHidden();
        showBuiltins = state.showBuiltins();
        scrollPx = Math.max(0, state.scrollPx());
        detailScrollPx = Math.max(0, state.detailScrollPx());
        searchText = state.searchText() == null ? "" : state.searchText();
        dimensionFilter = state.dimensionFilter() == null || state.dimensionFilter().isBlank()
                ? "any" : state.dimensionFilter();
        // The dimension filter is corrected before tasks() is called, so the index is restored
        // against the same filtered list that will be shown.
        ensureValidDimensionFilter();
        List<TaskConfig> tasks = tasks();
        // The saved index is the fallback; the id search below overrides it. Example: if the saved
        // task moved from index 5 to 3, the loop sets selected to 3.
        selected = Mth.m_14045_(state.selectedIndex(), 0, Math.max(0, tasks.size() - 1));
        if (state.selectedId() == null || state.selectedId().isBlank()) return;
        for (int i = 0; i < tasks.size(); i++) {
            if (state.selectedId().equals(tasks.get(i).id)) {
                selected = i;
                return;
            }
        }
    }

    private String selectedTaskId() {
        if (tab != Tab.LIBRARY) return "";
        List<TaskConfig> tasks = tasks();
        return tasks.isEmpty() ? "" : tasks.get(Mth.m_14045_(selected, 0, tasks.size() - 1)).id;
    }

    private Component source(TaskConfig task) {
        // Only BUILTIN and WORLD have their own labels; any other source string shows the config
        // label.
        return tr("task_admin.source." + switch (task.source) {
            case "BUILTIN" -> "builtin";
            case "WORLD" -> "world";
            default -> "config";
        });
    }

    private Component status(TaskConfig task) {
        return tr("task_admin.status." + (hidden(task) ? "hidden" : "enabled"));
    }

    private List<String> dimensionFilterOptions() {
        // A LinkedHashSet keeps the pool order and merges ids that differ only in case or outer
        // whitespace; if no pool has a usable id, the single option is any.
        java.util.Set<String> options = new java.util.LinkedHashSet<>();
        for (TaskTerminalViews.TaskPoolView pool : data.pools) {
            if (pool == null || pool.id() == null || pool.id().isBlank()) continue;
            options.add(pool.id().strip().toLowerCase(Locale.ROOT));
        }
        if (options.isEmpty()) options.add("any");
        return new ArrayList<>(options);
    }

    private String dimensionLabel(String dimension) {
        return ClientGameData.taskPoolName(dimension, "lootrun.task_terminal.dimension.any").getString();
    }

    private Component dimensionLabel(TaskConfig task) {
        // The allowed dimensions are joined into one comma-separated string, which
        // taskDimensionLabel splits again into labels.
        String label = taskDimensionLabel(TaskDimensionHelper.join(task == null ? null : task.allowed_dimensions));
        // When custom dimensions are switched off, a suffix is added to the label after a slash.
        if (task != null && task.customDimensionsRemoved) {
            label += " / " + tr("task_admin.custom_dimensions.off").getString();
        }
        return Component.m_237113_(label);
    }

    private String taskDimensionLabel(String encoded) {
        if (encoded == null || encoded.isBlank()) return dimensionLabel("any");
        List<String> labels = new ArrayList<>();
        for (String raw : encoded.split(",")) {
            String dimension = raw == null ? "" : raw.strip();
            // If any entry counts as any, the whole label becomes the any label and the other
            // entries are dropped.
            if (TaskDimensionHelper.isAny(dimension)) return dimensionLabel("any");
            labels.add(dimensionLabel(dimension));
        }
        return String.join(", ", labels);
    }

    private void ensureValidDimensionFilter() {
        List<String> options = dimensionFilterOptions();
        // Compared without case, so a stored value in different case is kept; otherwise the first
        // pool option replaces it.
        if (options.stream().noneMatch(option -> option.equalsIgnoreCase(dimensionFilter))) {
            dimensionFilter = options.isEmpty() ? "any" : options.get(0);
        }
    }

    private Component cardDimensionMeta(TaskConfig task) {
        Component dimensions = dimensionLabel(task);
        // Built-in tasks with custom dimensions removed use a separate card key, so the row shows
        // that state.
        if (task != null && task.isBuiltin() && task.customDimensionsRemoved) {
            return tr("task_admin.card_dimensions_custom_off", dimensions);
        }
        return tr("task_admin.card_dimensions", dimensions);
    }

    private boolean hidden(TaskConfig task) {
        // A task counts as hidden when flagged hidden or when disabled; this drives the list
        // split, the status line and the hide or unhide choice.
        return task != null && (task.hidden || !task.enabled);
    }

    private ItemStack icon(String id) {
        // Lookup order: the TradeConfig stack key first, then the item registry, then the block
        // registry; when all of them miss, the result is the empty stack.
        ItemStack stored = TradeConfig.stackFromKey(id);
        if (!stored.m_41619_()) return stored;
        ResourceLocation key = ResourceLocation.m_135820_(id == null ? "" : id);
        Item item = ForgeRegistries.ITEMS.getValue(key);
        if (item != null) return new ItemStack(item);
        Block block = ForgeRegistries.BLOCKS.getValue(key);
        return block == null ? ItemStack.f_41583_ : new ItemStack(block);
    }

    private String rewardItemName(TaskConfig.RewardItem item) {
        ItemStack stack = icon(item.item);
        // The count shown is at least 1, and when no stack resolves the raw item id is shown
        // instead of a display name, e.g. count 0 with an unknown id x shows 1x x.
        return Math.max(1, item.count) + "x " + (stack.m_41619_() ? item.item : stack.m_41786_().getString());
    }

    private String trim(String value, int pixels) {
        if (value == null) return "";
        // Text that fits is returned unchanged; otherwise it is cut to pixels - 8 (at least 1) and
        // three dots are appended.
        return f_96547_.m_92895_(value) <= pixels ? value : f_96547_.m_92834_(value, Math.max(1, pixels - 8)) + "...";
    }

    private void drawScrollingText(GuiGraphics g, String value, int left, int top, int width, int color, boolean active) {
        String text = value == null ? "" : value;
        if (!active || f_96547_.m_92895_(text) <= width) {
            g.m_280056_(f_96547_, trim(text, width), left, top, color, false);
            return;
        }
        // Marquee cycle: it holds at offset 0 for 28 steps, slides 1 px per step across the
        // overflow, then holds at the end for 28 steps. Example: overflow 40 gives travel 96;
        // phase 10 shows offset 0, phase 50 shows 22 and phase 80 shows 40.
        int overflow = Math.max(1, f_96547_.m_92895_(text) - width);
        int pause = 28;
        int travel = overflow + pause * 2;
        // The clock value from Util.m_137550_ is divided by 45 to set the step rate, then wrapped
        // by travel.
        int phase = (int) ((Util.m_137550_() / 45L) % travel);
        int offset = phase < pause ? 0 : phase < pause + overflow ? phase - pause : overflow;
        // Clipped to the 10 px text band so the shifted string does not draw outside the card.
        g.m_280588_(left, top, left + width, top + 10);
        g.m_280056_(f_96547_, text, left - offset, top, color, false);
        g.m_280618_();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private static Component tr(String key, Object... args) {
        // Every translation key is prefixed with lootrun., so tr("task_admin.id") looks up
        // lootrun.task_admin.id.
        return Component.m_237110_("lootrun." + key, args);
    }

    private static Component taskText(String value, Object... args) {
        return Text.taskText(value, args);
    }

    private String taskName(TaskConfig task) {
        return taskText(task.name).getString();
    }

    private enum Tab {
        LIBRARY,
        NEW
    }

    private enum Confirm {
        NONE,
        ACTION
    }

    private enum ScrollDrag {
        NONE,
        LIST,
        DETAIL
    }

    /**
     * The constant order is the filter menu order, and the click handler picks by ordinal; key is
     * the suffix of the task_admin.filter translation key.
     */
    private enum Filter {
        ALL("all"),
        CLEAR("clear"),
        WEAPON("weapon"),
        SQUAD("squad"),
        HUNT("hunt"),
        COLLECT("collect"),
        EXTRACT("extract"),
        DEFEND("defend"),
        INTERACT("interact"),
        EXPLORE("explore"),
        LOOT("loot");

        final String key;

        Filter(String key) {
            this.key = key;
        }
    }

    private record Card(String name, String meta, int color, String icon) {
    }

    private record Action(String key, Runnable run) {
    }

    /**
     * Saved across screen instances by rememberState; it holds both the index and the id of the
     * selected task, so the selection can be found again by id.
     */
    private record AdminUiState(Tab tab, Filter filter, boolean showHidden, boolean showBuiltins,
                                int selectedIndex, String selectedId, int scrollPx, int detailScrollPx,
                                String searchText, String dimensionFilter) {
    }
}

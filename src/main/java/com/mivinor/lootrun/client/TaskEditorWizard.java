/*
 * Lets an admin edit one task draft on a two-column screen: the left column shows a scrollable
 * preview of the task, and the right column holds a scrollable form. The form's widgets are
 * created from `draft.task` each time `rebuild` runs. Typing into a box calls `capture()`, which
 * copies every live widget's text into the draft, regenerates the description when needed and
 * re-runs validation. Structural changes (new type, new placement, a toggle, a picker result,
 * scrolling) capture first and then rebuild the whole form, so the draft is always the source of
 * truth. Scroll offsets and the dimension list's open state are kept in a static `EditorUiMemory`
 * keyed by new/edit plus task id. Saving captures, uniquifies new names and ids, validates and,
 * only when there are no ERROR issues, sends the task as JSON over `LootRunNetwork`.
 */
package com.mivinor.lootrun.client;

import com.mivinor.lootrun.LootRunNetwork;
import com.mivinor.lootrun.TaskConfig;
import com.mivinor.lootrun.TaskDescriptionGenerator;
import com.mivinor.lootrun.TaskDimensionHelper;
import com.mivinor.lootrun.TaskObjectiveText;
import com.mivinor.lootrun.TaskPreset;
import com.mivinor.lootrun.TaskPresetRegistry;
import com.mivinor.lootrun.TaskRegistry;
import com.mivinor.lootrun.TaskTerminalViews;
import com.mivinor.lootrun.TaskValidator;
import com.mivinor.lootrun.Text;
import com.mivinor.lootrun.TradeConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The screen edits `draft.task` in place, so every button and picker callback writes straight into
 * the same draft object that `save()` later serialises.
 */
public final class TaskEditorWizard extends Screen {
    /**
     * Upper bounds only: `rebuild` shrinks the panel to fit smaller screens, but never below 300
     * by 180.
     */
    private static final int PANEL_W = 388;
    private static final int PANEL_H = 212;
    /**
     * The order of this array is the order the type button cycles through in `next()`; a type not
     * listed here jumps back to `kill_count` on the next click.
     */
    private static final String[] TYPES = {
        "kill_count", "weapon_kill", "squad_kill", "hunt", "collect", "extract_item",
        "defend", "interact", "explore", "loot_container"
    };
    /**
     * Static, so it outlives a single screen instance; a new wizard restores from it only when its
     * key matches the draft being opened.
     */
    private static EditorUiMemory rememberedUi;

    private final Screen parent;
    private final TaskEditorDraft draft;
    /**
     * Holds only boxes made by `field()`. `renderFormLabels` walks this list to draw a label above
     * each box; the description box is not in it and is labelled separately.
     */
    private final List<EditBox> fields = new ArrayList<>();
    /**
     * Widgets added during `buildForm`, recorded by `rebuild`. Rendering uses this set to decide
     * which widgets get the edit-column scissor.
     */
    private final Set<AbstractWidget> formWidgets = new HashSet<>();
    private int left;
    private int top;
    private int panelW;
    private int panelH;
    private int previewX;
    private int editX;
    private int bodyY;
    private int bodyBottom;
    private int columnW;
    /**
     * Pixel offset of the form. Widgets are positioned with it already subtracted, so changing it
     * requires a rebuild.
     */
    private int formScroll;
    /**
     * Bottom of the form content as if unscrolled (`formScroll` is added back), so `maxFormScroll`
     * does not depend on the current scroll.
     */
    private int formContentBottom;
    private int previewScroll;
    /**
     * Set during each preview render, so the preview's maximum scroll reflects the layout of the
     * last frame drawn; before the first render it is 0 and the preview cannot scroll.
     */
    private int previewContentBottom;
    /**
     * True while the description is still machine-generated. Typing into the description box
     * clears it, which stops later edits from overwriting the author's text.
     */
    private boolean autoDescription;
    private boolean dimensionsOpen;
    /**
     * The last text produced by the generator; `isAutoDescription` compares the current
     * description against it to tell an untouched description from an edited one.
     */
    private String lastGeneratedDescription;
    /**
     * Result of the most recent `TaskValidator.validate` call; the header counts and `save()` both
     * read it.
     */
    private List<TaskValidator.Issue> liveIssues = new ArrayList<>();

    private EditBox name;
    private EditBox target;
    private EditBox secondaryTarget;
    private EditBox count;
    private EditBox coins;
    private EditBox reputation;
    private EditBox durationSeconds;
    private EditBox allowedDimensions;
    private EditBox requiredMods;
    private EditBox leaderEntity;
    private EditBox leaderCount;
    private EditBox leaderRewardPercent;
    private EditBox beaconHealth;
    private EditBox radius;
    private EditBox lootTable;
    private EditBox customName;
    private EditBox healthMultiplier;
    private EditBox damageMultiplier;
    private EditBox spawnMin;
    private EditBox spawnMax;
    private EditBox pointId;
    private EditBox requiredHeldItem;
    private MultiLineTextBox description;

    /**
     * Prepares the draft before any widget exists; the layout itself is created later by the
     * overridden hook below.
     */
    public TaskEditorWizard(Screen parent, TaskEditorDraft draft) {
        super(Component.m_237115_("lootrun.task_editor.title"));
        this.parent = parent;
        this.draft = draft;
        // Must run before `isAutoDescription` on the next line, because that check compares the
        // draft's description against this value.
        this.lastGeneratedDescription = generatedDescription();
        this.autoDescription = isAutoDescription(draft.task.description);
        // A blank description, a `lootrun.task.generated.` key or an unchanged generated text is
        // replaced by the freshly generated text, so the preview and the box start in sync.
        if (autoDescription) draft.task.description = lastGeneratedDescription;
        EditorUiMemory memory = rememberedUi;
        // Restores scroll and the dimension-list state only for the same task in the same mode;
        // opening a different task starts at the top. Negative stored offsets are floored at 0
        // here, and `rebuild` clamps the form offset from above.
        if (memory != null && memory.key().equals(editorMemoryKey(draft))) {
            formScroll = Math.max(0, memory.formScroll());
            previewScroll = Math.max(0, memory.previewScroll());
            dimensionsOpen = memory.dimensionsOpen();
        }
    }

    /**
     * Builds the layout straight from the draft without reading the widgets first, since on this
     * path the current widget references cannot be relied on to hold newer data than the draft.
     */
    @Override
    protected void m_7856_() {
        rebuild(false);
    }

    /**
     * Recreates every widget from the draft. Pass `capture` true when the widgets may still hold
     * edits that must be copied into the draft before they are thrown away; callers that have
     * already captured pass false.
     */
    private void rebuild(boolean capture) {
        if (capture) capture();
        m_169413_();
        fields.clear();
        formWidgets.clear();
        // Every field reference is nulled before the form is rebuilt. Only the boxes the current
        // type needs are recreated, and `capture()` skips null ones, so a box left over from a
        // previous type cannot write stale text into the draft.
        requiredMods = null; allowedDimensions = null; durationSeconds = null; reputation = null;
        coins = null; count = null; secondaryTarget = null; target = null; name = null;
        leaderRewardPercent = null; leaderCount = null; leaderEntity = null; requiredHeldItem = null;
        pointId = null; spawnMax = null; spawnMin = null; damageMultiplier = null; healthMultiplier = null;
        customName = null; lootTable = null; radius = null; beaconHealth = null; description = null;
        // Example: with f_96543_ at 350 the width is min(388, max(300, 342)) = 342. The panel
        // width never drops below 300 even if that overflows the screen.
        panelW = Math.min(PANEL_W, Math.max(300, f_96543_ - 8));
        panelH = Math.min(PANEL_H, Math.max(180, f_96544_ - 8));
        // Centres the panel; the body area starts 40 px below the panel top and ends 32 px above
        // its bottom, leaving room for the header and the footer buttons.
        left = (f_96543_ - panelW) / 2;
        top = (f_96544_ - panelH) / 2;
        bodyY = top + 40;
        bodyBottom = top + panelH - 32;

        int gap = 10;
        // The two columns split the panel minus a 14 px margin on each side and a 10 px gap. With
        // panelW 388 each column is (388 - 28 - 10) / 2 = 175 px.
        columnW = (panelW - 28 - gap) / 2;
        previewX = left + 10;
        editX = previewX + columnW + gap;

        // Children added from this index on belong to the form. The Save and Cancel buttons are
        // added after the collection loop, so they are never clipped or treated as form widgets.
        int staticWidgetStart = m_6702_().size();
        // Rows start 26 px below the body top to clear the column title, and are shifted up by the
        // current scroll.
        buildForm(editX + 12, bodyY + 26 - formScroll, columnW - 24);
        // The clamp has to follow `buildForm`, because `maxFormScroll` depends on the
        // `formContentBottom` that `buildForm` just set.
        formScroll = Mth.m_14045_(formScroll, 0, maxFormScroll());
        clipFormWidgets(staticWidgetStart);

        // Anything added by `buildForm` (boxes, picker buttons, toggle buttons, dimension rows,
        // the description box) is marked as a form widget for clipped rendering.
        for (int i = staticWidgetStart; i < m_6702_().size(); i++) {
            if (m_6702_().get(i) instanceof AbstractWidget widget) formWidgets.add(widget);
        }

        int footerY = top + panelH - 24;
        int footerGap = 8;
        // Because panelW is at least 300, the inner expression is at least (300 - 36) / 2 = 132,
        // so each footer button always comes out 86 px wide.
        int footerW = Math.max(66, Math.min(86, (panelW - 28 - footerGap) / 2));
        // Right-aligns both buttons: the Cancel button ends 10 px from the panel's right edge,
        // with an 8 px gap before the Save button.
        int footerX = left + panelW - 10 - footerW * 2 - footerGap;
        m_142416_(Button.m_253074_(tr("task_editor.save"), button -> save())
            .m_252987_(footerX, footerY, footerW, 18).m_253136_());
        m_142416_(Button.m_253074_(tr("task_editor.cancel"), button -> m_7379_())
            .m_252987_(footerX + footerW + footerGap, footerY, footerW, 18).m_253136_());
        // Validation and UI memory are refreshed after every rebuild, so the header status and a
        // reopened wizard reflect the layout just built.
        refreshValidation();
        rememberUiState();
    }

    /**
     * Lays the form out in 32 px rows (`rowY`) and returns nothing; its side effects are the added
     * widgets, the field references and `formContentBottom`. Two half-width widgets share a row by
     * advancing `row` only on the second one.
     */
    private void buildForm(int x, int y, int w) {
        int row = 0;
        name = field(x, rowY(y, row++), w, draft.task.name, "task_editor.label.name", 120);
        // Captures first so text typed for the old type is kept. It then moves to the next type,
        // fills that type's defaults and forces a new description. The rebuild skips a second
        // capture because the new type's boxes differ.
        m_142416_(Button.m_253074_(typeLabel(draft.task.type), button -> {
            capture();
            draft.task.type = next(draft.task.type, TYPES);
            ensureDefaultsForType();
            maybeRegenerateDescription(true);
            rebuild(false);
        }).m_252987_(x, rowY(y, row++), w, 20).m_253136_());

        int half = (w - 6) / 2;
        // Any category other than `main` shows as side, so one click turns side or an unknown
        // value into main, and main back into side. The two `can_be_*` flags are always set to
        // opposite values.
        m_142416_(Button.m_253074_(tr("task.category." + normalizedCategory()), button -> {
            draft.task.category = "main".equals(normalizedCategory()) ? "side" : "main";
            draft.task.can_be_main = "main".equals(draft.task.category);
            draft.task.can_be_side = !"main".equals(draft.task.category);
            rebuild(true);
        }).m_252987_(x, rowY(y, row), half, 20).m_253136_());
        // Remembers scroll before the picker takes over the screen. The picker's callback sets the
        // icon and rebuilds with capture, so edits still in boxes survive the round trip.
        m_142416_(Button.m_253074_(tr("task_editor.select_icon"), button -> {
            rememberUiState();
            f_96541_.m_91152_(new ItemStackPickerScreen(this, value -> {
                draft.task.ui.icon_item = value;
                rebuild(true);
            }));
        }).m_252987_(x + half + 6, rowY(y, row++), half, 20).m_253136_());

        // Returns the row after the dimension button, plus the option rows and Done button when
        // the list is open.
        row = dimensionSelector(x, y, w, row);
        // An empty mod list shows as an empty box; `capture` splits the text back with no `any`
        // default, so a blank box means no required mods.
        requiredMods = field(x, rowY(y, row++), w, joinList(draft.task.required_mods, ""), "task_editor.label.required_mods", 160);

        // `sectionGap` inserts one empty row between sections.
        row = sectionGap(row, 8);
        row = objectiveFields(x, y, w, row);

        // Only defend, interact, explore and loot_container offer a placement mode.
        if (positionedType()) {
            row = sectionGap(row, 8);
            m_142416_(Button.m_253074_(tr("task_editor.placement." + placementMode()), button -> {
                // Switching to fixed with no point id seeds it from the task id, or from the type
                // while the id is blank, so a fixed placement never starts without a point.
                draft.task.placement.mode = "fixed".equals(placementMode()) ? "random_ground" : "fixed";
                if ("fixed".equals(draft.task.placement.mode) && draft.task.placement.point_id.isBlank()) {
                    draft.task.placement.point_id = draft.task.id.isBlank() ? draft.task.type : draft.task.id;
                }
                rebuild(true);
            }).m_252987_(x, rowY(y, row++), w, 20).m_253136_());
            // The point-id box exists only in fixed mode; in random_ground mode `pointId` stays
            // null and `capture` leaves `placement.point_id` untouched.
            if ("fixed".equals(placementMode())) pointId = field(x, rowY(y, row++), w, draft.task.placement.point_id, "task_editor.label.point_id", 96);
        }

        row = sectionGap(row, 8);
        coins = numberField(x, rowY(y, row++), half, draft.task.reward.currency_flat, "task_editor.label.coins");
        // Uses `row - 1` because the coins line has already advanced `row`, which puts reputation
        // beside coins on the same row.
        reputation = numberField(x + half + 6, rowY(y, row - 1), half, draft.task.reward.reputation, "task_editor.label.reputation");
        // A null item list counts as 0 items in the button label.
        int itemCount = draft.task.reward.items == null ? 0 : draft.task.reward.items.size();
        m_142416_(Button.m_253074_(tr("task_editor.manage_reward_items", itemCount), button -> {
            capture();
            rememberUiState();
            // Captures before leaving so typed values are kept. Any change made on the item screen
            // turns off `automatic_reward` through the callback.
            f_96541_.m_91152_(new TaskRewardItemsScreen(this, draft.task.reward.items, () -> draft.task.automatic_reward = false));
        }).m_252987_(x, rowY(y, row++), w, 20).m_253136_());

        row = sectionGap(row, 8);
        // 86 px tall. Its change callback writes the text straight into the draft and clears
        // `autoDescription`, so later target or type changes stop overwriting the author's text
        // unless forced.
        description = new MultiLineTextBox(x, rowY(y, row), w, 86, draft.task.description, value -> {
            draft.task.description = value;
            autoDescription = false;
        });
        m_142416_(description);
        // Reserves four rows (128 px) for the 86 px description box.
        row += 4;
        // Adds the scroll back so the stored bottom is scroll-independent. Example: with the box
        // row at y 400 while scrolled by 120, the stored bottom is 520.
        formContentBottom = rowY(y, row) + formScroll;
    }

    /**
     * Adds the boxes for the current objective type and returns the next free row. Boxes a type
     * does not use stay null from `rebuild`, so `capture` never writes their fields, and an
     * unknown type gets no objective boxes at all.
     */
    private int objectiveFields(int x, int y, int w, int row) {
        int half = (w - 6) / 2;
        switch (draft.task.type) {
            case "kill_count" -> {
                // `targetId()` and `setPrimaryTarget` both resolve kill_count to `target_entity`,
                // so the box reads and writes the same field.
                target = registryField(x, rowY(y, row++), w, targetId(), "task_editor.label.target", true);
                count = numberField(x, rowY(y, row++), w, draft.task.objective.target_count, "task_editor.label.count");
            }
            case "weapon_kill" -> {
                target = registryField(x, rowY(y, row++), w, targetId(), "task_editor.label.target", true);
                count = numberField(x, rowY(y, row++), w, draft.task.objective.target_count, "task_editor.label.count");
                // The weapon is picked as an item stack key rather than a plain registry id, hence
                // the wider 320-character box.
                requiredHeldItem = stackKeyField(x, rowY(y, row++), w, draft.task.objective.required_held_item, "task_editor.label.required_weapon");
            }
            case "squad_kill" -> {
                target = registryField(x, rowY(y, row++), w, targetId(), "task_editor.label.squad_member", true);
                count = numberField(x, rowY(y, row++), w, draft.task.objective.target_count, "task_editor.label.squad_members");
                leaderEntity = registryField(x, rowY(y, row++), w, draft.task.objective.leader_entity, "task_editor.label.squad_leader", true);
                // Leader count and leader reward percent share a row; `capture` later clamps the
                // percent to 0..100.
                leaderCount = numberField(x, rowY(y, row), half, draft.task.objective.leader_count, "task_editor.label.leader_count");
                leaderRewardPercent = numberField(x + half + 6, rowY(y, row++), half, draft.task.objective.leader_reward_percent, "task_editor.label.leader_reward_percent");
                spawnMin = numberField(x, rowY(y, row), half, draft.task.objective.spawn_distance_min, "task_editor.label.spawn_min");
                spawnMax = numberField(x + half + 6, rowY(y, row++), half, draft.task.objective.spawn_distance_max, "task_editor.label.spawn_max");
            }
            case "hunt" -> {
                // Hunt reads `target_entity` directly; `capture` routes the text back to the same
                // field through the `default` branch of `setPrimaryTarget`.
                target = registryField(x, rowY(y, row++), w, draft.task.objective.target_entity, "task_editor.label.target", true);
                customName = field(x, rowY(y, row++), w, draft.task.objective.custom_name, "task_editor.label.custom_name", 80);
                // `doubleText` shows whole multipliers without a trailing `.0`. Typed values go
                // through `positiveDouble`, which floors them at 0.01.
                healthMultiplier = field(x, rowY(y, row), half, doubleText(draft.task.objective.health_multiplier), "task_editor.label.health_multiplier", 12);
                damageMultiplier = field(x + half + 6, rowY(y, row++), half, doubleText(draft.task.objective.damage_multiplier), "task_editor.label.damage_multiplier", 12);
                spawnMin = numberField(x, rowY(y, row), half, draft.task.objective.spawn_distance_min, "task_editor.label.spawn_min");
                spawnMax = numberField(x + half + 6, rowY(y, row++), half, draft.task.objective.spawn_distance_max, "task_editor.label.spawn_max");
            }
            case "collect", "extract_item" -> {
                // Both `entity` and `block` are false here, which gives the item picker.
                target = registryField(x, rowY(y, row++), w, draft.task.objective.target_item, "task_editor.label.target", false);
                count = numberField(x, rowY(y, row++), w, draft.task.objective.target_count, "task_editor.label.count");
                m_142416_(Button.m_253074_(tr("task_editor.label.team_inventory", booleanText(draft.task.objective.count_team_inventory)), button -> {
                    draft.task.objective.count_team_inventory = !draft.task.objective.count_team_inventory;
                    rebuild(true);
                }).m_252987_(x, rowY(y, row++), w, 20).m_253136_());
            }
            case "defend" -> {
                target = registryField(x, rowY(y, row++), w, draft.task.objective.target_entity, "task_editor.label.defend_entity", true);
                // Uses the block picker. In defend, `setSecondaryTarget` sends this box to
                // `point_block`.
                secondaryTarget = registryField(x, rowY(y, row++), w, draft.task.objective.point_block, "task_editor.label.beacon_block", false, true);
                count = numberField(x, rowY(y, row), half, draft.task.objective.target_count, "task_editor.label.enemy_count");
                // Shown in seconds as ticks / 20, at least 1 for defend. Example: 30 ticks shows
                // as 1 second, and `capture` writes it back as 20 ticks.
                durationSeconds = numberField(x + half + 6, rowY(y, row++), half, Math.max(1, draft.task.objective.activation_time_ticks / 20), "task_editor.label.duration_seconds");
                beaconHealth = numberField(x, rowY(y, row), half, draft.task.objective.point_health, "task_editor.label.beacon_health");
                radius = numberField(x + half + 6, rowY(y, row++), half, draft.task.objective.radius, "task_editor.label.spawn_radius");
            }
            case "interact" -> {
                // Interact targets a block, so the box reads `target_block` and uses the block
                // picker.
                target = registryField(x, rowY(y, row++), w, draft.task.objective.target_block, "task_editor.label.target", false, true);
                durationSeconds = numberField(x, rowY(y, row++), w, Math.max(0, draft.task.objective.activation_time_ticks / 20), "task_editor.label.duration_seconds");
                m_142416_(Button.m_253074_(tr("task_editor.label.protect_block", booleanText(draft.task.objective.protect_block)), button -> {
                    draft.task.objective.protect_block = !draft.task.objective.protect_block;
                    rebuild(true);
                }).m_252987_(x, rowY(y, row++), w, 20).m_253136_());
            }
            case "explore" -> {
                count = numberField(x, rowY(y, row), half, draft.task.objective.target_count, "task_editor.label.area_count");
                radius = numberField(x + half + 6, rowY(y, row++), half, draft.task.objective.radius, "task_editor.label.radius");
                // Explore reuses `durationSeconds` for stay time, and `capture` picks
                // `require_stay_ticks` over `activation_time_ticks` by type. The shown value may
                // be 0, unlike defend.
                durationSeconds = numberField(x, rowY(y, row++), w, Math.max(0, draft.task.objective.require_stay_ticks / 20), "task_editor.label.stay_seconds");
            }
            case "loot_container" -> {
                target = registryField(x, rowY(y, row++), w, draft.task.objective.target_block, "task_editor.label.container_block", false, true);
                lootTable = field(x, rowY(y, row++), w, draft.task.objective.loot_table, "task_editor.label.loot_table", 200);
                // In loot_container the secondary box is the guard entity and maps to
                // `target_entity`.
                secondaryTarget = registryField(x, rowY(y, row++), w, draft.task.objective.target_entity, "task_editor.label.guard_entity", true);
                count = numberField(x, rowY(y, row), half, draft.task.objective.target_count, "task_editor.label.guard_count");
                radius = numberField(x + half + 6, rowY(y, row++), half, draft.task.objective.radius, "task_editor.label.guard_radius");
            }
            default -> {
            }
        }
        return row;
    }

    /**
     * The box is 86 px narrower than the row, leaving 6 px and an 80 px Select button. On a pick,
     * the box text is set before `capture` so the selection reaches the draft, then the
     * description is forced and the form rebuilt.
     */
    private EditBox stackKeyField(int x, int y, int w, String value, String label) {
        EditBox box = field(x, y, w - 86, value, label, 320);
        m_142416_(Button.m_253074_(tr("task_editor.select"), button -> {
            capture();
            rememberUiState();
            f_96541_.m_91152_(new ItemStackPickerScreen(this, selected -> {
                box.m_94144_(selected);
                capture();
                maybeRegenerateDescription(true);
                rebuild(false);
            }));
        }).m_252987_(x + w - 80, y, 80, 20).m_253136_());
        return box;
    }

    /**
     * The toggle captures and rebuilds to show or hide the list. While the list is open, each
     * option takes a 20 px widget at `row + index`, followed by a Done button, and the returned
     * row counts all of them.
     */
    private int dimensionSelector(int x, int y, int w, int row) {
        m_142416_(Button.m_253074_(tr("task_editor.dimensions_button", dimensionSummary()), button -> {
            capture();
            dimensionsOpen = !dimensionsOpen;
            rebuild(false);
        }).m_252987_(x, rowY(y, row++), w, 20).m_253136_());
        if (!dimensionsOpen) return row;
        List<String> dimensions = dimensionOptions();
        int index = 0;
        for (String dimension : dimensions) {
            boolean selected = dimensionSelected(dimension);
            // selected is fixed at construction, which is why every toggle needs a rebuild.
            m_142416_(new DimensionOptionWidget(x, rowY(y, row + index), w, 20, dimensionDisplayName(dimension), selected, () -> {
                toggleDimension(dimension);
                rebuild(true);
            }));
            index++;
        }
        // Advances past the option rows in one step, because the loop used `row + index` without
        // moving `row`.
        row += dimensions.size();
        // Closes the list with capture, so text typed while it was open is kept.
        m_142416_(Button.m_253074_(tr("task_editor.dimension_done"), button -> {
            dimensionsOpen = false;
            rebuild(true);
        }).m_252987_(x, rowY(y, row++), w, 20).m_253136_());
        return row;
    }

    /**
     * Options are the distinct task-pool ids (compared case-insensitively), or just `any` when no
     * pool is known. Concrete ids already chosen but missing from the pools are appended, so they
     * stay visible and can still be deselected.
     */
    private List<String> dimensionOptions() {
        List<String> result = new ArrayList<>();
        for (TaskTerminalViews.TaskPoolView pool : ClientGameData.taskPools()) {
            if (pool != null && pool.id() != null && !pool.id().isBlank() && !containsIgnoreCase(result, pool.id())) {
                result.add(pool.id());
            }
        }
        if (result.isEmpty()) result.add("any");
        for (String dimension : draft.task.allowed_dimensions == null ? List.<String>of() : draft.task.allowed_dimensions) {
            if (shouldKeepSelectedDimension(dimension) && !containsIgnoreCase(result, dimension)) result.add(dimension);
        }
        return result;
    }

    /**
     * Wildcard-like entries (any, compat or custom buckets, `namespace:*`), blank values and
     * values for which the ResourceLocation parser returns null are not shown as separate rows.
     */
    private boolean shouldKeepSelectedDimension(String dimension) {
        if (dimension == null || dimension.isBlank()) return false;
        if (TaskDimensionHelper.isAny(dimension) || TaskDimensionHelper.isCompatBucket(dimension) || TaskDimensionHelper.isCustomBucket(dimension)) return false;
        if (dimension.strip().endsWith(":*")) return false;
        return ResourceLocation.m_135820_(dimension.strip()) != null;
    }

    private boolean containsIgnoreCase(List<String> values, String value) {
        return values.stream().anyMatch(existing -> existing.equalsIgnoreCase(value));
    }

    private boolean dimensionSelected(String dimension) {
        // A null list is treated as `any`; an empty list marks only the `any` row as selected.
        List<String> selected = draft.task.allowed_dimensions == null ? List.of("any") : draft.task.allowed_dimensions;
        if (selected.isEmpty()) return "any".equals(dimension);
        return selected.stream().anyMatch(value -> value.equalsIgnoreCase(dimension));
    }

    /**
     * Picking `any` replaces the whole selection. Otherwise `any` is dropped and the chosen id is
     * toggled case-insensitively. Example: ["any"] plus overworld gives [overworld], and a second
     * click gives [] and then ["any"], so the list is never left empty.
     */
    private void toggleDimension(String dimension) {
        if (TaskDimensionHelper.isAny(dimension)) {
            draft.task.allowed_dimensions = new ArrayList<>(List.of("any"));
            return;
        }
        List<String> selected = new ArrayList<>(draft.task.allowed_dimensions == null ? List.of() : draft.task.allowed_dimensions);
        selected.removeIf(TaskDimensionHelper::isAny);
        boolean existed = selected.removeIf(value -> value.equalsIgnoreCase(dimension));
        if (!existed) selected.add(dimension);
        if (selected.isEmpty()) selected.add("any");
        draft.task.allowed_dimensions = selected;
    }

    /**
     * `any` anywhere in the list wins. One or two entries are named and joined by commas; three or
     * more become a count, for example "3 " followed by the translated suffix.
     */
    private String dimensionSummary() {
        List<String> selected = draft.task.allowed_dimensions == null || draft.task.allowed_dimensions.isEmpty()
            ? List.of("any") : draft.task.allowed_dimensions;
        if (selected.stream().anyMatch(TaskDimensionHelper::isAny)) return dimensionDisplayName("any").getString();
        if (selected.size() <= 2) {
            return selected.stream().map(value -> dimensionDisplayName(value).getString()).reduce((a, b) -> a + ", " + b).orElse("");
        }
        return selected.size() + " " + tr("task_editor.dimensions_count").getString();
    }

    private Component dimensionDisplayName(String dimension) {
        return ClientGameData.taskPoolName(dimension, "lootrun.task_editor.dimension.any");
    }

    /**
     * Only the sign of `extra` matters: any positive value adds exactly one row, regardless of its
     * size.
     */
    private int sectionGap(int row, int extra) {
        return row + (extra > 0 ? 1 : 0);
    }

    private EditBox registryField(int x, int y, int w, String value, String label, boolean entity) {
        return registryField(x, y, w, value, label, entity, false);
    }

    /**
     * `entity` takes priority over `block`; when both are false the item picker opens. Each picker
     * callback fills the box, captures, forces a new description and rebuilds without a second
     * capture.
     */
    private EditBox registryField(int x, int y, int w, String value, String label, boolean entity, boolean block) {
        EditBox box = field(x, y, w - 86, value, label, 180);
        m_142416_(Button.m_253074_(tr("task_editor.select"), button -> {
            capture();
            rememberUiState();
            if (entity) {
                f_96541_.m_91152_(RegistryPickerScreen.entity(this, selected -> {
                    box.m_94144_(selected);
                    capture();
                    maybeRegenerateDescription(true);
                    rebuild(false);
                }));
            } else if (block) {
                f_96541_.m_91152_(RegistryPickerScreen.block(this, selected -> {
                    box.m_94144_(selected);
                    capture();
                    maybeRegenerateDescription(true);
                    rebuild(false);
                }));
            } else {
                f_96541_.m_91152_(RegistryPickerScreen.item(this, selected -> {
                    box.m_94144_(selected);
                    capture();
                    maybeRegenerateDescription(true);
                    rebuild(false);
                }));
            }
        }).m_252987_(x + w - 80, y, 80, 20).m_253136_());
        return box;
    }

    /**
     * The filter accepts blank text or an optional minus sign with up to seven digits, and the
     * 8-character limit fits "-1234567". Blank or lone "-" input parses to the fallback in
     * `capture`.
     */
    private EditBox numberField(int x, int y, int w, int value, String label) {
        EditBox box = field(x, y, w, Integer.toString(value), label, 8);
        box.m_94153_(text -> text.isBlank() || text.matches("-?\\d{0,7}"));
        return box;
    }

    /**
     * Every keystroke captures, refreshes a non-forced description and re-validates, but does not
     * rebuild, so the box being typed into is not replaced.
     */
    private EditBox field(int x, int y, int w, String value, String label, int maxLength) {
        EditBox box = new EditBox(f_96547_, x, y, w, 20, tr(label));
        box.m_94199_(maxLength);
        // Null values show as an empty box.
        box.m_94144_(value == null ? "" : value);
        box.m_94151_(ignored -> {
            capture();
            maybeRegenerateDescription(false);
            refreshValidation();
        });
        fields.add(box);
        m_142416_(box);
        return box;
    }

    /**
     * Copies every live box into the draft. Unparsable numbers keep the draft's current value, and
     * each number is clamped to its range, so the draft never holds out-of-range numbers even
     * while the boxes show them.
     */
    private void capture() {
        if (name != null) draft.task.name = name.m_94155_().strip();
        if (target != null) setPrimaryTarget(target.m_94155_().strip());
        if (secondaryTarget != null) setSecondaryTarget(secondaryTarget.m_94155_().strip());
        // Count never goes below 1; blank or invalid text keeps the previous count.
        if (count != null) draft.task.objective.target_count = Math.max(1, integer(count.m_94155_(), draft.task.objective.target_count));
        if (coins != null) {
            int coinsValue = Math.max(0, integer(coins.m_94155_(), draft.task.reward.currency_flat));
            // Only an actual change to coins or reputation turns off `automatic_reward`;
            // re-capturing an unchanged value leaves it on.
            if (coinsValue != draft.task.reward.currency_flat) draft.task.automatic_reward = false;
            draft.task.reward.currency_flat = coinsValue;
        }
        if (reputation != null) {
            int reputationValue = Math.max(0, integer(reputation.m_94155_(), draft.task.reward.reputation));
            if (reputationValue != draft.task.reward.reputation) draft.task.automatic_reward = false;
            draft.task.reward.reputation = reputationValue;
        }
        if (durationSeconds != null) {
            // Unlike other numbers, blank or invalid text falls back to 0 seconds. Seconds times
            // 20 cannot overflow: 9,999,999 × 20 = 199,999,980 fits an int.
            int ticks = Math.max(0, integer(durationSeconds.m_94155_(), 0)) * 20;
            if ("explore".equals(draft.task.type)) draft.task.objective.require_stay_ticks = ticks;
            else draft.task.objective.activation_time_ticks = ticks;
        }
        if (beaconHealth != null) draft.task.objective.point_health = Math.max(1, integer(beaconHealth.m_94155_(), draft.task.objective.point_health));
        if (radius != null) draft.task.objective.radius = Math.max(1, integer(radius.m_94155_(), draft.task.objective.radius));
        if (lootTable != null) draft.task.objective.loot_table = lootTable.m_94155_().strip();
        if (customName != null) draft.task.objective.custom_name = customName.m_94155_().strip();
        if (healthMultiplier != null) draft.task.objective.health_multiplier = positiveDouble(healthMultiplier.m_94155_(), draft.task.objective.health_multiplier);
        if (damageMultiplier != null) draft.task.objective.damage_multiplier = positiveDouble(damageMultiplier.m_94155_(), draft.task.objective.damage_multiplier);
        if (spawnMin != null) draft.task.objective.spawn_distance_min = Math.max(0, integer(spawnMin.m_94155_(), draft.task.objective.spawn_distance_min));
        // Must follow `spawnMin`, because the max is clamped against the min just captured.
        // Example: min 40 and max 30 store max 40.
        if (spawnMax != null) draft.task.objective.spawn_distance_max = Math.max(draft.task.objective.spawn_distance_min, integer(spawnMax.m_94155_(), draft.task.objective.spawn_distance_max));
        if (leaderEntity != null) draft.task.objective.leader_entity = leaderEntity.m_94155_().strip();
        if (leaderCount != null) draft.task.objective.leader_count = Math.max(0, integer(leaderCount.m_94155_(), draft.task.objective.leader_count));
        // Percent is clamped to 0..100.
        if (leaderRewardPercent != null) draft.task.objective.leader_reward_percent = Math.max(0, Math.min(100, integer(leaderRewardPercent.m_94155_(), draft.task.objective.leader_reward_percent)));
        // The point id is normalised with `safeId`, so the stored value may differ from what was
        // typed.
        if (pointId != null) draft.task.placement.point_id = safeId(pointId.m_94155_());
        if (requiredHeldItem != null) draft.task.objective.required_held_item = requiredHeldItem.m_94155_().strip();
        if (allowedDimensions != null) draft.task.allowed_dimensions = splitList(allowedDimensions.m_94155_(), true);
        if (requiredMods != null) draft.task.required_mods = splitList(requiredMods.m_94155_(), false);
        if (description != null) draft.task.description = description.value();
        // A blank id gets a provisional one from the type and count. Example: collect with count
        // 16 gives `collect_16`. New tasks are renamed again on save.
        if (draft.task.id == null || draft.task.id.isBlank())
            draft.task.id = safeId(draft.task.type + "_" + Math.max(1, draft.task.objective.target_count));
    }

    /**
     * Order matters: capture, refresh the description without forcing, make a new task's name and
     * id unique, then validate on the final draft. Any ERROR issue stops the save silently, while
     * warnings are allowed. The screen is not closed here.
     */
    private void save() {
        capture();
        maybeRegenerateDescription(false);
        ensureUniqueNewTaskNameAndId();
        refreshValidation();
        if (liveIssues.stream().anyMatch(issue -> issue.level() == TaskValidator.Level.ERROR)) return;
        rememberUiState();
        LootRunNetwork.taskAction("admin_save_config", draft.task.id, TaskRegistry.gson().toJson(draft.task));
    }

    /**
     * Applies only to new tasks. Names are checked after lowercasing the candidate, but ids are
     * compared exactly. Example: if "Zombie Hunt" is taken, the name becomes "Zombie Hunt1" and
     * the id `zombie_hunt1`.
     */
    private void ensureUniqueNewTaskNameAndId() {
        if (!draft.newTask) return;

        String baseName = draft.task.name == null || draft.task.name.isBlank()
            ? tr("task_editor.unnamed").getString()
            : draft.task.name.strip();
        String uniqueName = baseName;
        int suffix = 1;
        while (draft.existingNames.contains(uniqueName.toLowerCase(Locale.ROOT))) {
            uniqueName = baseName + suffix++;
        }
        draft.task.name = uniqueName;

        String baseId = safeId(uniqueName);
        // A name made only of symbols gives a blank id, so the type is used as the base instead.
        if (baseId.isBlank()) baseId = safeId(draft.task.type);
        String uniqueId = baseId;
        suffix = 1;
        while (draft.existingIds.contains(uniqueId)) {
            uniqueId = baseId + suffix++;
        }
        draft.task.id = uniqueId;
    }

    /**
     * Runs only when the type button changes the type. It fills blank fields with example values
     * and clamps numbers to what the new type needs; hunt always resets the count to 1.
     */
    private void ensureDefaultsForType() {
        switch (draft.task.type) {
            case "kill_count" -> {
                if (draft.task.objective.target_entity.isBlank()) draft.task.objective.target_entity = "minecraft:zombie";
                draft.task.objective.target_count = Math.max(1, draft.task.objective.target_count);
            }
            case "weapon_kill" -> {
                if (draft.task.objective.target_entity.isBlank()) draft.task.objective.target_entity = "minecraft:zombie";
                if (draft.task.objective.required_held_item.isBlank()) draft.task.objective.required_held_item = "any";
                draft.task.objective.target_count = Math.max(1, draft.task.objective.target_count);
            }
            case "squad_kill" -> {
                if (draft.task.objective.target_entity.isBlank()) draft.task.objective.target_entity = "minecraft:zombie";
                // A squad with no leader set uses the member entity as the leader.
                if (draft.task.objective.leader_entity.isBlank()) draft.task.objective.leader_entity = draft.task.objective.target_entity;
                draft.task.objective.target_count = Math.max(1, draft.task.objective.target_count);
                draft.task.objective.leader_count = Math.max(0, draft.task.objective.leader_count);
                draft.task.objective.leader_reward_percent = Mth.m_14045_(draft.task.objective.leader_reward_percent, 0, 100);
                // Squads spawn at least 8 blocks away, and the max is raised to at least the min.
                draft.task.objective.spawn_distance_min = Math.max(8, draft.task.objective.spawn_distance_min);
                draft.task.objective.spawn_distance_max = Math.max(draft.task.objective.spawn_distance_min, draft.task.objective.spawn_distance_max);
            }
            case "hunt" -> {
                if (draft.task.objective.target_entity.isBlank()) draft.task.objective.target_entity = "minecraft:zombie";
                if (draft.task.objective.custom_name.isBlank()) draft.task.objective.custom_name = tr("task_editor.default_elite_name").getString();
                draft.task.objective.target_count = 1;
            }
            case "collect" -> {
                if (draft.task.objective.target_item.isBlank()) draft.task.objective.target_item = "minecraft:rotten_flesh";
            }
            case "extract_item" -> {
                if (draft.task.objective.target_item.isBlank()) draft.task.objective.target_item = "minecraft:ender_pearl";
            }
            case "defend" -> {
                if (draft.task.objective.target_entity.isBlank()) draft.task.objective.target_entity = "minecraft:husk";
                if (draft.task.objective.point_block.isBlank()) draft.task.objective.point_block = "minecraft:beacon";
                // Defend lasts at least 20 ticks, one second, and uses a spawn radius of at least
                // 8.
                draft.task.objective.activation_time_ticks = Math.max(20, draft.task.objective.activation_time_ticks);
                draft.task.objective.radius = Math.max(8, draft.task.objective.radius);
            }
            case "interact" -> {
                if (draft.task.objective.target_block.isBlank()) draft.task.objective.target_block = "minecraft:lever";
            }
            case "explore" -> {
                draft.task.objective.target_count = Math.max(1, draft.task.objective.target_count);
                draft.task.objective.radius = Math.max(1, draft.task.objective.radius);
            }
            case "loot_container" -> {
                if (draft.task.objective.target_block.isBlank()) draft.task.objective.target_block = "minecraft:chest";
                if (draft.task.objective.loot_table.isBlank()) draft.task.objective.loot_table = "minecraft:chests/simple_dungeon";
                if (draft.task.objective.target_entity.isBlank()) draft.task.objective.target_entity = "minecraft:zombie";
                draft.task.objective.target_count = Math.max(1, draft.task.objective.target_count);
                draft.task.objective.radius = Math.max(8, draft.task.objective.radius);
            }
            default -> {
            }
        }
    }

    /**
     * Replaces the description when forced, when the flag says it is still generated, or when its
     * text still looks generated. `lastGeneratedDescription` is updated only after the check, so
     * the check compares against the previous generated text. Example: an untouched description
     * equal to the old generated text is swapped for the new one after a target change.
     */
    private void maybeRegenerateDescription(boolean force) {
        String next = generatedDescription();
        if (force || autoDescription || isAutoDescription(draft.task.description)) {
            draft.task.description = next;
            autoDescription = true;
            if (description != null) description.setValue(next);
        }
        lastGeneratedDescription = next;
    }

    /**
     * Blank text, a `lootrun.task.generated.` key, or text identical to the last generated
     * description all count as untouched.
     */
    private boolean isAutoDescription(String value) {
        if (value == null || value.isBlank()) return true;
        if (value.startsWith("lootrun.task.generated.")) return true;
        return lastGeneratedDescription != null && value.equals(lastGeneratedDescription);
    }

    private String generatedDescription() {
        return TaskDescriptionGenerator.generate(presetForType(draft.task.type), draft.task);
    }

    /**
     * Uses the first preset whose type matches, and otherwise the first registered preset.
     */
    private TaskPreset presetForType(String type) {
        return TaskPresetRegistry.all().stream()
            .filter(preset -> preset.type().equals(type))
            .findFirst()
            .orElse(TaskPresetRegistry.all().get(0));
    }

    /**
     * Must stay in step with `setPrimaryTarget`. Item types use `target_item`, interact and
     * loot_container use `target_block`, and everything else uses `target_entity`.
     */
    private String targetId() {
        if ("collect".equals(draft.task.type) || "extract_item".equals(draft.task.type)) return draft.task.objective.target_item;
        if ("interact".equals(draft.task.type) || "loot_container".equals(draft.task.type)) return draft.task.objective.target_block;
        return draft.task.objective.target_entity;
    }

    private void setPrimaryTarget(String value) {
        switch (draft.task.type) {
            case "collect", "extract_item" -> draft.task.objective.target_item = value;
            case "interact", "loot_container" -> draft.task.objective.target_block = value;
            default -> draft.task.objective.target_entity = value;
        }
    }

    /**
     * Only defend and loot_container have a secondary target; for other types the value is
     * ignored.
     */
    private void setSecondaryTarget(String value) {
        if ("defend".equals(draft.task.type)) draft.task.objective.point_block = value;
        else if ("loot_container".equals(draft.task.type)) draft.task.objective.target_entity = value;
    }

    /**
     * The same four types that get the placement button.
     */
    private boolean positionedType() {
        return List.of("defend", "interact", "explore", "loot_container").contains(draft.task.type);
    }

    /**
     * Any mode other than `fixed` is treated as `random_ground` for labels and toggling.
     */
    private String placementMode() {
        return "fixed".equals(draft.task.placement.mode) ? "fixed" : "random_ground";
    }

    private String normalizedCategory() {
        return "main".equals(draft.task.category) ? "main" : "side";
    }

    private void refreshValidation() {
        liveIssues = TaskValidator.validate(draft.task);
    }

    /**
     * Draw order: background, panel and footer, title, validation status, both column frames,
     * preview, widgets, then labels and scrollbar. Labels come after the widgets so they are drawn
     * on top.
     */
    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        TerminalUiStyle.drawPanel(g, left, top, panelW, panelH);
        TerminalUiStyle.drawFooter(g, left, top + panelH - 30, panelW, 30);
        g.m_280614_(f_96547_, f_96539_, left + 14, top + 12, TerminalUiStyle.TEXT, false);
        // Errors take precedence over warnings in both the message and its colour.
        long errors = liveIssues.stream().filter(issue -> issue.level() == TaskValidator.Level.ERROR).count();
        long warnings = liveIssues.stream().filter(issue -> issue.level() == TaskValidator.Level.WARNING).count();
        Component validation = errors > 0 ? tr("task_editor.validation.errors", errors)
            : warnings > 0 ? tr("task_editor.validation.warnings", warnings)
            : tr("task_editor.validation.ok");
        g.m_280056_(f_96547_, trim(validation.getString(), 180), left + panelW / 2 - 70, top + 13,
            errors > 0 ? TerminalUiStyle.BAD : warnings > 0 ? TerminalUiStyle.WARN : TerminalUiStyle.GOOD, false);

        drawPanel(g, previewX, bodyY, columnW, bodyBottom - bodyY, tr("task_editor.preview_title"));
        drawPanel(g, editX, bodyY, columnW, bodyBottom - bodyY, tr("task_editor.edit_title"));
        renderPreview(g);
        renderWidgetsWithFormClip(g, mouseX, mouseY, partialTick);
        renderFormLabels(g);
        drawFormScrollbar(g);
    }

    // Form widgets are scissored to the edit column; everything else renders unclipped.
    private void renderWidgetsWithFormClip(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        boolean clipped = false;
        for (Renderable renderable : f_169369_) {
            boolean form = renderable instanceof AbstractWidget widget && formWidgets.contains(widget);
            if (form && !clipped) {
                // The same band as `clipFormWidgets` and `renderFormLabels`, so drawing, labels
                // and visibility agree on what is inside the edit column.
                g.m_280588_(editX + 4, bodyY + 24, editX + columnW - 4, bodyBottom - 4);
                clipped = true;
            } else if (!form && clipped) {
                g.m_280618_();
                clipped = false;
            }
            renderable.m_88315_(g, mouseX, mouseY, partialTick);
        }
        if (clipped) g.m_280618_();
    }

    private void drawPanel(GuiGraphics g, int x, int y, int w, int h, Component title) {
        TerminalUiStyle.drawContent(g, x, y, w, h);
        g.m_280614_(f_96547_, title, x + 12, y + 9, -6661632, false);
    }

    /**
     * Text flows downward from a scrolled start under a scissor matching the preview column.
     * `previewContentBottom` is recorded at the end, which gives the mouse-scroll handler its
     * maximum.
     */
    private void renderPreview(GuiGraphics g) {
        int x = previewX + 18;
        int y = bodyY + 36 - previewScroll;
        int w = columnW - 36;
        g.m_280588_(previewX + 4, bodyY + 28, previewX + columnW - 4, bodyBottom - 4);
        ItemStack stack = icon(draft.task.ui.icon_item);
        if (!stack.m_41619_()) g.m_280480_(stack, x, y);
        g.m_280056_(f_96547_, trim(displayName(), w - 28), x + 26, y, TerminalUiStyle.TEXT, false);
        Component meta = tr("task.meta", tr("task.category." + normalizedCategory()), tr("task.type." + draft.task.type));
        g.m_280056_(f_96547_, trim(meta.getString(), w - 28), x + 26, y + 15, TerminalUiStyle.DIM, false);
        y += 42;
        Component objective = TaskObjectiveText.summary(draft.task);
        for (FormattedCharSequence line : f_96547_.m_92923_(objective, w)) {
            g.m_280649_(f_96547_, line, x, y, TerminalUiStyle.TEXT, false);
            y += 11;
        }
        // The description is shown only when it is non-blank and differs from the objective
        // summary, ignoring case and outer whitespace, so the same text is not shown twice.
        if (draft.task.description != null && !draft.task.description.isBlank()
            && !taskText(draft.task.description).getString().strip().equalsIgnoreCase(objective.getString().strip())) {
            y += 5;
            for (FormattedCharSequence line : f_96547_.m_92923_(taskText(draft.task.description), w)) {
                g.m_280649_(f_96547_, line, x, y, TerminalUiStyle.DIM, false);
                y += 11;
            }
        }
        y += 5;
        Component reward = tr("task_terminal.reward_full", draft.task.reward.currency_flat, draft.task.reward.reputation);
        g.m_280056_(f_96547_, trim(reward.getString(), w), x, y, TerminalUiStyle.GOOD, false);
        y += 14;
        if (draft.task.reward.items != null) {
            for (TaskConfig.RewardItem item : draft.task.reward.items) {
                // Reward entries that are null or have a blank item are skipped.
                if (item == null || item.item == null || item.item.isBlank()) continue;
                g.m_280056_(f_96547_, trim(tr("task_terminal.reward_item", rewardItemName(item)).getString(), w), x, y, TerminalUiStyle.GOOD, false);
                y += 12;
            }
        }
        y += 12;
        g.m_280614_(f_96547_, tr("task_editor.author_details"), x, y, -6661632, false);
        y += 15;
        for (Component line : previewFacts()) {
            g.m_280056_(f_96547_, trim(line.getString(), w), x, y, TerminalUiStyle.DIM, false);
            y += 13;
        }
        g.m_280056_(f_96547_, trim(tr("task_editor.generated_id", draft.task.id).getString(), w), x, y, TerminalUiStyle.MUTED, false);
        y += 13;
        g.m_280056_(f_96547_, trim(tr("task_admin.source", sourceName()).getString(), w), x, y, TerminalUiStyle.MUTED, false);
        y += 13;
        // Adds the scroll back and 6 px of padding, giving a scroll-independent content bottom.
        previewContentBottom = y + previewScroll + 6;
        g.m_280618_();
        drawPreviewScrollbar(g);
    }

    /**
     * Builds the author-facing fact lines for the current type. A progress line "0 / count" is
     * added except for defend and loot_container, then the dimensions line, and a mods line only
     * when mods are listed.
     */
    private List<Component> previewFacts() {
        List<Component> result = new ArrayList<>();
        // Shown counts are at least 1, even if the draft holds less.
        int countValue = Math.max(1, draft.task.objective.target_count);
        switch (draft.task.type) {
            case "kill_count", "hunt" -> result.add(tr("task_editor.preview.target", displayRegistryName(draft.task.objective.target_entity)));
            case "weapon_kill" -> {
                result.add(tr("task_editor.preview.target", displayRegistryName(draft.task.objective.target_entity)));
                result.add(tr("task_editor.preview.weapon", TaskObjectiveText.stackName(draft.task.objective.required_held_item).getString()));
            }
            case "squad_kill" -> {
                result.add(tr("task_editor.preview.squad", Math.max(1, draft.task.objective.target_count), displayRegistryName(draft.task.objective.target_entity)));
                if (draft.task.objective.leader_count > 0) {
                    result.add(tr("task_editor.preview.leader", draft.task.objective.leader_count,
                        displayRegistryName(draft.task.objective.leader_entity), Mth.m_14045_(draft.task.objective.leader_reward_percent, 0, 100)));
                }
            }
            case "collect", "extract_item" -> result.add(tr("task_editor.preview.target", displayRegistryName(draft.task.objective.target_item)));
            case "defend" -> {
                result.add(tr("task_editor.preview.enemies", countValue, displayRegistryName(draft.task.objective.target_entity)));
                result.add(tr("task_editor.preview.duration", Math.max(1, draft.task.objective.activation_time_ticks / 20)));
                result.add(tr("task_editor.preview.health", draft.task.objective.point_health));
            }
            case "interact" -> result.add(tr("task_editor.preview.target", displayRegistryName(draft.task.objective.target_block)));
            case "explore" -> result.add(tr("task_editor.preview.areas", countValue, draft.task.objective.radius));
            case "loot_container" -> {
                result.add(tr("task_editor.preview.loot", draft.task.objective.loot_table));
                result.add(tr("task_editor.preview.guards", countValue, displayRegistryName(draft.task.objective.target_entity)));
            }
            default -> {
            }
        }
        if (!"defend".equals(draft.task.type) && !"loot_container".equals(draft.task.type))
            result.add(tr("task_editor.preview.progress", 0, countValue));
        result.add(tr("task_editor.preview.dimensions", dimensionSummary()));
        if (draft.task.required_mods != null && !draft.task.required_mods.isEmpty())
            result.add(tr("task_editor.preview.required_mods", joinList(draft.task.required_mods, "")));
        return result;
    }

    /**
     * Draws each field's label 11 px above its box, and only when that label position falls inside
     * the edit column's clip band. The description box is handled separately because it is not in
     * `fields`.
     */
    private void renderFormLabels(GuiGraphics g) {
        int labelColor = TerminalUiStyle.DIM;
        int x = editX + 12;
        int w = columnW - 24;
        g.m_280588_(editX + 4, bodyY + 24, editX + columnW - 4, bodyBottom - 4);
        for (AbstractWidget widget : fields) {
            Component label = widget.m_6035_();
            if (label == null || label.getString().isBlank()) continue;
            int labelY = widget.m_252907_() - 11;
            if (labelY >= bodyY + 24 && labelY <= bodyBottom - 4)
                g.m_280056_(f_96547_, trim(label.getString(), widget.m_5711_()), widget.m_252754_(), labelY, labelColor, false);
        }
        if (description != null) {
            int labelY = description.m_252907_() - 11;
            if (labelY >= bodyY + 24 && labelY <= bodyBottom - 4)
                g.m_280614_(f_96547_, tr("task_editor.label.description"), description.m_252754_(), labelY, labelColor, false);
        }
        g.m_280618_();
    }

    /**
     * Nothing is drawn when the content fits.
     */
    private void drawFormScrollbar(GuiGraphics g) {
        int max = maxFormScroll();
        if (max <= 0) return;
        TerminalUiStyle.drawScrollbar(g, editX + columnW - 7, bodyY + 28, bodyBottom - bodyY - 34, formScroll, max);
    }

    private void drawPreviewScrollbar(GuiGraphics g) {
        int max = maxPreviewScroll();
        if (max <= 0) return;
        TerminalUiStyle.drawScrollbar(g, previewX + columnW - 7, bodyY + 28, bodyBottom - bodyY - 34, previewScroll, max);
    }

    /**
     * Sets `f_93624_` on each form widget to whether it overlaps the band from `bodyY + 24` to
     * `bodyBottom - 4`, so widgets scrolled fully out of view are flagged separately from those
     * partly shown.
     */
    private void clipFormWidgets(int start) {
        int min = bodyY + 24;
        int max = bodyBottom - 4;
        List<? extends GuiEventListener> children = m_6702_();
        for (int i = start; i < children.size(); i++) {
            if (children.get(i) instanceof AbstractWidget widget)
                widget.f_93624_ = widget.m_252907_() + widget.m_93694_() >= min && widget.m_252907_() <= max;
        }
    }

    /**
     * Example: content ending at 500 with `bodyBottom` at 300 allows 500 - 292 = 208 px of
     * scrolling; content that fits gives 0.
     */
    private int maxFormScroll() {
        return Math.max(0, formContentBottom - (bodyBottom - 8));
    }

    private int maxPreviewScroll() {
        return Math.max(0, previewContentBottom - (bodyBottom - 6));
    }

    /**
     * Over the preview column only the offset changes, because the preview is redrawn from it each
     * frame. Over the form, the description box gets the first chance to scroll; otherwise the
     * form captures and rebuilds, because widget positions are fixed when they are created.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (mouseX >= previewX && mouseX <= previewX + columnW && mouseY >= bodyY && mouseY <= bodyBottom) {
            // The cast applies to `signum` alone, so each notch moves 24 px, and a positive delta
            // scrolls toward the top.
            previewScroll = Mth.m_14045_(previewScroll - (int) Math.signum(delta) * 24, 0, maxPreviewScroll());
            rememberUiState();
            return true;
        }
        if (mouseX >= editX && mouseX <= editX + columnW && mouseY >= bodyY && mouseY <= bodyBottom) {
            if (description != null && description.m_6050_(mouseX, mouseY, delta)) return true;
            capture();
            formScroll = Mth.m_14045_(formScroll - (int) Math.signum(delta) * 24, 0, maxFormScroll());
            rebuild(false);
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    /**
     * Each row is 32 px: a 20 px widget plus room for the label drawn 11 px above the next one.
     */
    private int rowY(int baseY, int row) {
        return baseY + row * 32;
    }

    private String displayName() {
        return draft.task.name == null || draft.task.name.isBlank()
            ? tr("task_editor.unnamed").getString()
            : taskText(draft.task.name).getString();
    }

    /**
     * Tries a trade stack key first, then an item id, then a block id; anything unresolved gives
     * the empty stack, so the preview simply omits the icon.
     */
    private ItemStack icon(String value) {
        ItemStack stack = TradeConfig.stackFromKey(value);
        if (!stack.m_41619_()) return stack;
        // Null becomes an empty string before parsing.
        ResourceLocation id = ResourceLocation.m_135820_(value == null ? "" : value);
        Item item = ForgeRegistries.ITEMS.getValue(id);
        if (item != null) return new ItemStack(item);
        Block block = ForgeRegistries.BLOCKS.getValue(id);
        return block == null ? ItemStack.f_41583_ : new ItemStack(block);
    }

    private Component typeLabel(String type) {
        return tr("task_editor.simple_type." + type);
    }

    private Component booleanText(boolean value) {
        return tr(value ? "yes" : "no");
    }

    private String displayRegistryName(String id) {
        return TaskDescriptionGenerator.name(id, tr("task_editor.target_fallback").getString());
    }

    private String rewardItemName(TaskConfig.RewardItem reward) {
        ItemStack stack = icon(reward.item);
        String name = stack.m_41619_() ? displayRegistryName(reward.item) : stack.m_41786_().getString();
        return Math.max(1, reward.count) + "x " + name;
    }

    /**
     * `BUILTIN` and `WORLD` map to their own labels; every other value is shown as config.
     */
    private Component sourceName() {
        String name = switch (draft.task.source) {
            case "BUILTIN" -> "builtin";
            case "WORLD" -> "world";
            default -> "config";
        };
        return tr("task_admin.source." + name);
    }

    /**
     * Returns the entry after `value`, wrapping at the end, for example loot_container to
     * kill_count. A value not in the array gives the first entry.
     */
    private String next(String value, String[] values) {
        for (int i = 0; i < values.length; i++) if (values[i].equals(value)) return values[(i + 1) % values.length];
        return values[0];
    }

    /**
     * Text wider than `pixels` is cut to `pixels - 8` px and followed by "...". A null value or a
     * non-positive width gives an empty string.
     */
    private String trim(String value, int pixels) {
        if (value == null || pixels <= 0) return "";
        return f_96547_.m_92895_(value) <= pixels ? value : f_96547_.m_92834_(value, Math.max(1, pixels - 8)) + "...";
    }

    /**
     * Lowercases the value, turns every other character into `_`, collapses runs of `_`, and
     * strips them from both ends. Example: "Zombie Hunt!" becomes `zombie_hunt`.
     */
    private String safeId(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "_").replaceAll("_+", "_").replaceAll("^_+|_+$", "");
    }

    /**
     * Any parse failure, including blank text or a lone "-", returns the fallback.
     */
    private int integer(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Parsed values are floored at 0.01, so "0" becomes 0.01; unparsable text returns the
     * fallback.
     */
    private double positiveDouble(String value, double fallback) {
        try {
            return Math.max(0.01D, Double.parseDouble(value));
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Whole values print without a fraction: 2.0 gives "2", 1.5 gives "1.5".
     */
    private String doubleText(double value) {
        return value == (long) value ? Long.toString((long) value) : Double.toString(value);
    }

    private String joinList(List<String> values) {
        return joinList(values, "any");
    }

    /**
     * A null or empty list gives the fallback; otherwise the entries are joined with ", ".
     */
    private String joinList(List<String> values, String fallback) {
        return values == null || values.isEmpty() ? fallback : String.join(", ", values);
    }

    /**
     * Splits on commas, trims each part, and drops blanks and exact duplicates (case-sensitive).
     * Example: "a, b,,a" gives [a, b]. With `defaultAny`, an empty result becomes ["any"].
     */
    private List<String> splitList(String value, boolean defaultAny) {
        List<String> out = new ArrayList<>();
        if (value != null) for (String part : value.split(",")) {
            String entry = part.trim();
            if (!entry.isBlank() && !out.contains(entry)) out.add(entry);
        }
        if (defaultAny && out.isEmpty()) out.add("any");
        return out;
    }

    /**
     * Every key used in this screen is prefixed with `lootrun.`.
     */
    private static Component tr(String key, Object... args) {
        return Component.m_237110_("lootrun." + key, args);
    }

    private static Component taskText(String value, Object... args) {
        return Text.taskText(value, args);
    }

    /**
     * Overwrites the single shared memory entry; only the most recently used task's state is kept.
     */
    private void rememberUiState() {
        rememberedUi = new EditorUiMemory(editorMemoryKey(draft), formScroll, previewScroll, dimensionsOpen);
    }

    /**
     * Blank ids fall back to the type, so unsaved new tasks of the same type share one memory
     * slot. Null draft or task gives an empty key.
     */
    private static String editorMemoryKey(TaskEditorDraft draft) {
        if (draft == null || draft.task == null) return "";
        String id = draft.task.id == null || draft.task.id.isBlank() ? draft.task.type : draft.task.id;
        return (draft.newTask ? "new:" : "edit:") + id;
    }

    /**
     * Stores UI state before returning to the parent screen, so reopening the same task restores
     * its scroll positions and dimension list.
     */
    @Override
    public void m_7379_() {
        rememberUiState();
        f_96541_.m_91152_(parent);
    }

    /**
     * Snapshot saved across wizard instances: the key, both scroll offsets and whether the
     * dimension list is open.
     */
    private record EditorUiMemory(String key, int formScroll, int previewScroll, boolean dimensionsOpen) {
    }

    /**
     * One selectable dimension row, showing a check mark when selected and a plus otherwise. Its
     * state is fixed at construction, and clicking only runs the supplied action.
     */
    private final class DimensionOptionWidget extends AbstractWidget {
        private final Component label;
        private final boolean selected;
        private final Runnable action;

        private DimensionOptionWidget(int x, int y, int width, int height, Component label, boolean selected, Runnable action) {
            super(x, y, width, height, label);
            this.label = label;
            this.selected = selected;
            this.action = action;
        }

        @Override
        protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            TerminalUiStyle.drawRow(g, m_252754_(), m_252907_(), m_5711_(), m_93694_(), selected, m_198029_());
            g.m_280056_(TaskEditorWizard.this.f_96547_, selected ? "✓" : "+", m_252754_() + 8, m_252907_() + 6,
                selected ? TerminalUiStyle.TEXT : TerminalUiStyle.DIM, false);
            // The label starts 22 px in and is trimmed to the width minus 42, leaving room for the
            // mark drawn at 8 px.
            g.m_280056_(TaskEditorWizard.this.f_96547_, TaskEditorWizard.this.trim(label.getString(), m_5711_() - 42), m_252754_() + 22, m_252907_() + 6,
                TerminalUiStyle.TEXT, false);
        }

        @Override
        public void m_5716_(double mouseX, double mouseY) {
            action.run();
        }

        @Override
        protected void m_168797_(NarrationElementOutput output) {
            m_168802_(output);
        }
    }
}

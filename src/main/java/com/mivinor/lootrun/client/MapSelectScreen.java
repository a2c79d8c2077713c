/*
 * Shows a terminal screen for choosing a raid map: a tabbed list of map cards on the left, a
 * scrollable detail pane with difficulty and time pickers on the right, and a footer of actions.
 * The constructor turns dimension data and custom slot data into MapEntry records. entries() picks
 * the list for the current tab and selectedEntry() clamps the selection. rebuildButtons()
 * recreates every widget whenever the tab, selection, edit mode or dialog changes. At most one
 * modal dialog is open at a time; its buttons send commands or network requests, then
 * closeDialog() restores the normal view. Click hit tests repeat the same pixel offsets as the
 * drawing code.
 */
package com.mivinor.lootrun.client;

import com.mivinor.lootrun.ExtractionMode;
import com.mivinor.lootrun.LootRunItems;
import com.mivinor.lootrun.LootRunNetwork;
import com.mivinor.lootrun.Text;
import com.mivinor.lootrun.TradeConfig;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Screen state falls into two groups: selection and dialog fields, which survive rebuilds, and
 * layout fields, which layout() recomputes from the current screen size.
 */
public class MapSelectScreen extends Screen {
    /**
     * Preferred panel size. layout() shrinks it to fit the screen, but never below 300 by 180.
     */
    private static final int PANEL_W = 388;
    private static final int PANEL_H = 212;
    private static final int HEADER_H = 44;
    private static final int FOOTER_H = 30;
    /**
     * Each list row takes CARD_H + CARD_GAP = 38 px. The list scroll math, the visible-range math
     * and the click-to-row math all divide by this stride.
     */
    private static final int CARD_H = 34;
    private static final int CARD_GAP = 4;
    private static final int ICON_SIZE = 24;
    /**
     * Height shared by the difficulty and time buttons. The detail-height estimate and the click
     * hit tests use this value too.
     */
    private static final int DIFFICULTY_BUTTON_H = 16;
    private static final int LIST_PAD_X = 8;
    private static final int LIST_PAD_Y = 6;
    private static final int DETAIL_PAD_X = 12;
    private static final int DETAIL_PAD_Y = 8;
    /**
     * The DETAIL_* gaps are added in the same order by renderRaidSetupDetails,
     * detailContentHeight, difficultyButtonY and timeButtonY. A change to one spacing step has to
     * be made in all four places, or clicks and the scroll range will drift from what is drawn.
     */
    private static final int DETAIL_BOTTOM_PAD = 6;
    private static final int DETAIL_LABEL_VALUE_GAP = 2;
    private static final int DETAIL_SECTION_GAP = 8;
    private static final int DETAIL_LABEL_CONTROL_GAP = 5;
    private static final int DETAIL_CONTROL_SECTION_GAP = 7;
    private static final int DETAIL_DESCRIPTION_GAP = 4;

    /**
     * The key forms the translation suffix "map_terminal.tab.<key>" for both the tab label and the
     * underline width.
     */
    private enum Tab { ENTERABLE("enterable"), LIBRARY("library"); final String key; Tab(String key){this.key=key;} }
    /**
     * The single modal state. Anything other than NONE sends rendering, clicks, scrolling and
     * Escape through the dialog path.
     */
    private enum Dialog { NONE, RENAME, INFO, DELETE, ADMIN_RESET, PLAYER_RESET }
    /**
     * Each option carries the level sent with a raid request and the colour of its border when
     * selected. The key picks the tooltip description "map_terminal.difficulty.desc.<key>".
     */
    private enum RaidDifficultyOption {
        DIFFICULTY_0("0", 0, -8985734),
        DIFFICULTY_1("1", 1, -6493323),
        DIFFICULTY_2("2", 2, -10138),
        DIFFICULTY_3("3", 3, -26022),
        DIFFICULTY_4("4", 4, -34953);

        final String key;
        final int level;
        final int color;
        RaidDifficultyOption(String key, int level, int color) {
            this.key = key;
            this.level = level;
            this.color = color;
        }

        /**
         * Maps the level to the text shown in the tooltip. For example, level 2 gives "x1.5". Any
         * level outside 1 to 4 falls to "x1".
         */
        String multiplierLabel() {
            return switch (level) {
                case 1 -> "x1.25";
                case 2 -> "x1.5";
                case 3 -> "x2";
                case 4 -> "x3";
                default -> "x1";
            };
        }
    }
    /**
     * The key is both the translation suffix for the button label and the time argument sent by
     * requestRaidEntry.
     */
    private enum RaidTime {
        DAY("day"),
        NIGHT("night");

        final String key;
        RaidTime(String key) {
            this.key = key;
        }
    }

    /**
     * Records which scrollbar a left-button press grabbed, so that later drag events keep moving
     * that bar until release.
     */
    private enum ScrollTarget { NONE, LIST, DETAIL }

    /**
     * Built once in the constructor. Each entry has a null slot and the status key "dimension",
     * and every one is enterable.
     */
    private final List<MapEntry> detectedMaps = new ArrayList<>();
    /**
     * A sorted copy of the constructor argument. It is used for the LIBRARY tab and for loading
     * icon textures.
     */
    private final List<LootRunNetwork.CustomMapSlotData> customMaps;
    private final boolean customEditable;
    /**
     * Maps a custom slot id to the dynamic texture registered from its icon bytes. Entries are
     * released in the removal override.
     */
    private final Map<String, ResourceLocation> customTextures = new HashMap<>();

    /**
     * Static, so the last edit-mode choice carries over to the next screen opened in the same
     * client session. It only takes effect when customEditable is true.
     */
    private static boolean rememberedEditMode = false;
    private Tab tab = Tab.ENTERABLE;
    /**
     * Index into entries() for the current tab. selectedEntry() clamps it whenever it is read, so
     * a stale value after a tab switch or a shorter list is corrected.
     */
    private int selected;
    private int listScrollPx;
    /**
     * Pixel offset of the detail pane. Rendering clamps it to maxDetailScroll and resets it to 0
     * when the selection changes.
     */
    private int detailScroll;
    private boolean editMode;
    private Dialog dialog = Dialog.NONE;
    private EditBox renameBox;
    private EditBox infoShortBox;
    private EditBox infoDescriptionBox;
    private EditBox infoDurationBox;
    /**
     * Holds the game mode string edited in the INFO dialog. The toggle button flips it between
     * "survival" and "adventure".
     */
    private String dialogInfoGameMode = "survival";
    /**
     * The custom slot the open dialog acts on. It is null for a dimension's info dialog.
     */
    private LootRunNetwork.CustomMapSlotData dialogSlot;
    private String dialogInfoId = "";
    private String dialogInfoName = "";
    private String dialogInfoIcon = "";
    /**
     * True when the INFO dialog edits a custom slot. It enables the duration and game mode
     * controls and a taller dialog.
     */
    private boolean dialogInfoCustom;
    /**
     * The raid starts at the highest difficulty unless the player picks another.
     */
    private RaidDifficultyOption selectedDifficulty = RaidDifficultyOption.DIFFICULTY_4;
    private RaidTime selectedTime = RaidTime.DAY;

    /**
     * entries() rebuilds its list only when the tab differs from this value. It starts as null, so
     * the first call always builds.
     */
    private Tab cachedTab;
    private List<MapEntry> cachedEntries = List.of();
    private ScrollTarget scrollDrag = ScrollTarget.NONE;

    /**
     * Geometry below is written by layout() and tab setup. Every render frame and every rebuild
     * refresh it, so click handlers see the current screen size.
     */
    private int left;
    private int top;
    private int panelW;
    private int panelH;
    private int listX;
    private int listY;
    private int listW;
    private int listH;
    private int detailX;
    private int detailY;
    private int detailW;
    private int detailH;
    private int footerY;
    private int tabX;
    private int tabY;
    private int tabW;
    private int tabGap;

    /**
     * Entries come from dimensions first; an id that does not parse gives null and is skipped. The
     * short info falls back to a translated summary when it is null or blank. Custom maps are
     * copied and sorted by display name, so the caller's list is left in its original order.
     */
    public MapSelectScreen(List<LootRunNetwork.DimensionMapData> dimensions, List<LootRunNetwork.CustomMapSlotData> customMaps, boolean customEditable) {
        super(Text.tr(Text.key("map_terminal.title")));
        for (LootRunNetwork.DimensionMapData dimension : dimensions) {
            ResourceLocation id = ResourceLocation.m_135820_(dimension.id());
            if (id == null) {
                continue;
            }
            String summary = dimension.shortInfo() == null || dimension.shortInfo().isBlank() ? shortDimensionInfo(id) : dimension.shortInfo();
            String description = dimension.description() == null ? "" : dimension.description();
            detectedMaps.add(new MapEntry(id.toString(), displayName(id), summary, description, "dimension", true,
                    iconStack(dimension.iconItem(), id), null, null, dimension.iconItem(),
                    0, "survival"));
        }
        this.customMaps = new ArrayList<>(customMaps);
        this.customMaps.sort(Comparator.comparing(LootRunNetwork.CustomMapSlotData::displayName));
        this.customEditable = customEditable;
        // Edit mode is only restored when the viewer may edit custom maps. Otherwise it stays off
        // no matter what was remembered.
        this.editMode = customEditable && rememberedEditMode;
    }

    /**
     * Builds the screen from the network data and makes it the current screen of the client.
     */
    public static void open(List<LootRunNetwork.DimensionMapData> dimensions, List<LootRunNetwork.CustomMapSlotData> customMaps, boolean customEditable) {
        Minecraft.m_91087_().m_91152_(new MapSelectScreen(dimensions, customMaps, customEditable));
    }

    /**
     * Setup override: icons are loaded before the buttons are built, so the first frame's cards
     * can already find their textures.
     */
    @Override protected void m_7856_() { loadCustomIcons(); rebuildButtons(); }

    /**
     * Clamps the panel to the screen, minus a 16 px margin, then splits the content area into
     * equal list and detail columns. Example: with f_96543_ = 427 and f_96544_ = 240, the panel is
     * 388 by 212 at left 19, top 14 and footerY 196. The list is at x 31, y 58, 178 wide and 134
     * high; the detail column starts at 217 and is 178 wide.
     */
    private void layout() {
        panelW = Math.min(PANEL_W, Math.max(300, this.f_96543_ - 16));
        panelH = Math.min(PANEL_H, Math.max(180, this.f_96544_ - 16));
        left = (this.f_96543_ - panelW) / 2;
        top = (this.f_96544_ - panelH) / 2;
        footerY = top + panelH - FOOTER_H;
        listX = left + 12;
        listY = top + HEADER_H;
        int contentW = panelW - 24;
        int contentH = Math.max(80, footerY - listY - 4);
        // A narrower gap between the columns is used once the content width drops below 320.
        int gap = contentW < 320 ? 6 : LIST_PAD_X;
        listW = Math.max(112, (contentW - gap) / 2);
        detailX = listX + listW + gap;
        detailY = listY;
        detailW = Math.max(112, left + panelW - detailX - 12);
        detailH = contentH;
        listH = contentH;
    }

    /**
     * Recreates every widget from the current state. It is called after any change to tab,
     * selection, edit mode or dialog, so the footer always matches the selected entry.
     */
    private void rebuildButtons() {
        this.m_169413_();
        layout();
        // Tab origin and width are stored in fields so that tabUnderlineX and tabButtonWidth can
        // repeat the same layout while rendering.
        tabX = left + 12; tabY = top + 22; tabGap = 6;
        Component editLabel = Text.tr(Text.key(editMode ? "map_terminal.mode.normal" : "map_terminal.mode.edit"));
        int editButtonW = customEditable ? buttonWidth(editLabel, 18, 92) : 0;
        int editButtonX = left + panelW - 12 - editButtonW;
        int tabSpace = customEditable ? editButtonX - tabX - 10 : panelW - 40;
        // Splits the free header space equally among the tabs and clamps each tab to 62..100 px.
        // Example: without edit rights and panelW 388, tabSpace is 348, giving (348 - 6) / 2 =
        // 171, which is capped to 100.
        tabW = Math.min(100, Math.max(62, (tabSpace - tabGap * (Tab.values().length - 1)) / Tab.values().length));

        // While a dialog is open, only the dialog's own widgets exist, so the list, tabs and
        // footer cannot be clicked behind it.
        if (dialog != Dialog.NONE) { buildDialogButtons(); return; }
        if (customEditable) {
            // Toggling edit mode stores the choice in the static field as well, then rebuilds so
            // the footer shows the edit or the normal actions.
            this.m_142416_(Button.m_253074_(editLabel, b -> {
                editMode = !editMode;
                rememberedEditMode = editMode;
                rebuildButtons();
            }).m_252987_(editButtonX, top + 5, editButtonW, 16).m_253136_());
        }
        int currentTabX = tabX;
        for (Tab value : Tab.values()) {
            Component label = Text.tr(Text.key("map_terminal.tab." + value.key));
            int width = Math.min(tabW, buttonWidth(label, 16, tabW));
            // Switching tabs resets the selection and both scroll offsets, because indexes and
            // heights from the old tab would not fit the new list.
            this.m_142416_(Button.m_253074_(label, b -> { tab = value; selected = 0; listScrollPx = 0; detailScroll = 0; rebuildButtons(); })
                    .m_252987_(currentTabX, tabY, width, 18).m_253136_());
            currentTabX += width + tabGap;
        }

        MapEntry entry = selectedEntry();
        // An empty tab offers only a close button.
        if (entry == null) {
            addFooterButtons(List.of(new FooterAction(Text.tr(Text.key("map_terminal.close_button")), 90, b -> this.m_7379_(), true)));
            return;
        }
        List<FooterAction> actions = new ArrayList<>();
        if (editMode && customEditable) {
            // The edit-map button is shown for custom slots but stays inactive unless editableMap
            // allows it: enabled, no restart pending, and not pending deletion.
            if (entry.slot != null) actions.add(new FooterAction(Text.tr(Text.key("map_terminal.edit_map")), 112, b -> sendLoadingCommand("lootrun map edit " + entry.slot.id(), entry.slot.displayName()), editableMap(entry.slot)));
            actions.add(new FooterAction(Text.tr(Text.key("map_terminal.edit_info")), 96, b -> openInfo(entry), true));
            // Dimensions have no slot, so they get an icon picker instead of rename, delete and
            // reset.
            if (entry.slot == null) actions.add(new FooterAction(Text.tr(Text.key("map_terminal.choose_icon")), 96, b -> chooseDimensionIcon(entry), true));
            if (entry.slot != null) {
                actions.add(new FooterAction(Text.tr(Text.key("map_terminal.rename_button")), 88, b -> openRename(entry.slot), true));
                actions.add(new FooterAction(Text.tr(Text.key("map_terminal.delete_map")), 112, b -> openConfirm(Dialog.DELETE, entry.slot), true));
                actions.add(new FooterAction(Text.tr(Text.key("map_terminal.admin_reset_map")), 112, b -> openConfirm(Dialog.ADMIN_RESET, entry.slot), true));
            }
        } else {
            // A map that cannot be entered keeps its button, with a different label and inactive.
            // The press handler also checks enterable again.
            actions.add(new FooterAction(Text.tr(Text.key(entry.enterable ? "map_terminal.start_button" : "map_terminal.cannot_enter")), 112, b -> {
                if (!entry.enterable) return;
                startSelectedRaid(entry);
            }, entry.enterable));
            if (customEditable && entry.slot != null) actions.add(new FooterAction(Text.tr(Text.key("map_terminal.rename_button")), 88, b -> openRename(entry.slot), true));
            if (entry.slot != null) actions.add(new FooterAction(Text.tr(Text.key("map_terminal.player_reset_map")), 102, b -> openConfirm(Dialog.PLAYER_RESET, entry.slot), true));
        }
        actions.add(new FooterAction(Text.tr(Text.key("map_terminal.close_button")), 82, b -> this.m_7379_(), true));
        addFooterButtons(actions);
    }

    /**
     * Places all footer buttons in one row, starting 14 px inside the panel, with the same width
     * and an 8 px gap.
     */
    private void addFooterButtons(List<FooterAction> actions) {
        int gap = 8;
        int available = panelW - 28;
        int buttonW = uniformFooterButtonWidth(actions, available, gap);
        int y = footerY + 7;
        addFooterRow(actions, left + 14, y, gap, buttonW);
    }

    /**
     * Width = the widest label plus 10, capped at 66, then limited to the even share of the row,
     * but never below 44. Example: four actions in 360 px give a share of (360 - 24) / 4 = 84;
     * with an 80 px label the result is 66.
     */
    private int uniformFooterButtonWidth(List<FooterAction> actions, int available, int gap) {
        int maxText = 0;
        for (FooterAction action : actions) maxText = Math.max(maxText, this.f_96547_.m_92852_(action.label));
        int natural = Math.max(44, maxText + 10);
        int fit = (available - gap * Math.max(0, actions.size() - 1)) / Math.max(1, actions.size());
        return Math.max(44, Math.min(Math.min(natural, 66), fit));
    }

    /**
     * Each button is placed at a fixed stride of buttonW + gap. The FooterAction active flag is
     * written to the button's f_93623_ field.
     */
    private void addFooterRow(List<FooterAction> actions, int x, int y, int gap, int buttonW) {
        int currentX = x;
        for (FooterAction action : actions) {
            Button button = Button.m_253074_(action.label, action.onPress).m_252987_(currentX, y, buttonW, 16).m_253136_();
            button.f_93623_ = action.active;
            this.m_142416_(button);
            currentX += buttonW + gap;
        }
    }

    /**
     * Dialog widgets are placed from the same centred box that renderDialog draws, so the y
     * offsets here must match the label offsets there.
     */
    private void buildDialogButtons() {
        int w = dialogWidth(); int h = dialogHeight(); int x = (this.f_96543_ - w) / 2; int y = (this.f_96544_ - h) / 2;
        if (dialog == Dialog.INFO) {
            infoShortBox = new EditBox(this.f_96547_, x + 18, y + 48, w - 36, 22, Text.tr(Text.key("map_terminal.info.short")));
            // The short-info box holds up to 160 characters and starts with line breaks shown as
            // "\n" text.
            infoShortBox.m_94199_(160); infoShortBox.m_94144_(toEditable(dialogInfoShort())); infoShortBox.m_93692_(true); this.m_142416_(infoShortBox);
            infoDescriptionBox = new EditBox(this.f_96547_, x + 18, y + 96, w - 36, 22, Text.tr(Text.key("map_terminal.info.description")));
            infoDescriptionBox.m_94199_(2048); infoDescriptionBox.m_94144_(toEditable(dialogInfoDescription())); this.m_142416_(infoDescriptionBox);
            if (dialogInfoCustom) {
                infoDurationBox = new EditBox(this.f_96547_, x + 18, y + 132, 118, 22, Text.tr(Text.key("map_terminal.info.raid_duration_minutes")));
                // The duration box accepts only digits and at most three of them. durationMinutes
                // later clamps the value to 0..180.
                infoDurationBox.m_94199_(3); infoDurationBox.m_94153_(value -> value.matches("\\d*")); infoDurationBox.m_94144_(dialogInfoDurationText()); this.m_142416_(infoDurationBox);
                // Any game mode other than "adventure" switches to "adventure" on the first press.
                // The label is updated in place, without a rebuild.
                this.m_142416_(Button.m_253074_(gameModeLabel(), b -> { dialogInfoGameMode = "adventure".equals(dialogInfoGameMode) ? "survival" : "adventure"; b.m_93666_(gameModeLabel()); }).m_252987_(x + 18, y + 164, 180, 20).m_253136_());
            }
            m_264313_(infoShortBox);
            // Only for dimensions: picking an icon sends the current text fields together with the
            // new icon straight away and closes the dialog, with no separate confirm needed.
            if (!dialogInfoCustom) this.m_142416_(Button.m_253074_(Text.tr(Text.key("map_terminal.choose_icon")), b -> this.f_96541_.m_91152_(RegistryPickerScreen.item(this, selected -> { dialogInfoIcon = selected; LootRunNetwork.updateMapInfo(false, dialogInfoId, value(infoShortBox), fromEditable(value(infoDescriptionBox)), dialogInfoIcon); closeDialog(); }))).m_252987_(x + 18, y + h - 30, 96, 22).m_253136_());
            // Custom slots send the duration and game mode with a null icon. Dimensions send the
            // chosen icon and a duration of 0.
            this.m_142416_(Button.m_253074_(Text.tr(Text.key("map_terminal.confirm_button")), b -> { LootRunNetwork.updateMapInfo(dialogInfoCustom, dialogInfoId, value(infoShortBox), fromEditable(value(infoDescriptionBox)), dialogInfoCustom ? null : dialogInfoIcon, dialogInfoCustom ? durationMinutes(infoDurationBox) : 0, dialogInfoGameMode); closeDialog(); }).m_252987_(x + w - 164, y + h - 30, 72, 22).m_253136_());
            this.m_142416_(Button.m_253074_(Text.tr(Text.key("map_terminal.cancel_button")), b -> closeDialog()).m_252987_(x + w - 84, y + h - 30, 66, 22).m_253136_());
            return;
        }
        if (dialog == Dialog.RENAME) {
            renameBox = new EditBox(this.f_96547_, x + 18, y + 60, w - 36, 22, Text.tr(Text.key("map_terminal.rename.new_name")));
            renameBox.m_94199_(32); renameBox.m_94144_(dialogSlot == null ? "" : dialogSlot.displayName()); renameBox.m_93692_(true); this.m_142416_(renameBox); m_264313_(renameBox);
            // A blank name just closes the dialog. Otherwise the trimmed name is added to the
            // rename command and the screen is closed before the command is sent.
            this.m_142416_(Button.m_253074_(Text.tr(Text.key("map_terminal.confirm_button")), b -> { if (dialogSlot != null && renameBox != null && !renameBox.m_94155_().isBlank()) sendCommandAndClose("lootrun map rename " + dialogSlot.id() + " " + renameBox.m_94155_().trim()); closeDialog(); }).m_252987_(x + w - 164, y + h - 30, 72, 22).m_253136_());
            this.m_142416_(Button.m_253074_(Text.tr(Text.key("map_terminal.cancel_button")), b -> closeDialog()).m_252987_(x + w - 84, y + h - 30, 66, 22).m_253136_());
            return;
        }
        // Confirm for delete, admin reset and player reset. The command and the label both depend
        // on the current dialog.
        this.m_142416_(Button.m_253074_(Text.tr(Text.key(confirmButtonKey())), b -> {
            if (dialogSlot != null) sendLoadingCommand(confirmCommand(dialogSlot.id()), dialogSlot.displayName());
            closeDialog();
        }).m_252987_(x + w - 190, y + h - 30, 110, 22).m_253136_());
        this.m_142416_(Button.m_253074_(Text.tr(Text.key("map_terminal.cancel_button")), b -> closeDialog()).m_252987_(x + w - 72, y + h - 30, 54, 22).m_253136_());
    }

    /**
     * Label for the confirm button, chosen by the dialog kind. Any other kind gets the generic
     * confirm text.
     */
    private String confirmButtonKey() {
        return switch (dialog) {
            case DELETE -> "map_terminal.confirm_delete";
            case ADMIN_RESET -> "map_terminal.confirm_admin_reset";
            case PLAYER_RESET -> "map_terminal.confirm_player_reset";
            default -> "map_terminal.confirm_button";
        };
    }

    /**
     * Any dialog other than the three confirmations yields an empty command, which
     * sendLoadingCommand ignores.
     */
    private String confirmCommand(String id) {
        return switch (dialog) {
            case DELETE -> "lootrun map delete " + id;
            case ADMIN_RESET -> "lootrun map admin_reset " + id;
            case PLAYER_RESET -> "lootrun map player_reset " + id;
            default -> "";
        };
    }

    private void openRename(LootRunNetwork.CustomMapSlotData slot) { dialogSlot = slot; dialog = Dialog.RENAME; rebuildButtons(); }
    private void openConfirm(Dialog next, LootRunNetwork.CustomMapSlotData slot) { dialogSlot = slot; dialog = next; rebuildButtons(); }
    /**
     * For a custom slot, the info id is the slot id. For a dimension it is the dimension id held
     * in entry.id.
     */
    private void openInfo(MapEntry entry) { dialogSlot = entry.slot; dialogInfoId = entry.slot == null ? entry.id : entry.slot.id(); dialogInfoName = entry.name; dialogInfoIcon = entry.iconItem == null ? "" : entry.iconItem; dialogInfoCustom = entry.slot != null; dialogInfoGameMode = entry.gameMode; dialog = Dialog.INFO; rebuildButtons(); }

    /**
     * Opens the item picker for a dimension and sends the existing summary and description
     * unchanged along with the chosen icon. Custom slots and null entries are ignored.
     */
    private void chooseDimensionIcon(MapEntry entry) {
        if (entry == null || entry.slot != null) {
            return;
        }
        this.f_96541_.m_91152_(RegistryPickerScreen.item(this, selected -> LootRunNetwork.updateMapInfo(false, entry.id, entry.summary, entry.description, selected)));
    }

    /**
     * These read the selected entry, not dialogSlot. That works because clicks go only to the
     * dialog's widgets while it is open, so the selection cannot change.
     */
    private String dialogInfoShort() { MapEntry entry = selectedEntry(); return entry == null ? "" : entry.slot != null ? entry.slot.shortInfo() : entry.summary; }
    private String dialogInfoDescription() { MapEntry entry = selectedEntry(); return entry == null ? "" : entry.description; }
    /**
     * A duration of zero or less shows as an empty box, which again means a duration of 0 when
     * saved.
     */
    private String dialogInfoDurationText() { MapEntry entry = selectedEntry(); return entry == null || entry.raidDurationMinutes <= 0 ? "" : String.valueOf(entry.raidDurationMinutes); }
    // Line breaks are shown as a literal "\n" while editing in the single-line box
    private String toEditable(String value) { return value == null ? "" : value.replace("\r", "").replace("\n", "\\n"); }
    /**
     * Reverses toEditable: a typed "\n" becomes a real line break, and the surrounding whitespace is
     * stripped.
     */
    private String fromEditable(String value) { return value == null ? "" : value.replace("\\n", "\n").strip(); }
    /**
     * A null box, as when the duration box was never built, reads as empty.
     */
    private String value(EditBox box) { return box == null ? "" : box.m_94155_(); }

    /**
     * Examples: "" gives 0, "45" gives 45, "250" gives 180. If parsing fails, the result is 0.
     */
    private int durationMinutes(EditBox box) {
        String value = value(box).trim();
        if (value.isBlank()) return 0;
        try { return Math.max(0, Math.min(180, Integer.parseInt(value))); } catch (NumberFormatException ignored) { return 0; }
    }

    private Component gameModeLabel() {
        return Text.tr(Text.key("map_terminal.info.game_mode_value"), Text.tr(Text.key("map_terminal.game_mode." + dialogInfoGameMode)));
    }

    /**
     * Resets every dialog field and rebuilds, so the next dialog starts clean and the normal
     * widgets come back.
     */
    private void closeDialog() { dialog = Dialog.NONE; dialogSlot = null; renameBox = null; infoShortBox = null; infoDescriptionBox = null; infoDurationBox = null; dialogInfoId = ""; dialogInfoName = ""; dialogInfoIcon = ""; dialogInfoCustom = false; rebuildButtons(); }

    /**
     * Both source lists are fixed after construction, so the cache only has to change with the
     * tab. Switching back builds a new list that is equal to the old one.
     */
    private List<MapEntry> entries() {
        if (cachedTab == tab) return cachedEntries;
        List<MapEntry> out = new ArrayList<>();
        if (tab == Tab.ENTERABLE) {
            out.addAll(detectedMaps);
            cachedTab = tab;
            cachedEntries = out;
            return cachedEntries;
        }
        for (LootRunNetwork.CustomMapSlotData slot : customMaps) out.add(entry(slot));
        cachedTab = tab;
        cachedEntries = out;
        return cachedEntries;
    }

    /**
     * Clamps selected into range as a side effect. Callers can therefore index with it right after
     * calling this.
     */
    private MapEntry selectedEntry() { List<MapEntry> entries = entries(); if (entries.isEmpty()) return null; selected = clamp(selected, 0, entries.size() - 1); return entries.get(selected); }
    /**
     * Builds a LIBRARY card. Its id is the slot's dimension id, while the slot id serves as the
     * texture key. A blank short info is replaced by a translated line built from the status and
     * the number of extraction points.
     */
    private MapEntry entry(LootRunNetwork.CustomMapSlotData slot) { MapStatus status = status(slot); String fallback = Text.tr(Text.key("map_terminal.card.custom_info"), Text.tr(Text.key("map_terminal.status." + status.key)), slot.extractionPointCount()).getString(); String summary = slot.shortInfo() == null || slot.shortInfo().isBlank() ? fallback : slot.shortInfo(); return new MapEntry(slot.dimensionId(), slot.displayName(), summary, slot.description() == null ? "" : slot.description(), status.key, status.enterable, customIcon(slot), slot, slot.id(), "", slot.raidDurationMinutes(), slot.gameMode()); }

    /**
     * The first matching rule wins. For example, a disabled slot with no spawn points reports
     * "disabled", not "missing_spawn". Only "warning" and "enterable" allow entry.
     */
    private MapStatus status(LootRunNetwork.CustomMapSlotData slot) {
        if (!slot.enabled()) return new MapStatus("disabled", false);
        if ("delete_pending".equals(slot.status())) return new MapStatus("delete_pending", false);
        if (slot.restartRequired()) return new MapStatus("restart_required", false);
        if (slot.spawnPointCount() <= 0) return new MapStatus("missing_spawn", false);
        // A missing extraction point only blocks entry when the slot's extraction mode needs
        // configured points.
        if (ExtractionMode.byId(slot.extractionMode()).requiresConfiguredPoints() && slot.extractionPointCount() <= 0) return new MapStatus("missing_extraction", false);
        if (slot.warning() != null && !slot.warning().isBlank()) return new MapStatus("warning", true);
        return new MapStatus("enterable", true);
    }

    private boolean editableMap(LootRunNetwork.CustomMapSlotData slot) { return slot != null && slot.enabled() && !slot.restartRequired() && !"delete_pending".equals(slot.status()); }

    /**
     * Layout is recomputed every frame, so a resize moves the drawing at once, even before the
     * buttons are rebuilt.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics); layout();
        // With a dialog open, only the dialog and its widgets are drawn. The panel, list and
        // tooltip are skipped.
        if (dialog != Dialog.NONE) { renderDialog(graphics); super.m_88315_(graphics, mouseX, mouseY, partialTick); return; }
        TerminalUiStyle.drawPanel(graphics, left, top, panelW, panelH);
        TerminalUiStyle.drawFooter(graphics, left, footerY, panelW, panelH - (footerY - top));
        graphics.m_280614_(this.f_96547_, this.f_96539_, left + 12, top + 7, -13684945, false);
        if (customEditable) {
            Component mode = Text.tr(Text.key(editMode ? "map_terminal.mode.editing" : "map_terminal.mode.viewing"));
            graphics.m_280614_(this.f_96547_, mode, left + panelW / 2 - this.f_96547_.m_92852_(mode) / 2, top + 8, editMode ? -6661632 : -11184811, false);
        }
        // The underline is a 2 px bar just below the active tab. Its x comes from the same width
        // logic that placed the tab buttons.
        int underlineX = tabUnderlineX(); int underlineW = tabButtonWidth(tab);
        graphics.m_280509_(underlineX, tabY + 18, underlineX + underlineW, tabY + 20, 0xFFFFFFFF);
        // The difficulty tooltip is drawn last, so it sits above the widgets.
        renderList(graphics, mouseX, mouseY); renderDetails(graphics, mouseX, mouseY); super.m_88315_(graphics, mouseX, mouseY, partialTick); renderDifficultyTooltip(graphics, mouseX, mouseY);
    }

    /**
     * Draws only the rows that touch the viewport, clipped to the list box, then the scrollbar.
     */
    private void renderList(GuiGraphics graphics, int mouseX, int mouseY) {
        List<MapEntry> entries = entries();
        TerminalUiStyle.drawContent(graphics, listX, listY, listW, listH);
        if (entries.isEmpty()) { renderEmpty(graphics); return; }
        // Scroll is clamped here as well as on input, so a shrinking window cannot leave the list
        // scrolled past its end.
        int contentH = listContentHeight(entries.size()); listScrollPx = clamp(listScrollPx, 0, maxListScroll(entries.size()));
        graphics.m_280588_(listX, listY, listX + listW, listY + listH);
        // Visible range example: with scroll 50 and listH 134, first = 50 / 38 = 1 and last = (50
        // + 134 + 38) / 38 = 5, capped at the last index.
        int first = Math.max(0, listScrollPx / (CARD_H + CARD_GAP)); int last = Math.min(entries.size() - 1, (listScrollPx + listH + CARD_H + CARD_GAP) / (CARD_H + CARD_GAP));
        for (int index = first; index <= last; index++) {
            // The card is 8 px narrower than the padded list, which leaves room for the scrollbar
            // on the right.
            MapEntry entry = entries.get(index); int y = listY + LIST_PAD_Y + index * (CARD_H + CARD_GAP) - listScrollPx; int cardX = listX + LIST_PAD_X; int cardW = listW - LIST_PAD_X * 2 - 8;
            boolean hover = mouseX >= cardX && mouseX <= cardX + cardW && mouseY >= y && mouseY <= y + CARD_H;
            renderCard(graphics, entry, cardX, y, cardW, CARD_H, index == selected, hover);
        }
        graphics.m_280618_();
        renderPixelScrollbar(graphics, listX + listW - 8, listY + 4, listH - 8, contentH, listH, listScrollPx);
    }

    /**
     * When a texture key is present but no texture was registered, for example because of bad icon
     * bytes, the card falls back to the item icon.
     */
    private void renderCard(GuiGraphics graphics, MapEntry entry, int x, int y, int w, int h, boolean selected, boolean hover) {
        TerminalUiStyle.drawRow(graphics, x, y, w, h, selected, hover);
        int iconX = x + 8; int iconY = y + (h - ICON_SIZE) / 2;
        graphics.m_280509_(iconX, iconY, iconX + ICON_SIZE, iconY + ICON_SIZE, -3750202);
        TerminalUiStyle.border(graphics, iconX, iconY, ICON_SIZE, ICON_SIZE, -11184811);
        if (entry.textureKey != null) {
            ResourceLocation texture = customTextures.get(entry.textureKey);
            if (texture != null) graphics.m_280163_(texture, iconX + 3, iconY + 3, 0, 0, 18, 18, 64, 64);
            else graphics.m_280480_(entry.icon, iconX + 4, iconY + 4);
        } else graphics.m_280480_(entry.icon, iconX + 4, iconY + 4);
        // Name and summary are cut with "..." to fit between the icon and the right padding. The
        // summary colour comes from the status key.
        int tx = iconX + ICON_SIZE + 9; int textRight = x + w - 9;
        graphics.m_280056_(this.f_96547_, trim(entry.name, textRight - tx), tx, y + 7, -13684945, false);
        graphics.m_280056_(this.f_96547_, trim(entry.summary, textRight - tx), tx, y + 21, statusColor(entry.statusKey), false);
    }

    /**
     * Clamps the detail scroll to the current entry's height, then draws its content clipped to
     * the pane.
     */
    private void renderDetails(GuiGraphics graphics, int mouseX, int mouseY) {
        TerminalUiStyle.drawContent(graphics, detailX, detailY, detailW, detailH);
        MapEntry entry = selectedEntry(); if (entry == null) return;
        detailScroll = clamp(detailScroll, 0, maxDetailScroll(entry));
        graphics.m_280588_(detailX, detailY, detailX + detailW, detailY + detailH);
        int x = detailContentX(); int y = detailContentTop();
        renderRaidSetupDetails(graphics, entry, x, y, mouseX, mouseY);
        graphics.m_280618_();
        renderDetailScrollbar(graphics, entry);
    }

    /**
     * The order and gaps here are the reference that detailContentHeight, difficultyButtonY and
     * timeButtonY repeat.
     */
    private void renderRaidSetupDetails(GuiGraphics graphics, MapEntry entry, int x, int y, int mouseX, int mouseY) {
        graphics.m_280614_(this.f_96547_, Text.tr(Text.key("map_terminal.detail.map_name")), x, y, -11184811, false);
        y += this.f_96547_.f_92714_ + DETAIL_LABEL_VALUE_GAP;
        graphics.m_280056_(this.f_96547_, trim(entry.name, detailW - DETAIL_PAD_X * 3), x, y, -6661632, false);
        y += this.f_96547_.f_92714_ + DETAIL_SECTION_GAP;

        graphics.m_280614_(this.f_96547_, Text.tr(Text.key("map_terminal.difficulty.title")), x, y, -11184811, false);
        y += this.f_96547_.f_92714_ + DETAIL_LABEL_CONTROL_GAP;
        y = renderDifficultyChoices(graphics, x, y, mouseX, mouseY);
        y += DETAIL_CONTROL_SECTION_GAP;

        graphics.m_280614_(this.f_96547_, Text.tr(Text.key("map_terminal.time.title")), x, y, -11184811, false);
        y += this.f_96547_.f_92714_ + DETAIL_LABEL_CONTROL_GAP;
        y = renderTimeChoices(graphics, x, y, mouseX, mouseY);
        y += DETAIL_SECTION_GAP;

        // Raid duration is shown only for custom slots. Zero or less shows the default-duration
        // text.
        if (entry.slot != null) {
            graphics.m_280614_(this.f_96547_, Text.tr(Text.key("map_terminal.detail.raid_duration")), x, y, -11184811, false);
            y += this.f_96547_.f_92714_ + DETAIL_LABEL_VALUE_GAP;
            Component duration = entry.raidDurationMinutes > 0
                    ? Text.tr(Text.key("map_terminal.detail.raid_duration_custom"), entry.raidDurationMinutes)
                    : Text.tr(Text.key("map_terminal.detail.raid_duration_default"));
            graphics.m_280056_(this.f_96547_, trim(duration.getString(), detailW - DETAIL_PAD_X * 3), x, y, -13684945, false);
            y += this.f_96547_.f_92714_ + DETAIL_SECTION_GAP;
        }
        graphics.m_280614_(this.f_96547_, Text.tr(Text.key("map_terminal.detail.description_title")), x, y, -11184811, false);
        y += this.f_96547_.f_92714_ + DETAIL_DESCRIPTION_GAP;
        drawMapDescription(graphics, entry, x, y);
    }

    /**
     * Buttons are drawn side by side with equal width. A button counts as hovered only while the
     * cursor is also inside the detail pane, so a button scrolled under the clip edge does not
     * highlight. Returns the y just below the row.
     */
    private int renderDifficultyChoices(GuiGraphics graphics, int x, int y, int mouseX, int mouseY) {
        int gap = difficultyGap(); int buttonW = difficultyButtonWidth(x); int i = 0;
        for (RaidDifficultyOption difficulty : RaidDifficultyOption.values()) {
            int bx = x + i * (buttonW + gap);
            boolean hover = mouseX >= bx && mouseX <= bx + buttonW && mouseY >= y && mouseY <= y + DIFFICULTY_BUTTON_H && mouseX >= detailX && mouseX <= detailX + detailW && mouseY >= detailY && mouseY <= detailY + detailH;
            boolean selected = difficulty == selectedDifficulty;
            graphics.m_280509_(bx, y, bx + buttonW, y + DIFFICULTY_BUTTON_H, selected ? difficulty.color : hover ? -6118752 : -7368819);
            graphics.m_280509_(bx + 1, y + 1, bx + buttonW - 1, y + DIFFICULTY_BUTTON_H - 1, selected ? -4342342 : hover ? -2697514 : -6250338);
            String label = String.valueOf(difficulty.level);
            graphics.m_280056_(this.f_96547_, label, bx + (buttonW - this.f_96547_.m_92895_(label)) / 2, y + 6, -13684945, false);
            i++;
        }
        return y + DIFFICULTY_BUTTON_H;
    }

    /**
     * Two buttons share the free width, clamped to 56..92 px. Example: with 154 px available, (154
     * - 8) / 2 = 73.
     */
    private int renderTimeChoices(GuiGraphics graphics, int x, int y, int mouseX, int mouseY) {
        int gap = 8; int available = Math.max(80, detailX + detailW - x - DETAIL_PAD_X); int buttonW = Math.min(92, Math.max(56, (available - gap) / 2)); int i = 0;
        for (RaidTime time : RaidTime.values()) {
            int bx = x + i * (buttonW + gap);
            boolean hover = mouseX >= bx && mouseX <= bx + buttonW && mouseY >= y && mouseY <= y + DIFFICULTY_BUTTON_H && mouseX >= detailX && mouseX <= detailX + detailW && mouseY >= detailY && mouseY <= detailY + detailH;
            boolean selected = time == selectedTime;
            graphics.m_280509_(bx, y, bx + buttonW, y + DIFFICULTY_BUTTON_H, selected ? 0xFFFFFFFF : hover ? -6118752 : -7368819);
            graphics.m_280509_(bx + 1, y + 1, bx + buttonW - 1, y + DIFFICULTY_BUTTON_H - 1, selected ? -4342342 : hover ? -2697514 : -6250338);
            Component label = Text.tr(Text.key("map_terminal.time." + time.key));
            graphics.m_280056_(this.f_96547_, trim(label.getString(), buttonW - 8), bx + 4, y + 6, -13684945, false);
            i++;
        }
        return y + DIFFICULTY_BUTTON_H;
    }

    /**
     * Each wrapped line advances by the font line height plus 5. The wrap width keeps 18 px clear
     * of the pane's right edge, but is never less than 30.
     */
    private int drawWrapped(GuiGraphics graphics, Component text, int x, int y, int color) {
        int max = Math.max(30, detailX + detailW - x - 18); for (FormattedCharSequence line : this.f_96547_.m_92923_(text, max)) { graphics.m_280649_(this.f_96547_, line, x, y, color, false); y += this.f_96547_.f_92714_ + 5; } return y;
    }

    /**
     * Splitting on line breaks with limit -1 keeps empty paragraphs, including trailing ones. Each
     * empty paragraph adds a slightly shorter blank line instead of wrapped text.
     */
    private int drawMapDescription(GuiGraphics graphics, MapEntry entry, int x, int y) {
        String description = mapDescription(entry).getString();
        if (description.isBlank()) return y;
        for (String paragraph : description.split("\\R", -1)) {
            if (paragraph.isBlank()) {
                y += this.f_96547_.f_92714_ - 1;
            } else {
                y = drawWrapped(graphics, Component.m_237113_(paragraph), x, y, -13684945);
            }
        }
        return y;
    }

    /**
     * Predicts the drawn height from the same steps as the renderer, with the pad at the top and
     * bottom. maxDetailScroll depends on it, so leaving out a step would cut off the end of the
     * description.
     */
    private int detailContentHeight(MapEntry entry) {
        if (entry == null) return 0;
        int x = detailContentX();
        int y = DETAIL_PAD_Y;
        y += this.f_96547_.f_92714_ + DETAIL_LABEL_VALUE_GAP;
        y += this.f_96547_.f_92714_ + DETAIL_SECTION_GAP;
        y += this.f_96547_.f_92714_ + DETAIL_LABEL_CONTROL_GAP;
        y += DIFFICULTY_BUTTON_H + DETAIL_CONTROL_SECTION_GAP;
        y += this.f_96547_.f_92714_ + DETAIL_LABEL_CONTROL_GAP;
        y += DIFFICULTY_BUTTON_H + DETAIL_SECTION_GAP;
        if (entry.slot != null) {
            y += this.f_96547_.f_92714_ + DETAIL_LABEL_VALUE_GAP;
            y += this.f_96547_.f_92714_ + DETAIL_SECTION_GAP;
        }
        y += this.f_96547_.f_92714_ + DETAIL_DESCRIPTION_GAP;
        y += mapDescriptionHeight(entry, x);
        return y + DETAIL_BOTTOM_PAD;
    }

    /**
     * Counts at least one line, even when wrapping returns none.
     */
    private int wrappedHeight(Component text, int x) {
        int max = Math.max(30, detailX + detailW - x - 18);
        return Math.max(this.f_96547_.f_92714_ + 5, this.f_96547_.m_92923_(text, max).size() * (this.f_96547_.f_92714_ + 5));
    }

    /**
     * Must follow drawMapDescription paragraph by paragraph so that the scroll range matches what
     * is drawn.
     */
    private int mapDescriptionHeight(MapEntry entry, int x) {
        String description = mapDescription(entry).getString();
        if (description.isBlank()) return 0;
        int height = 0;
        for (String paragraph : description.split("\\R", -1)) {
            height += paragraph.isBlank() ? this.f_96547_.f_92714_ - 1 : wrappedHeight(Component.m_237113_(paragraph), x);
        }
        return height;
    }

    /**
     * A stored description wins. Otherwise the key
     * "lootrun.map_terminal.description.<namespace>.<path>" is tried. A translation that comes
     * back equal to its key means there is none, so the result is empty.
     */
    private Component mapDescription(MapEntry entry) {
        if (entry == null) return Component.m_237119_();
        String description = entry.description == null ? "" : entry.description.strip();
        if (!description.isBlank()) return Component.m_237113_(description);
        ResourceLocation id = ResourceLocation.m_135820_(entry.id);
        if (id == null) return Component.m_237119_();
        String key = "lootrun.map_terminal.description." + id.m_135827_() + "." + id.m_135815_();
        Component translated = Component.m_237115_(key);
        return key.equals(translated.getString()) ? Component.m_237119_() : translated;
    }

    private int maxDetailScroll(MapEntry entry) { return Math.max(0, detailContentHeight(entry) - detailH); }
    private int detailContentX() { return detailX + DETAIL_PAD_X; }
    private int detailContentTop() { return detailY + DETAIL_PAD_Y - detailScroll; }
    /**
     * The sum of the name label, the name value and the difficulty label steps from
     * renderRaidSetupDetails, measured from the scrolled content top.
     */
    private int difficultyButtonY() { return detailContentTop() + this.f_96547_.f_92714_ + DETAIL_LABEL_VALUE_GAP + this.f_96547_.f_92714_ + DETAIL_SECTION_GAP + this.f_96547_.f_92714_ + DETAIL_LABEL_CONTROL_GAP; }
    /**
     * Adds the difficulty row, its section gap and the time label to reach the time buttons.
     */
    private int timeButtonY() { return difficultyButtonY() + DIFFICULTY_BUTTON_H + DETAIL_CONTROL_SECTION_GAP + this.f_96547_.f_92714_ + DETAIL_LABEL_CONTROL_GAP; }
    private int difficultyGap() { return 6; }
    /**
     * Five equal buttons sharing the available width, clamped to 20..32 px. Example: with 154 px
     * available, (154 - 24) / 5 = 26.
     */
    private int difficultyButtonWidth(int x) { int count = RaidDifficultyOption.values().length; int available = Math.max(80, detailX + detailW - x - DETAIL_PAD_X); return Math.min(32, Math.max(20, (available - difficultyGap() * (count - 1)) / count)); }

    /**
     * Repeats the row geometry of renderDifficultyChoices. Clicks outside the detail pane are
     * rejected, so a row that is scrolled out of view cannot be picked.
     */
    private RaidDifficultyOption clickedDifficulty(double mouseX, double mouseY) {
        MapEntry entry = selectedEntry();
        if (entry == null) return null;
        if (mouseX < detailX || mouseX > detailX + detailW || mouseY < detailY || mouseY > detailY + detailH) return null;
        int x = detailContentX(); int y = difficultyButtonY();
        int buttonW = difficultyButtonWidth(x); int gap = difficultyGap(); int i = 0;
        for (RaidDifficultyOption difficulty : RaidDifficultyOption.values()) {
            int bx = x + i * (buttonW + gap);
            if (mouseX >= bx && mouseX <= bx + buttonW && mouseY >= y && mouseY <= y + DIFFICULTY_BUTTON_H) return difficulty;
            i++;
        }
        return null;
    }

    private RaidDifficultyOption hoveredDifficulty(double mouseX, double mouseY) { return clickedDifficulty(mouseX, mouseY); }

    /**
     * Shows the level, its multiplier label and a description while the cursor is over a
     * difficulty button. It is suppressed while a dialog is open.
     */
    private void renderDifficultyTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        if (dialog != Dialog.NONE) return;
        RaidDifficultyOption difficulty = hoveredDifficulty(mouseX, mouseY);
        if (difficulty == null) return;
        List<Component> lines = List.of(
                Text.tr(Text.key("map_terminal.difficulty.selected"), difficulty.level, difficulty.multiplierLabel()),
                Text.tr(Text.key("map_terminal.difficulty.desc." + difficulty.key))
        );
        graphics.m_280677_(this.f_96547_, lines, Optional.empty(), mouseX, mouseY);
    }

    /**
     * Same button widths as renderTimeChoices, placed at timeButtonY.
     */
    private RaidTime clickedTime(double mouseX, double mouseY) {
        MapEntry entry = selectedEntry();
        if (entry == null) return null;
        if (mouseX < detailX || mouseX > detailX + detailW || mouseY < detailY || mouseY > detailY + detailH) return null;
        int x = detailContentX(); int y = timeButtonY();
        int gap = 8; int available = Math.max(80, detailX + detailW - x - DETAIL_PAD_X); int buttonW = Math.min(92, Math.max(56, (available - gap) / 2)); int i = 0;
        for (RaidTime time : RaidTime.values()) {
            int bx = x + i * (buttonW + gap);
            if (mouseX >= bx && mouseX <= bx + buttonW && mouseY >= y && mouseY <= y + DIFFICULTY_BUTTON_H) return time;
            i++;
        }
        return null;
    }

    private void renderDetailScrollbar(GuiGraphics graphics, MapEntry entry) { renderPixelScrollbar(graphics, detailX + detailW - 8, detailY + 4, detailH - 8, detailContentHeight(entry), detailH, detailScroll); }

    /**
     * The empty message depends on the tab. On the enterable tab it also depends on whether the
     * viewer can edit.
     */
    private void renderEmpty(GuiGraphics graphics) {
        String key = switch (tab) { case ENTERABLE -> customEditable ? "map_terminal.empty.enterable_admin" : "map_terminal.empty.enterable_player"; case LIBRARY -> "map_terminal.empty.library"; };
        drawWrapped(graphics, Text.tr(Text.key(key)), listX + 18, listY + 22, -13684945);
    }

    /**
     * Darkens the whole screen behind the dialog panel. The text positions here must line up with
     * the widgets from buildDialogButtons.
     */
    private void renderDialog(GuiGraphics graphics) {
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0x88000000);
        int w = dialogWidth(); int h = dialogHeight(); int x = (this.f_96543_ - w) / 2; int y = (this.f_96544_ - h) / 2;
        TerminalUiStyle.drawPanel(graphics, x, y, w, h);
        if (dialog == Dialog.RENAME) {
            graphics.m_280614_(this.f_96547_, Text.tr(Text.key("map_terminal.rename.title")), x + 18, y + 12, -13684945, false);
            graphics.m_280056_(this.f_96547_, trim(Text.tr(Text.key("map_terminal.rename.current"), dialogSlot == null ? "" : dialogSlot.displayName()).getString(), w - 36), x + 18, y + 36, -13684945, false);
            graphics.m_280614_(this.f_96547_, Text.tr(Text.key("map_terminal.input_hint")), x + 18, y + 88, -11184811, false);
            return;
        }
        if (dialog == Dialog.INFO) {
            graphics.m_280614_(this.f_96547_, Text.tr(Text.key("map_terminal.info.title")), x + 18, y + 12, -13684945, false);
            graphics.m_280056_(this.f_96547_, trim(dialogInfoName, w - 36), x + 18, y + 30, -13684945, false);
            graphics.m_280614_(this.f_96547_, Text.tr(Text.key("map_terminal.info.short")), x + 18, y + 38, -11184811, false);
            graphics.m_280614_(this.f_96547_, Text.tr(Text.key("map_terminal.info.description")), x + 18, y + 86, -11184811, false);
            if (dialogInfoCustom) {
                graphics.m_280614_(this.f_96547_, Text.tr(Text.key("map_terminal.info.raid_duration_minutes")), x + 18, y + 122, -11184811, false);
                graphics.m_280614_(this.f_96547_, Text.tr(Text.key("map_terminal.info.raid_duration_hint")), x + 146, y + 138, -11184811, false);
                graphics.m_280614_(this.f_96547_, Text.tr(Text.key("map_terminal.info.game_mode")), x + 18, y + 154, -11184811, false);
                graphics.m_280614_(this.f_96547_, Text.tr(Text.key("map_terminal.info.newline_hint")), x + 210, y + 170, -11184811, false);
            } else graphics.m_280614_(this.f_96547_, Text.tr(Text.key("map_terminal.info.newline_hint")), x + 18, y + 124, -11184811, false);
            return;
        }
        graphics.m_280614_(this.f_96547_, Text.tr(Text.key(dialogTitleKey()), dialogSlot == null ? "" : dialogSlot.displayName()), x + 18, y + 16, -13684945, false);
        graphics.m_280614_(this.f_96547_, Text.tr(Text.key(dialogWarningKey())), x + 18, y + 44, -6661632, false);
    }

    /**
     * Title and warning keys for the confirmation dialogs. The default branches fall back to the
     * rename texts.
     */
    private String dialogTitleKey() { return switch (dialog) { case DELETE -> "map_terminal.delete.title"; case ADMIN_RESET -> "map_terminal.admin_reset.title"; case PLAYER_RESET -> "map_terminal.player_reset.title"; default -> "map_terminal.rename.title"; }; }
    private String dialogWarningKey() { return switch (dialog) { case DELETE -> "map_terminal.delete.warning"; case ADMIN_RESET -> "map_terminal.admin_reset.warning"; case PLAYER_RESET -> "map_terminal.player_reset.warning"; default -> "map_terminal.input_hint"; }; }
    /**
     * Base sizes shrink to the screen minus 24 px, but never below 220 wide and 110 high.
     */
    private int dialogWidth() { int base = dialog == Dialog.INFO ? 440 : dialog == Dialog.RENAME ? 340 : 380; return Math.min(base, Math.max(220, this.f_96543_ - 24)); }
    private int dialogHeight() { int base = dialog == Dialog.INFO ? (dialogInfoCustom ? 228 : 170) : dialog == Dialog.RENAME ? 132 : 126; return Math.min(base, Math.max(110, this.f_96544_ - 24)); }

    /**
     * Order: dialog widgets, then a scrollbar grab, then a list row, then the difficulty and time
     * pickers, then the inherited handling.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (dialog != Dialog.NONE) return super.m_6375_(mouseX, mouseY, button);
        if (button == 0 && handleScrollbarPress(mouseX, mouseY)) return true;
        if (button == 0 && mouseX >= listX && mouseX <= listX + listW && mouseY >= listY && mouseY <= listY + listH) {
            // Row math example: with no scroll, a click 50 px below listY gives relativeY 44, so
            // row 1 at local offset 6. A local offset of 35..37 falls in the gap and selects
            // nothing.
            int relativeY = (int) mouseY - listY - LIST_PAD_Y + listScrollPx; if (relativeY < 0) return super.m_6375_(mouseX, mouseY, button);
            int row = relativeY / (CARD_H + CARD_GAP); int localY = relativeY % (CARD_H + CARD_GAP);
            // Selecting a row resets the detail scroll and rebuilds, because the footer actions
            // depend on the selected entry.
            if (localY <= CARD_H && row >= 0 && row < entries().size()) { selected = row; detailScroll = 0; rebuildButtons(); return true; }
        }
        if (button == 0) {
            RaidDifficultyOption difficulty = clickedDifficulty(mouseX, mouseY);
            if (difficulty != null) { selectedDifficulty = difficulty; return true; }
            RaidTime time = clickedTime(mouseX, mouseY);
            if (time != null) { selectedTime = time; return true; }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * While a scrollbar is grabbed, only the cursor's y matters. The drag delta is not used.
     */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) { if (button == 0 && scrollDrag != ScrollTarget.NONE) { updateScrollbarDrag(mouseY); return true; } return super.m_7979_(mouseX, mouseY, button, dragX, dragY); }

    /**
     * Releasing the left button ends any scrollbar grab.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) { if (button == 0 && scrollDrag != ScrollTarget.NONE) { scrollDrag = ScrollTarget.NONE; return true; } return super.m_6348_(mouseX, mouseY, button); }

    /**
     * Each wheel notch moves the pane under the cursor by 18 px, whatever the size of delta. With
     * a dialog open, the event is consumed and nothing scrolls.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (dialog != Dialog.NONE) return true;
        if (mouseX >= listX && mouseX <= listX + listW && mouseY >= listY && mouseY <= listY + listH) { listScrollPx = clamp(listScrollPx - (int) Math.signum(delta) * 18, 0, maxListScroll(entries().size())); return true; }
        if (mouseX >= detailX && mouseX <= detailX + detailW && mouseY >= detailY && mouseY <= detailY + detailH) { detailScroll = clamp(detailScroll - (int) Math.signum(delta) * 18, 0, maxDetailScroll(selectedEntry())); return true; }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    /**
     * Key code 256 is GLFW escape. With a dialog open it closes only the dialog, not the screen.
     */
    @Override public boolean m_7933_(int keyCode, int scanCode, int modifiers) { if (dialog != Dialog.NONE && keyCode == 256) { closeDialog(); return true; } return super.m_7933_(keyCode, scanCode, modifiers); }
    @Override public boolean m_7043_() { return false; }
    /**
     * Example: 5 cards give 12 + 170 + 16 = 198 px. With listH 134, maxListScroll is 64.
     */
    private int listContentHeight(int size) { if (size <= 0) return 0; return LIST_PAD_Y * 2 + size * CARD_H + (size - 1) * CARD_GAP; }
    private int maxListScroll(int size) { return Math.max(0, listContentHeight(size) - listH); }
    /**
     * Walks the tabs with the same width and gap used to place the tab buttons, and stops at the
     * active one.
     */
    private int tabUnderlineX() { int x = tabX; for (Tab value : Tab.values()) { if (value == tab) return x; x += tabButtonWidth(value) + tabGap; } return tabX; }
    private int tabButtonWidth(Tab value) { return Math.min(tabW, buttonWidth(Text.tr(Text.key("map_terminal.tab." + value.key)), 16, tabW)); }
    /**
     * Nothing is drawn when the content fits. The range passed on is kept at least 1.
     */
    private void renderPixelScrollbar(GuiGraphics graphics, int x, int y, int h, int contentH, int viewportH, int scroll) { if (contentH <= viewportH) return; TerminalUiStyle.drawScrollbar(graphics, x, y, h, scroll, Math.max(1, contentH - viewportH)); }
    private boolean handleScrollbarPress(double mouseX, double mouseY) {
        // The list scrollbar is checked first, so where the two areas overlap the list wins. The
        // hit box is 10 px wide and starts 2 px left of the drawn bar.
        if (insideScrollbar(mouseX, mouseY, listX + listW - 10, listY + 4, 10, listH - 8, listContentHeight(entries().size()), listH)) { scrollDrag = ScrollTarget.LIST; updateScrollbarDrag(mouseY); return true; }
        // The detail bar is tested against the selected entry's height, so it is only grabbable
        // when that entry overflows the pane.
        MapEntry entry = selectedEntry();
        if (insideScrollbar(mouseX, mouseY, detailX + detailW - 10, detailY + 4, 10, detailH - 8, detailContentHeight(entry), detailH)) { scrollDrag = ScrollTarget.DETAIL; updateScrollbarDrag(mouseY); return true; }
        return false;
    }
    private boolean insideScrollbar(double mouseX, double mouseY, int x, int y, int w, int h, int contentH, int viewportH) { return contentH > viewportH && mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h; }
    private void updateScrollbarDrag(double mouseY) { if (scrollDrag == ScrollTarget.LIST) listScrollPx = scrollbarValue(mouseY, listY + 4, listH - 8, listContentHeight(entries().size()), listH); else if (scrollDrag == ScrollTarget.DETAIL) detailScroll = scrollbarValue(mouseY, detailY + 4, detailH - 8, detailContentHeight(selectedEntry()), detailH); }
    /**
     * Maps the cursor to an offset, with the thumb centred on the cursor. Example: h 126, viewport
     * 134, content 198 give thumb 85, track 41 and max 64; a cursor 60 px down gives (60 - 42) *
     * 64 / 41 = 28.
     */
    private int scrollbarValue(double mouseY, int y, int h, int contentH, int viewportH) { int max = Math.max(0, contentH - viewportH); if (max <= 0) return 0; int thumb = Math.max(18, h * viewportH / Math.max(1, contentH)); int track = Math.max(1, h - thumb); int local = (int) Math.round(mouseY) - y - thumb / 2; return clamp(local * max / track, 0, max); }

    /**
     * Ignores entries that cannot be entered, then starts the raid with the difficulty chosen in
     * the detail pane.
     */
    private void startSelectedRaid(MapEntry entry) {
        if (entry == null || !entry.enterable) {
            return;
        }
        startRaid(entry, selectedDifficulty);
    }

    /**
     * Custom slots request entry by their dimension id, and built-in dimensions by entry.id. Both
     * send the difficulty level and the selected time key.
     */
    private void startRaid(MapEntry entry, RaidDifficultyOption difficulty) {
        if (entry.slot != null) {
            LootRunNetwork.requestRaidEntry(entry.slot.dimensionId(), difficulty.level, timeArgument(entry));
        } else {
            startDimension(entry, difficulty);
        }
    }

    private void startDimension(MapEntry entry, RaidDifficultyOption difficulty) {
        LootRunNetwork.requestRaidEntry(entry.id, difficulty.level, timeArgument(entry));
    }

    /**
     * Returns the selected time key ("day" or "night"). The "default" text is returned only for a
     * null entry.
     */
    private String timeArgument(MapEntry entry) {
        return entry == null ? "default" : selectedTime.key;
    }

    /**
     * Each send helper does nothing unless the client, the player and the connection field are all
     * non-null.
     */
    private void sendCommand(String command) { if (this.f_96541_ != null && this.f_96541_.f_91074_ != null && this.f_96541_.f_91074_.f_108617_ != null) this.f_96541_.f_91074_.f_108617_.m_246623_(command); }
    /**
     * The screen is closed before the command is sent.
     */
    private void sendCommandAndClose(String command) { if (this.f_96541_ != null && this.f_96541_.f_91074_ != null && this.f_96541_.f_91074_.f_108617_ != null) { this.f_96541_.m_91152_(null); this.f_96541_.f_91074_.f_108617_.m_246623_(command); } }
    /**
     * Blank commands are dropped, so the empty command produced for unknown dialogs is never sent.
     * Map loading is started on the client before the command goes out.
     */
    private void sendLoadingCommand(String command, String mapName) { if (this.f_96541_ == null || this.f_96541_.f_91074_ == null || this.f_96541_.f_91074_.f_108617_ == null || command == null || command.isBlank()) return; ClientGameData.beginMapLoading(mapName); this.f_96541_.f_91074_.f_108617_.m_246623_(command); }

    /**
     * Groups status keys into four colours: enterable, warning, blocked, and a default for any
     * unknown key.
     */
    private int statusColor(String key) {
        return switch (key) { case "enterable", "dimension" -> -15238609; case "warning", "restart_required" -> -6661632; case "missing_spawn", "missing_extraction", "disabled", "delete_pending" -> -5622989; default -> -11184811; };
    }

    /**
     * Lowercases the value and replaces every character outside a-z, 0-9 and underscore. Example:
     * "My Map-1" becomes "my_map_1". Null or blank gives "unknown".
     */
    private String safeKey(String value) { if (value == null || value.isBlank()) return "unknown"; return value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_"); }
    /**
     * The icon is checked in this order: restart required, pending deletion, enabled, and finally
     * disabled.
     */
    private ItemStack customIcon(LootRunNetwork.CustomMapSlotData slot) { if (slot.restartRequired()) return new ItemStack(Items.f_42524_); if ("delete_pending".equals(slot.status())) return new ItemStack(Items.f_42127_); return slot.enabled() ? new ItemStack(LootRunItems.EXTRACTION_TERMINAL.get()) : new ItemStack(Items.f_42522_); }

    /**
     * Registers one texture for each custom slot, under a path prefix made from its cleaned id.
     */
    private void loadCustomIcons() {
        if (this.f_96541_ == null) return;
        for (LootRunNetwork.CustomMapSlotData slot : customMaps) registerIcon(slot.id(), "lootrun_custom_map/" + safeKey(slot.id()), slot.icon());
    }

    /**
     * Skips blank keys, missing or empty bytes, and keys that are already registered, so repeated
     * setup calls do not register the same icon twice. Bytes that fail to decode are ignored, and
     * the card keeps its item icon.
     */
    private void registerIcon(String key, String texturePrefix, byte[] bytes) {
        if (key == null || key.isBlank() || bytes == null || bytes.length == 0 || customTextures.containsKey(key)) return;
        try { NativeImage image = NativeImage.m_85058_(new ByteArrayInputStream(bytes)); ResourceLocation id = this.f_96541_.m_91097_().m_118490_(texturePrefix, new DynamicTexture(image)); customTextures.put(key, id); } catch (Exception ignored) { }
    }

    /**
     * Releases every registered texture and clears the map, so that a later setup registers them
     * again.
     */
    @Override public void m_7861_() { if (this.f_96541_ != null) for (ResourceLocation texture : customTextures.values()) this.f_96541_.m_91097_().m_118513_(texture); customTextures.clear(); super.m_7861_(); }

    /**
     * Uses the translated "dimension.<namespace>.<path>" name when one exists. Otherwise it builds
     * one from the path. Example: "mymod:crystal_caves" becomes "crystal caves (mymod)", while
     * minecraft ids drop the namespace suffix.
     */
    private static String displayName(ResourceLocation id) {
        String translationKey = "dimension." + id.m_135827_() + "." + id.m_135815_();
        Component translated = Component.m_237115_(translationKey);
        String translatedText = translated.getString();
        if (!translationKey.equals(translatedText)) return translatedText;
        String path = id.m_135815_().replace('_', ' ');
        return id.m_135827_().equals("minecraft") ? path : path + " (" + id.m_135827_() + ")";
    }

    /**
     * Tries the translation "lootrun.map_terminal.summary.<namespace>.<path>". A result equal to
     * the key means there is no translation, so a generic line naming the dimension is used
     * instead.
     */
    private static String shortDimensionInfo(ResourceLocation id) {
        String key = "lootrun.map_terminal.summary." + id.m_135827_() + "." + id.m_135815_();
        Component translated = Component.m_237115_(key);
        if (!key.equals(translated.getString())) return translated.getString();
        return Text.tr(Text.key("map_terminal.card.dimension_info"), displayName(id)).getString();
    }

    /**
     * Tries the item key as a trade stack first, then as a registry item id, rejecting the item in
     * Items.f_41852_. Failing both, it picks an item from the dimension id.
     */
    private ItemStack iconStack(String itemId, ResourceLocation fallbackDimension) {
        ItemStack nbtStack = TradeConfig.stackFromKey(itemId);
        if (!nbtStack.m_41619_()) return nbtStack;
        ResourceLocation item = ResourceLocation.m_135820_(itemId == null ? "" : itemId);
        if (item != null) {
            Item registered = ForgeRegistries.ITEMS.getValue(item);
            if (registered != null && registered != Items.f_41852_) return new ItemStack(registered);
        }
        return new ItemStack(icon(fallbackDimension));
    }

    /**
     * The three minecraft dimensions each get their own item. Every other id shares one fallback
     * item.
     */
    private static Item icon(ResourceLocation id) {
        String value = id.toString().toLowerCase(Locale.ROOT);
        if (value.equals("minecraft:the_nether")) return Items.f_42048_;
        if (value.equals("minecraft:the_end")) return Items.f_42102_;
        if (value.equals("minecraft:overworld")) return Items.f_42276_;
        return Items.f_41905_;
    }

    private int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
    /**
     * Text that is too wide is cut to maxWidth minus the width of "...", and "..." is then
     * appended, so the result fits within maxWidth.
     */
    private String trim(String text, int maxWidth) { if (text == null) text = ""; if (this.f_96547_.m_92895_(text) <= maxWidth) return text; return this.f_96547_.m_92834_(text, Math.max(0, maxWidth - this.f_96547_.m_92895_("..."))) + "..."; }
    /**
     * Label width plus padding, at least 42 px and at most max.
     */
    private int buttonWidth(Component label, int padding, int max) { return Math.min(max, Math.max(42, this.f_96547_.m_92852_(label) + padding)); }
    /**
     * One list card. For dimensions, slot and textureKey are null. For custom slots, id is the
     * slot's dimension id and textureKey is the slot id.
     */
    private record MapEntry(String id, String name, String summary, String description, String statusKey, boolean enterable, ItemStack icon, LootRunNetwork.CustomMapSlotData slot, String textureKey, String iconItem, int raidDurationMinutes, String gameMode) {}
    /**
     * Status key used for colour and translation, plus whether the map may be entered.
     */
    private record MapStatus(String key, boolean enterable) {}
    /**
     * Footer button data: label, press handler, and the active flag copied onto the button.
     */
    private record FooterAction(Component label, int preferredWidth, Button.OnPress onPress, boolean active) {}
}

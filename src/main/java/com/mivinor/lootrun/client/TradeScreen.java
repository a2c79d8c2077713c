/*
 * Client container screen that shows a categorised shop list on the left and, on the right, either
 * the player's stash grid or, in edit mode, an item library with its own category tabs, and that
 * turns presses into buy, sell and trade-edit requests sent through LootRunNetwork. Catalog lists
 * come from TradeCatalogCache snapshots and stash contents from ClientGameData. m_181908_ compares
 * their version counters and rebuilds the local lists when any counter changes, while stashItems
 * caches its sorted view keyed by stash version and sort settings. Each frame, m_88315_ first runs
 * syncControls to place every widget and set its flags, then draws the panels, overlays and
 * hovered tooltip. Selections are integer positions in the current filtered lists, so each rebuild
 * of shopItems or editItems is paired with clearing the matching selection. The press, drag and
 * release handlers share one selection gesture that yields a single row on a short press or a
 * range after a 280 ms hold.
 */
package com.mivinor.lootrun.client;

import com.mivinor.lootrun.DimensionUnlockItem;
import com.mivinor.lootrun.ItemValueService;
import com.mivinor.lootrun.LootRunNetwork;
import com.mivinor.lootrun.Text;
import com.mivinor.lootrun.TradeConfig;
import com.mivinor.lootrun.TradeMenu;
import com.mivinor.lootrun.TradeQuote;
import com.mivinor.lootrun.TradeVisibilityRules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * All state is per-instance except the layout constants, so a new screen starts from defaults
 * apart from what TradeCatalogCache and ClientGameData hold between screens.
 */
public class TradeScreen extends AbstractContainerScreen<TradeMenu> {
    private static final ResourceLocation CHEST_TEXTURE = ResourceLocation.m_135820_("textures/gui/container/generic_54.png");
    /**
     * Both panels use this 176 by 212 size; layout() centres two of them with GAP between, giving
     * a block 360 pixels wide.
     */
    private static final int PANEL_W = 176;
    private static final int PANEL_H = 212;
    private static final int GAP = 8;
    private static final int MIN_TOP_MARGIN = 18;
    /**
     * Horizontal room kept left of the shop panel for the category tab column; layout() puts
     * categoryX this far left of shopX.
     */
    private static final int CATEGORY_W = 31;
    private static final int CATEGORY_TAB_W = 27;
    private static final int CATEGORY_TAB_H = 27;
    private static final int CATEGORY_GAP = 4;
    private static final int CATEGORY_PAGE_BUTTON = 18;
    /**
     * With 27-pixel tabs and 4-pixel gaps, each tab slot is 31 pixels tall, so a full page of six
     * spans 186 pixels between the up and down page buttons.
     */
    private static final int CATEGORY_TABS_PER_PAGE = 6;
    private static final int HEADER_H = 22;
    private static final int LIST_X_PAD = 8;
    private static final int LIST_W = 156;
    /**
     * The lists are 162 tall, but the search box takes 18 of that (16 plus a 1-pixel inset above
     * and below), which leaves 144 pixels, exactly eight 18-pixel rows.
     */
    private static final int LIST_H = 162;
    private static final int ROW = 18;
    private static final int SEARCH_INSET = 1;
    private static final int SEARCH_H = 16;
    private static final int STASH_GRID_X_PAD = 6;
    /**
     * Offset of the bottom control row from topY; layout() stores topY + 188 as controlY, and
     * every bottom button and total is placed from it.
     */
    private static final int CONTROL_Y = 188;
    private static final int CONTROL_H = 16;
    private static final int COUNT_W = 28;
    private static final int ACTION_W = 36;
    private static final int EDIT_BUTTON_GAP = 4;
    private static final int CONFIRM_BUTTON_W = 70;
    /**
     * A sale whose computed total reaches this value is refused once with a confirmation notice
     * and goes through only when the identical request is repeated.
     */
    private static final int EXPENSIVE_VALUE = 1000;
    /**
     * The stash grid shows 9 by 9 slots of 18 pixels, so 81 items at a time, and it scrolls in
     * whole rows of nine.
     */
    private static final int STASH_COLS = 9;
    private static final int STASH_ROWS = 9;
    private static final int SLOT = 18;
    private static final int SORT_BUTTON_W = 42;
    private static final int SORT_BUTTON_H = 18;
    private static final int SORT_BUTTON_GAP = 4;
    private static final int SORT_BUTTON_X_PAD = 8;
    private static final int SORT_BUTTON_Y_PAD = 5;
    private static final int SIDE_TOOL_W = 23;
    private static final int SIDE_TOOL_H = 18;
    private static final int SIDE_TOOL_GAP = 4;
    /**
     * Two presses on the same shop row or the same stash slot within this many milliseconds count
     * as a double click, which buys or sells at once.
     */
    private static final long DOUBLE_CLICK_MS = 260L;
    /**
     * A selection press must be held at least this long before dragging extends it into a range; a
     * shorter press ends as a single selection on release.
     */
    private static final long MULTI_SELECT_HOLD_MS = 280L;
    private static final int PANEL = 0xFFE2E2E2;
    private static final int ROW_NORMAL = 0xFF8F8F8D;
    private static final int ROW_HOVER = 0xFFA6A6A4;
    private static final int ROW_SELECTED = 0xFFBDBDBA;
    private static final int BORDER = 0xFF555555;
    private static final int TEXT = 0xFF2F2F2F;
    private static final int DIM = 0xFF555555;
    private static final int PRICE = 0xFFFFC928;
    private static final int PRICE_SHADOW = 0xFF5A4600;
    private static final int COINS = 0xFFFFD866;
    private static final int COINS_SHADOW = 0xFF5A4600;

    /**
     * Shop tabs from the catalog snapshot; selectedCategory, selectedCategories and categoryPage
     * all index into this list.
     */
    private final List<Category> categories = new ArrayList<>();
    /**
     * Tabs for the edit-mode item library on the right; selectedItemCategory,
     * selectedItemCategories and itemCategoryPage index into it.
     */
    private final List<Category> itemCategories = new ArrayList<>();
    /**
     * Unfiltered item lists from the snapshot; they are used when the matching category list is
     * empty and as the source for the icon picker.
     */
    private final List<ItemStack> allShopItems = new ArrayList<>();
    /**
     * Rows currently shown in the shop list after the category union, visibility filter and
     * search; selectedShop and selectedShops are positions in this list.
     */
    private final List<ItemStack> shopItems = new ArrayList<>();
    private final List<ItemStack> allEditItems = new ArrayList<>();
    /**
     * Rows currently shown in the item library; selectedEditItems holds positions in this list.
     */
    private final List<ItemStack> editItems = new ArrayList<>();
    /**
     * Multi-selection sets kept in insertion order; when a set is empty, most callers fall back to
     * the matching single index such as selectedShop.
     */
    private final Set<Integer> selectedShops = new LinkedHashSet<>();
    /**
     * Holds raw stash slot numbers (ItemView.index), not positions in the sorted grid, so
     * re-sorting or scrolling does not change which stacks are selected.
     */
    private final Set<Integer> selectedStashes = new LinkedHashSet<>();
    private final Set<Integer> selectedEditItems = new LinkedHashSet<>();
    private final Set<Integer> selectedCategories = new LinkedHashSet<>();
    private final Set<Integer> selectedItemCategories = new LinkedHashSet<>();
    /**
     * shopScroll is measured in pixels, while stashRowScroll counts whole grid rows of nine slots.
     */
    private int shopScroll;
    private int stashRowScroll;
    /**
     * -1 means nothing is selected; these hold the last row or slot pressed, or the end of a drag
     * range.
     */
    private int selectedShop = -1;
    private int selectedStash = -1;
    /**
     * Per-item counts chosen with the multiplier buttons; syncControls clamps them each frame to
     * the range 1 through selectedBuyMax or selectedSellMax.
     */
    private int buyCount = 1;
    private int sellCount = 1;
    /**
     * These remember the last expensive sale that was held back; pendingConfirmSale stores the
     * target list and count as a key, and a repeat request must match it before the sale is sent.
     */
    private int pendingConfirmStash = -1;
    private int pendingConfirmCount = -1;
    private String pendingConfirmSale = "";
    /**
     * Transient message drawn above the panels until noticeUntil, which showNotice sets 2200 ms
     * ahead.
     */
    private Component notice = Component.m_237119_();
    private long noticeUntil;
    private Button buyCountButton;
    private Button buyButton;
    private Button sellCountButton;
    private Button sellButton;
    private Button stashSortModeButton;
    private Button stashSortDirectionButton;
    private Button openStashButton;
    private Button editModeButton;
    private Button baseMaterialFilterButton;
    private Button rescanPricesButton;
    private Button newCategoryButton;
    private Button hideButton;
    private Button sellHideButton;
    private Button shopPriceButton;
    private Button addButton;
    private Button removeCategoryButton;
    private Button confirmExitButton;
    private Button cancelExitButton;
    private EditBox searchInput;
    private EditBox editSearchInput;
    private EditBox editInput;
    /**
     * Default icon for a new category; openCategoryInput resets it each time the dialog opens, and
     * the icon picker replaces it.
     */
    private ItemStack pendingCategoryIcon = new ItemStack(Items.f_42009_);
    /**
     * Set on press and cleared on release; these decide whether a drag event moves a scrollbar or
     * extends a selection.
     */
    private boolean draggingShopScroll;
    private boolean draggingStashScroll;
    private boolean draggingShopSelect;
    private boolean draggingStashSelect;
    private boolean draggingEditItemSelect;
    private boolean draggingCategorySelect;
    private boolean draggingItemCategorySelect;
    /**
     * Chosen from the pressed row: if that row was not yet selected, the drag adds rows; if it
     * was, the drag removes them.
     */
    private boolean shopDragAdds = true;
    private boolean stashDragAdds = true;
    private boolean editItemDragAdds = true;
    private boolean categoryDragAdds = true;
    private boolean itemCategoryDragAdds = true;
    /**
     * Selection-gesture state shared by the press, drag, release and update methods: the target
     * list, the index or grid position pressed, the press time, whether range mode started, and
     * the last cursor position.
     */
    private SelectArea selectArea = SelectArea.NONE;
    private int selectPressIndex = -1;
    private long selectPressStartedAt;
    private boolean dragSelectingItems;
    private double dragSelectMouseX;
    private double dragSelectMouseY;
    /**
     * These detect double clicks; lastClickTime is shared by shop and stash presses, while each
     * list keeps its own last index.
     */
    private int lastClickedShop = -1;
    private int lastClickedStash = -1;
    private long lastClickTime;
    /**
     * Single-tab selections used outside edit mode and as the fallback when the edit-mode
     * multi-sets are empty.
     */
    private int selectedCategory;
    private int categoryPage;
    private int selectedItemCategory;
    private int itemCategoryPage;
    private int editItemScroll;
    private int iconPickerScroll;
    /**
     * The stash starts sorted by modification time, with the newest first because the order is
     * descending.
     */
    private SortMode stashSortMode = SortMode.TIME;
    private boolean stashSortDescending = true;
    /**
     * Cached sorted stash view plus the inputs it was built from; stashItems rebuilds it only when
     * the stash version, sort mode or direction differs.
     */
    private List<ItemView> cachedStashItems = List.of();
    private int cachedStashVersion = -1;
    private SortMode cachedStashSortMode = null;
    private boolean cachedStashSortDescending;
    /**
     * Version counters seen at the last rebuild; m_181908_ compares them with the current values
     * to decide whether to rebuild.
     */
    private int dimensionVersion;
    private int tradeConfigVersion;
    private int priceCatalogVersion;
    private boolean editMode;
    private boolean editExitConfirmOpen;
    private boolean categoryIconPickerOpen;
    private boolean draggingIconPickerScroll;
    /**
     * Which edit dialog is open; NONE means closed, and editInputOpen() tests exactly this value
     * (with a non-null editInput).
     */
    private EditAction pendingInputAction = EditAction.NONE;
    /**
     * Key of a custom category armed for deletion by a first right-click; it is valid until
     * pendingCategoryDeleteUntil.
     */
    private String pendingCategoryDelete = "";
    private long pendingCategoryDeleteUntil;
    /**
     * Set after a price or base-value edit is sent; finishDeferredPriceEditing then sends one
     * refresh_prices request and clears it.
     */
    private boolean pendingPriceRefreshAfterEdit;

    /**
     * The search text survives m_7856_ running again because the new edit boxes are filled from
     * these fields.
     */
    private String shopSearchQuery = "";
    private String editSearchQuery = "";

    /**
     * Builds the catalog lists before any widget exists, then records the three version counters
     * so the first update does not trigger a redundant rebuild. editMode is false on a new screen,
     * so the library list stays empty until edit mode is entered.
     */
    public TradeScreen(TradeMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.f_97726_ = 0;
        this.f_97727_ = 0;
        rebuildCreativeCategories();
        rebuildShopItems();
        if (editMode) {
            rebuildEditItems();
        }
        dimensionVersion = ClientGameData.dimensionVersion();
        tradeConfigVersion = ClientGameData.tradeConfigVersion();
        priceCatalogVersion = TradeCatalogCache.catalogVersion();
    }

    @Override
    public void m_181908_() {
        super.m_181908_();
        int currentDimensionVersion = ClientGameData.dimensionVersion();
        int currentTradeConfigVersion = ClientGameData.tradeConfigVersion();
        int currentPriceCatalogVersion = TradeCatalogCache.catalogVersion();
        if (currentDimensionVersion != dimensionVersion
                || currentTradeConfigVersion != tradeConfigVersion
                || currentPriceCatalogVersion != priceCatalogVersion) {
            dimensionVersion = currentDimensionVersion;
            tradeConfigVersion = currentTradeConfigVersion;
            priceCatalogVersion = currentPriceCatalogVersion;
            // An armed category delete is cancelled too, since the category list it referred to
            // may have changed.
            pendingCategoryDelete = "";
            pendingCategoryDeleteUntil = 0L;
            rebuildCreativeCategories();
            rebuildShopItems();
            selectedShop = -1;
            selectedShops.clear();
            selectedEditItems.clear();
            // Outside edit mode the library list is emptied rather than rebuilt; toggleEditMode
            // rebuilds it when edit mode is entered.
            if (editMode) {
                rebuildEditItems();
            } else {
                editItems.clear();
            }
        }
        // Keeps extending an active range selection from the last recorded cursor position, so
        // edge auto-scroll keeps moving while the mouse is held still near a list border.
        if (dragSelectingItems && selectArea != SelectArea.NONE) {
            extendTradeSelection(layout(), dragSelectMouseX, dragSelectMouseY, true);
        }
    }

    @Override
    protected void m_7856_() {
        // Creates every button and edit box and registers each with m_142416_. syncControls
        // repositions, relabels and toggles them before each frame, so the coordinates given here
        // only apply until then.
        super.m_7856_();
        Layout layout = layout();
        // Count button label shows the current multiplier; pressing it doubles buyCount through
        // nextCount, wrapping back to 1.
        buyCountButton = Button.m_253074_(Text.tr(Text.key("label.count_multiplier"), buyCount), button -> cycleBuyCount())
                .m_252987_(layout.shopX + GAP, layout.controlY, COUNT_W, CONTROL_H)
                .m_253136_();
        Component buy = Text.tr(Text.key("button.buy"));
        buyButton = Button.m_253074_(buy, button -> buySelected())
                .m_252987_(layout.shopX + GAP + COUNT_W + EDIT_BUTTON_GAP, layout.controlY, dynamicWidth(buy, ACTION_W), CONTROL_H)
                .m_253136_();
        sellCountButton = Button.m_253074_(Text.tr(Text.key("label.count_multiplier"), sellCount), button -> cycleSellCount())
                .m_252987_(layout.stashX + GAP, layout.controlY, COUNT_W, CONTROL_H)
                .m_253136_();
        Component sell = Text.tr(Text.key("button.sell"));
        sellButton = Button.m_253074_(sell, button -> sellSelected())
                .m_252987_(layout.stashX + GAP + COUNT_W + EDIT_BUTTON_GAP, layout.controlY, dynamicWidth(sell, ACTION_W), CONTROL_H)
                .m_253136_();
        Component sortMode = stashSortMode.label();
        stashSortModeButton = Button.m_253074_(sortMode, button -> cycleStashSortMode())
                .m_252987_(sortButtonX(layout, sortMode), layout.topY + SORT_BUTTON_Y_PAD, dynamicWidth(sortMode, SORT_BUTTON_W), SORT_BUTTON_H)
                .m_253136_();
        stashSortDirectionButton = Button.m_253074_(stashSortDirectionIcon(), button -> toggleStashSortDirection())
                .m_252987_(layout.stashX + PANEL_W - SORT_BUTTON_X_PAD - SORT_BUTTON_W, layout.topY + SORT_BUTTON_Y_PAD + SORT_BUTTON_H + SORT_BUTTON_GAP, SORT_BUTTON_W, SORT_BUTTON_H)
                .m_253136_();
        openStashButton = Button.m_253074_(Text.tr(Text.key("button.open_stash.short")), button -> openStashTerminal())
                .m_252987_(sideToolX(layout), sideToolY(layout, 2), SIDE_TOOL_W, SIDE_TOOL_H)
                .m_253136_();
        editModeButton = Button.m_253074_(Text.tr(Text.key("button.edit_trade")), button -> toggleEditMode())
                .m_252987_(layout.shopX + leftEditButtonX(2), layout.controlY, leftEditButtonWidth(), CONTROL_H)
                .m_253136_();
        // syncControls moves this button to shopX + 62 and sizes it from its label, so these
        // bounds last only until the first frame.
        baseMaterialFilterButton = Button.m_253074_(baseMaterialFilterButtonText(), button -> toggleBaseMaterialFilter())
                .m_252987_(layout.shopX + 58, layout.topY + 4, 76, CONTROL_H)
                .m_253136_();
        // Only asks JeiPriceBridge for a rescan and shows a notice; renderPriceWarmupProgress
        // draws the progress while the scan runs.
        rescanPricesButton = Button.m_253074_(Text.tr(Text.key("button.rescan_prices")), button -> {
            JeiPriceBridge.requestRescan();
            showNotice(Text.tr(Text.key("notice.price_rescan_requested")));
        })
                .m_252987_(layout.shopX + GAP, layout.topY + 4, 48, CONTROL_H)
                .m_253136_();
        newCategoryButton = Button.m_253074_(Text.tr(Text.key("button.new_category")), button -> openCategoryInput())
                .m_252987_(layout.stashX + rightEditButtonX(0), layout.controlY, rightEditButtonWidth(), CONTROL_H)
                .m_253136_();
        hideButton = Button.m_253074_(Text.tr(Text.key("button.hide")), button -> toggleSelectedHidden())
                .m_252987_(layout.shopX + leftEditButtonX(1), layout.controlY, leftEditButtonWidth(), CONTROL_H)
                .m_253136_();
        sellHideButton = Button.m_253074_(Text.tr(Text.key("button.hide")), button -> toggleSelectedSellHidden())
                .m_252987_(layout.stashX + rightEditButtonX(3), layout.controlY, rightEditButtonWidth(), CONTROL_H)
                .m_253136_();
        shopPriceButton = Button.m_253074_(Text.tr(Text.key("button.set_price")), button -> openShopPriceInput())
                .m_252987_(layout.shopX + leftEditButtonX(0), layout.controlY, leftEditButtonWidth(), CONTROL_H)
                .m_253136_();
        addButton = Button.m_253074_(Text.tr(Text.key("button.add")), button -> addSelectedToCategory())
                .m_252987_(layout.stashX + rightEditButtonX(1), layout.controlY, rightEditButtonWidth(), CONTROL_H)
                .m_253136_();
        removeCategoryButton = Button.m_253074_(Text.tr(Text.key("button.remove_category")), button -> removeSelectedFromCategory())
                .m_252987_(layout.stashX + rightEditButtonX(2), layout.controlY, rightEditButtonWidth(), CONTROL_H)
                .m_253136_();
        // Confirm and cancel sit side by side around the screen centre, 4 pixels either side of it
        // and 116 below topY, inside the exit panel drawn at topY + 48.
        confirmExitButton = Button.m_253074_(Text.tr(Text.key("button.confirm")), button -> confirmEditExit())
                .m_252987_(f_96543_ / 2 - CONFIRM_BUTTON_W - EDIT_BUTTON_GAP, layout.topY + 116, CONFIRM_BUTTON_W, CONTROL_H)
                .m_253136_();
        cancelExitButton = Button.m_253074_(Text.tr(Text.key("button.cancel")), button -> cancelEditExit())
                .m_252987_(f_96543_ / 2 + EDIT_BUTTON_GAP, layout.topY + 116, CONFIRM_BUTTON_W, CONTROL_H)
                .m_253136_();
        // The shop search box spans the list width minus the 1-pixel inset on each side and is
        // capped at 64 characters.
        searchInput = new EditBox(this.f_96547_, shopSearchX(layout), shopSearchY(layout), shopSearchW(), SEARCH_H, Text.tr(Text.key("trade.search")));
        searchInput.m_94199_(64);
        searchInput.m_94144_(shopSearchQuery);
        // Any text change rebuilds the shop list and resets scroll and selection, because the
        // selected positions pointed into the list that just changed.
        searchInput.m_94151_(value -> {
            shopSearchQuery = value == null ? "" : value;
            rebuildShopItems();
            shopScroll = 0;
            selectedShop = -1;
            selectedShops.clear();
        });
        editSearchInput = new EditBox(this.f_96547_, editSearchX(layout), editSearchY(layout), editSearchW(), SEARCH_H, Text.tr(Text.key("trade.search")));
        editSearchInput.m_94199_(64);
        editSearchInput.m_94144_(editSearchQuery);
        // Same reset for the item library, whose selection holds positions in editItems.
        editSearchInput.m_94151_(value -> {
            editSearchQuery = value == null ? "" : value;
            rebuildEditItems();
            editItemScroll = 0;
            selectedEditItems.clear();
        });
        // One input serves both price values and new category names; whether a dialog is open is
        // decided by pendingInputAction, not by this widget's flags.
        editInput = new EditBox(this.f_96547_, f_96543_ / 2 - 94, layout.topY + 92, 188, 20, Component.m_237119_());
        editInput.m_94194_(false);
        confirmExitButton.f_93624_ = false;
        cancelExitButton.f_93624_ = false;
        editInput.m_94199_(64);
        // Every widget is registered, including those only shown in one mode; the render and click
        // handlers use their f_93624_ flags to decide which ones count.
        m_142416_(buyCountButton);
        m_142416_(buyButton);
        m_142416_(sellCountButton);
        m_142416_(sellButton);
        m_142416_(stashSortModeButton);
        m_142416_(stashSortDirectionButton);
        m_142416_(openStashButton);
        m_142416_(editModeButton);
        m_142416_(baseMaterialFilterButton);
        m_142416_(rescanPricesButton);
        m_142416_(newCategoryButton);
        m_142416_(hideButton);
        m_142416_(sellHideButton);
        m_142416_(shopPriceButton);
        m_142416_(addButton);
        m_142416_(removeCategoryButton);
        m_142416_(confirmExitButton);
        m_142416_(cancelExitButton);
        m_142416_(searchInput);
        m_142416_(editSearchInput);
        m_142416_(editInput);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Drawing order each frame: syncControls runs first so widget positions and flags match
        // the current state before anything is drawn or hit-tested.
        m_280273_(graphics);
        Layout layout = layout();
        syncControls(layout);
        // editInput is set back to m_94194_(false) every frame, so the super.m_88315_ call below
        // sees it false; renderEditInputOverlay sets it true again and draws it itself.
        if (editInput != null) {
            editInput.m_94194_(false);
        }
        // While the exit confirmation is open, the panels, notice, progress bar and super.m_88315_
        // are all skipped, which leaves only the dimmed overlay and its two buttons.
        boolean blockingOverlay = editExitConfirmOpen;
        boolean mouseOverControl = isMouseOverVisibleControl(mouseX, mouseY);
        // When the cursor is over a shown button or search box, the lists get Integer.MIN_VALUE
        // coordinates, which no row rectangle contains, so no row highlights behind the widget.
        int listMouseX = mouseOverControl ? Integer.MIN_VALUE : mouseX;
        int listMouseY = mouseOverControl ? Integer.MIN_VALUE : mouseY;
        ItemStack hovered = ItemStack.f_41583_;
        boolean hoveredForBuying = false;
        if (!blockingOverlay) {
            hovered = renderShopPanel(graphics, layout, listMouseX, listMouseY);
            hoveredForBuying = !hovered.m_41619_();
            // A stash or library hover replaces a shop hover; hoveredForBuying tells TradeTooltip
            // whether to show the buy side or the sell side of the price.
            ItemStack stashHover = editMode ? renderEditItemsPanel(graphics, layout, listMouseX, listMouseY) : renderStashPanel(graphics, layout, listMouseX, listMouseY);
            if (!stashHover.m_41619_()) {
                hovered = stashHover;
                hoveredForBuying = false;
            }
            renderNotice(graphics, layout);
            renderPriceWarmupProgress(graphics, layout);
            super.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
        renderEditExitConfirmOverlay(graphics, layout);
        if (editExitConfirmOpen) {
            confirmExitButton.m_88315_(graphics, mouseX, mouseY, partialTick);
            cancelExitButton.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
        renderEditInputOverlay(graphics, layout, mouseX, mouseY, partialTick);
        renderCategoryIconPicker(graphics, layout, mouseX, mouseY);
        // No item tooltip is drawn while an input dialog or the exit confirmation is open.
        if (!editInputOpen() && !editExitConfirmOpen && !hovered.m_41619_()) {
            graphics.m_280677_(this.f_96547_, TradeTooltip.withTradePrice(this, hovered, hoveredForBuying, !hoveredForBuying), hovered.m_150921_(), mouseX, mouseY);
        }
    }

    /**
     * Draws the shop tabs and panel, then the running buy total outside edit mode, and returns the
     * shop row under the cursor (or the empty stack from ItemStack.f_41583_).
     */
    private ItemStack renderShopPanel(GuiGraphics graphics, Layout layout, int mouseX, int mouseY) {
        renderCategoryTabs(graphics, layout, mouseX, mouseY);
        drawTradePanel(graphics, layout.shopX, layout.topY);
        graphics.m_280614_(this.f_96547_, Text.tr(Text.key("screen.shop")), layout.shopX + GAP, layout.topY + 6, TEXT, false);
        // The default buy multiplier label appears only when trade editing is not allowed for this
        // client.
        if (!ClientGameData.tradeEditable()) {
            graphics.m_280614_(this.f_96547_, Text.tr(Text.key("label.default_buy_multiplier")), layout.shopX + PANEL_W - 32, layout.topY + 6, DIM, false);
        }
        if (!editMode) {
            // The total goes right of the buy button; if the edit button is shown, the total is
            // pulled left to end 4 pixels before it, but never left of shopX + 76. Example: a buy
            // button ending at shopX + 84 gives shopX + 92; an edit button at shopX + 118 and a
            // 30-pixel text cap it at shopX + 84.
            int buyValueX = buyButton == null ? layout.shopX + 108 : buyButton.m_252754_() + buyButton.m_5711_() + GAP;
            String total = "$" + selectedBuyTotal();
            if (editModeButton != null && editModeButton.f_93624_) {
                buyValueX = Math.min(buyValueX, editModeButton.m_252754_() - this.f_96547_.m_92895_(total) - EDIT_BUTTON_GAP);
            }
            drawPrice(graphics, total, Math.max(layout.shopX + 76, buyValueX), layout.controlY + 4);
        }
        return renderShopList(graphics, layout, mouseX, mouseY);
    }

    private void renderCategoryTabs(GuiGraphics graphics, Layout layout, int mouseX, int mouseY) {
        // Draws one page of up to six tabs between the up and down page buttons; each page button
        // looks inactive on the first or last page.
        int start = categoryPage * CATEGORY_TABS_PER_PAGE;
        drawPageButton(graphics, layout.categoryX + 4, layout.topY, true, categoryPage > 0);
        int tabStartY = layout.topY + CATEGORY_PAGE_BUTTON + CATEGORY_GAP;
        for (int i = 0; i < CATEGORY_TABS_PER_PAGE; i++) {
            int categoryIndex = start + i;
            if (categoryIndex >= categories.size()) {
                break;
            }
            int x = layout.categoryX + 3;
            int y = tabStartY + i * (CATEGORY_TAB_H + CATEGORY_GAP);
            // In edit mode highlighting follows the multi-select set; otherwise only the tab at
            // selectedCategory is highlighted.
            boolean selected = editMode ? selectedCategories.contains(categoryIndex) : categoryIndex == selectedCategory;
            boolean hover = inside(mouseX, mouseY, x, y, CATEGORY_TAB_W, CATEGORY_TAB_H);
            drawCategoryTab(graphics, x, y, selected, hover);
            ItemStack icon = categories.get(categoryIndex).icon;
            graphics.m_280480_(icon, x + (CATEGORY_TAB_W - 16) / 2, y + (CATEGORY_TAB_H - 16) / 2);
            // The hidden-category marker is drawn on shop tabs only in edit mode, using the
            // blindness effect texture.
            if (editMode && isHiddenCategory(categories.get(categoryIndex).key)) {
                graphics.m_280163_(ResourceLocation.m_135820_("textures/mob_effect/blindness.png"), x + 11, y + 11, 0.0F, 0.0F, 12, 12, 16, 16);
            }
            if (hover) {
                graphics.m_280557_(this.f_96547_, categories.get(categoryIndex).name, mouseX, mouseY);
            }
        }
        drawPageButton(graphics, layout.categoryX + 4, tabStartY + CATEGORY_TABS_PER_PAGE * (CATEGORY_TAB_H + CATEGORY_GAP), false, categoryPage < maxCategoryPage());
    }

    private void drawCategoryTab(GuiGraphics graphics, int x, int y, boolean selected, boolean hover) {
        // Fill colour depends on state, with selected taking precedence over hover. The tab gets
        // light top and left edges and dark right and bottom edges, and a selected tab repaints
        // most of its right edge with the fill colour.
        int fill = selected ? 0xFFE8E8E8 : hover ? 0xFFD4D4D4 : 0xFFB8B8B8;
        graphics.m_280509_(x, y, x + CATEGORY_TAB_W, y + CATEGORY_TAB_H, fill);
        graphics.m_280509_(x, y, x + CATEGORY_TAB_W, y + 1, 0xFFFFFFFF);
        graphics.m_280509_(x, y, x + 1, y + CATEGORY_TAB_H, 0xFFFFFFFF);
        graphics.m_280509_(x + CATEGORY_TAB_W - 1, y, x + CATEGORY_TAB_W, y + CATEGORY_TAB_H, 0xFF404040);
        graphics.m_280509_(x, y + CATEGORY_TAB_H - 1, x + CATEGORY_TAB_W, y + CATEGORY_TAB_H, 0xFF404040);
        if (selected) {
            graphics.m_280509_(x + CATEGORY_TAB_W - 1, y + 2, x + CATEGORY_TAB_W, y + CATEGORY_TAB_H - 2, fill);
        }
    }

    private void drawPageButton(GuiGraphics graphics, int x, int y, boolean up, boolean active) {
        // Draws a 23-pixel-wide button with a four-step triangle centred on it; rows 7, 5, 3 and 1
        // pixels wide stack so the point faces up when up is true and down otherwise.
        int fill = active ? 0xFFC8C8C8 : 0xFF8A8A8A;
        graphics.m_280509_(x, y, x + CATEGORY_TAB_W - 4, y + CATEGORY_PAGE_BUTTON, fill);
        border(graphics, x, y, CATEGORY_W - 8, CATEGORY_PAGE_BUTTON, BORDER);
        int cx = x + (CATEGORY_W - 8) / 2;
        int cy = y + CATEGORY_PAGE_BUTTON / 2;
        int color = active ? 0xFF303030 : 0xFF666666;
        if (up) {
            graphics.m_280509_(cx - 3, cy + 2, cx + 4, cy + 3, color);
            graphics.m_280509_(cx - 2, cy + 1, cx + 3, cy + 2, color);
            graphics.m_280509_(cx - 1, cy, cx + 2, cy + 1, color);
            graphics.m_280509_(cx, cy - 1, cx + 1, cy, color);
        } else {
            graphics.m_280509_(cx - 3, cy - 2, cx + 4, cy - 1, color);
            graphics.m_280509_(cx - 2, cy - 1, cx + 3, cy, color);
            graphics.m_280509_(cx - 1, cy, cx + 2, cy + 1, color);
            graphics.m_280509_(cx, cy + 1, cx + 1, cy + 2, color);
        }
    }

    private ItemStack renderShopList(GuiGraphics graphics, Layout layout, int mouseX, int mouseY) {
        // Draws only rows that meet the 144-pixel viewport, between m_280588_ and m_280618_ with
        // the list rectangle; the hovered row's stack is returned for the tooltip.
        int x = layout.shopX + LIST_X_PAD;
        int y = shopListY(layout);
        int h = shopListH();
        // Scroll range is total row height minus the viewport: 20 rows give 360 - 144 = 216
        // pixels, and eight rows or fewer give 0. Clamping here also covers a list that shrank
        // after a rebuild.
        int max = Math.max(0, shopItems.size() * ROW - h);
        shopScroll = clamp(shopScroll, 0, max);
        ItemStack hovered = ItemStack.f_41583_;
        graphics.m_280588_(x, y, x + LIST_W, y + h);
        // Visible range example: scroll 20 with h 144 gives first 20 / 18 = 1 and last (20 + 144 +
        // 17) / 18 + 1 = 11, capped at the list size.
        int first = Math.max(0, shopScroll / ROW);
        int last = Math.min(shopItems.size(), (shopScroll + h + ROW - 1) / ROW + 1);
        for (int i = first; i < last; i++) {
            int rowY = y + i * ROW - shopScroll;
            ItemStack stack = shopItems.get(i).m_41777_();
            boolean hover = inside(mouseX, mouseY, x, rowY, LIST_W, ROW - 2);
            drawTradeRow(graphics, x, rowY, hover, selectedShops.contains(i) || selectedShop == i);
            graphics.m_280480_(stack, x + 1, rowY);
            graphics.m_280056_(this.f_96547_, trim(stack.m_41786_().getString(), LIST_W - 72), x + 22, rowY + 5, TEXT, false);
            // In edit mode rows whose quote cannot be bought stay listed and get the marker;
            // outside edit mode rebuildShopItems has already removed them.
            if (isHiddenTradeItem(stack)) {
                graphics.m_280163_(ResourceLocation.m_135820_("textures/mob_effect/blindness.png"), x + LIST_W - 64, rowY + 1, 0.0F, 0.0F, 16, 16, 16, 16);
            }
            // The price shows the buy side of the cached quote and never less than $1, as
            // drawQuotePrice enforces.
            drawQuotePrice(graphics, quote(stack), true, x + LIST_W - 47, rowY + 5);
            if (hover) {
                hovered = stack;
            }
        }
        graphics.m_280618_();
        drawThinScroll(graphics, x + LIST_W - 4, y, h, shopScroll, max);
        return hovered;
    }

    private ItemStack renderStashPanel(GuiGraphics graphics, Layout layout, int mouseX, int mouseY) {
        // Draws the 9 by 9 slot background, the title with coins beside it, and the sell total,
        // then the stacks of the current scroll window; returns the hovered stash stack.
        drawVanillaPanel(graphics, layout.stashX, layout.topY, PANEL_W, PANEL_H);
        int gridX = layout.stashX + STASH_GRID_X_PAD;
        int gridY = layout.topY + HEADER_H;
        graphics.m_280509_(gridX, gridY, gridX + STASH_COLS * SLOT, gridY + STASH_ROWS * SLOT, 0xFFC6C6C6);
        border(graphics, gridX, gridY, STASH_COLS * SLOT, STASH_ROWS * SLOT, BORDER);
        for (int slot = 0; slot < STASH_COLS * STASH_ROWS; slot++) {
            int col = slot % STASH_COLS;
            int row = slot / STASH_COLS;
            graphics.m_280218_(CHEST_TEXTURE, gridX + col * SLOT, gridY + row * SLOT, 7, 17, SLOT, SLOT);
        }
        Component stashTitle = Text.tr(Text.key("screen.stash"));
        graphics.m_280056_(this.f_96547_, trim(stashTitle.getString(), PANEL_W - 84), layout.stashX + GAP, layout.topY + 6, 0x404040, false);
        // Coins start 12 pixels after the title, and renderCoins pulls them left if they would
        // pass the panel's right edge.
        renderCoins(graphics, layout, layout.stashX + GAP + this.f_96547_.m_92852_(stashTitle) + 12);
        int sellValueX = sellButton == null ? layout.stashX + 108 : sellButton.m_252754_() + sellButton.m_5711_() + GAP;
        drawPrice(graphics, "$" + selectedSellTotal(), sellValueX, layout.controlY + 4);
        List<ItemView> items = stashItems();
        // Clamps in case the stash shrank; maxRowScroll returns 0 for up to 81 items.
        stashRowScroll = clamp(stashRowScroll, 0, maxRowScroll(items.size()));
        ItemStack hovered = ItemStack.f_41583_;
        for (int slot = 0; slot < STASH_COLS * STASH_ROWS; slot++) {
            // Grid slot to sorted position: with stashRowScroll 2, slot 10 (row 1, column 1) shows
            // item 2 * 9 + 10 = 28.
            int index = stashRowScroll * STASH_COLS + slot;
            if (index >= items.size()) {
                break;
            }
            int col = slot % STASH_COLS;
            int row = slot / STASH_COLS;
            int x = gridX + col * SLOT + 1;
            int y = gridY + row * SLOT + 1;
            ItemView view = items.get(index);
            // The highlight tests the raw stash index of the view, matching how selectedStashes
            // and selectedStash are stored.
            if (selectedStashes.contains(view.index) || selectedStash == view.index) {
                graphics.m_280509_(x, y, x + 16, y + 16, 0x80FFFFFF);
            }
            graphics.m_280480_(view.stack, x, y);
            graphics.m_280370_(this.f_96547_, view.stack, x, y);
            if (inside(mouseX, mouseY, x, y, 16, 16)) {
                hovered = view.stack;
            }
        }
        drawThinScroll(graphics, gridX + STASH_COLS * SLOT + 1, gridY, STASH_COLS * SLOT, stashRowScroll, maxRowScroll(items.size()));
        return hovered;
    }

    private ItemStack renderEditItemsPanel(GuiGraphics graphics, Layout layout, int mouseX, int mouseY) {
        // Item library counterpart of renderShopList, drawn in place of the stash in edit mode;
        // here rows are marked when the item cannot be sold rather than when it cannot be bought.
        renderItemCategoryTabs(graphics, layout, mouseX, mouseY);
        drawTradePanel(graphics, layout.stashX, layout.topY);
        graphics.m_280614_(this.f_96547_, Text.tr(Text.key("screen.item_library")), layout.stashX + GAP, layout.topY + 6, TEXT, false);
        int x = layout.stashX + LIST_X_PAD;
        int y = editListY(layout);
        int h = editListH();
        int max = Math.max(0, editItems.size() * ROW - h);
        editItemScroll = clamp(editItemScroll, 0, max);
        ItemStack hovered = ItemStack.f_41583_;
        graphics.m_280588_(x, y, x + LIST_W, y + h);
        int first = Math.max(0, editItemScroll / ROW);
        int last = Math.min(editItems.size(), (editItemScroll + h + ROW - 1) / ROW + 1);
        for (int index = first; index < last; index++) {
            int rowY = y + index * ROW - editItemScroll;
            ItemStack stack = editItems.get(index);
            boolean hover = inside(mouseX, mouseY, x, rowY, LIST_W, ROW - 2);
            drawTradeRow(graphics, x, rowY, hover, selectedEditItems.contains(index));
            graphics.m_280480_(stack, x + 1, rowY);
            graphics.m_280056_(this.f_96547_, trim(stack.m_41786_().getString(), LIST_W - 72), x + 22, rowY + 5, TEXT, false);
            if (isSellHidden(stack)) {
                graphics.m_280163_(ResourceLocation.m_135820_("textures/mob_effect/blindness.png"), x + LIST_W - 64, rowY + 1, 0.0F, 0.0F, 16, 16, 16, 16);
            }
            drawQuotePrice(graphics, quote(stack), true, x + LIST_W - 47, rowY + 5);
            if (hover) {
                hovered = stack;
            }
        }
        graphics.m_280618_();
        drawThinScroll(graphics, x + LIST_W - 4, y, h, editItemScroll, max);
        return hovered;
    }

    private void renderItemCategoryTabs(GuiGraphics graphics, Layout layout, int mouseX, int mouseY) {
        // Library tabs sit to the right of the right-hand panel, at stashX + 180; unlike the shop
        // tabs, their hidden marker is drawn in every mode.
        int xBase = layout.stashX + PANEL_W + CATEGORY_GAP;
        int start = itemCategoryPage * CATEGORY_TABS_PER_PAGE;
        drawPageButton(graphics, xBase + 4, layout.topY, true, itemCategoryPage > 0);
        int tabStartY = layout.topY + CATEGORY_PAGE_BUTTON + CATEGORY_GAP;
        for (int i = 0; i < CATEGORY_TABS_PER_PAGE; i++) {
            int categoryIndex = start + i;
            if (categoryIndex >= itemCategories.size()) {
                break;
            }
            int x = xBase + 3;
            int y = tabStartY + i * (CATEGORY_TAB_H + CATEGORY_GAP);
            boolean selected = editMode ? selectedItemCategories.contains(categoryIndex) : categoryIndex == selectedItemCategory;
            boolean hover = inside(mouseX, mouseY, x, y, CATEGORY_TAB_W, CATEGORY_TAB_H);
            drawCategoryTab(graphics, x, y, selected, hover);
            graphics.m_280480_(itemCategories.get(categoryIndex).icon, x + (CATEGORY_TAB_W - 16) / 2, y + (CATEGORY_TAB_H - 16) / 2);
            if (isHiddenCategory(itemCategories.get(categoryIndex).key)) {
                graphics.m_280163_(ResourceLocation.m_135820_("textures/mob_effect/blindness.png"), x + 11, y + 11, 0.0F, 0.0F, 12, 12, 16, 16);
            }
            if (hover) {
                graphics.m_280557_(this.f_96547_, itemCategories.get(categoryIndex).name, mouseX, mouseY);
            }
        }
        drawPageButton(graphics, xBase + 4, tabStartY + CATEGORY_TABS_PER_PAGE * (CATEGORY_TAB_H + CATEGORY_GAP), false, itemCategoryPage < maxItemCategoryPage());
    }

    private void drawTradePanel(GuiGraphics graphics, int x, int y) {
        // Draws a panel plus the list well that the shop list and the library list both use.
        drawVanillaPanel(graphics, x, y, PANEL_W, PANEL_H);
        graphics.m_280509_(x + LIST_X_PAD, y + HEADER_H, x + LIST_X_PAD + LIST_W, y + HEADER_H + LIST_H, 0xFFC6C6C6);
        border(graphics, x + LIST_X_PAD, y + HEADER_H, LIST_W, LIST_H, BORDER);
    }

    private int shopSearchX(Layout layout) {
        return layout.shopX + LIST_X_PAD + SEARCH_INSET;
    }

    private int shopSearchY(Layout layout) {
        return layout.topY + HEADER_H + SEARCH_INSET;
    }

    private int shopSearchW() {
        return LIST_W - SEARCH_INSET * 2;
    }

    /**
     * The list begins below the header and search box: topY + 22 + 16 + 2 = topY + 40.
     */
    private int shopListY(Layout layout) {
        return layout.topY + HEADER_H + SEARCH_H + SEARCH_INSET * 2;
    }

    private int shopListH() {
        // 162 - 16 - 2 = 144; the Math.max keeps the height at least one row.
        return Math.max(ROW, LIST_H - SEARCH_H - SEARCH_INSET * 2);
    }

    private int editSearchX(Layout layout) {
        return layout.stashX + LIST_X_PAD + SEARCH_INSET;
    }

    private int editSearchY(Layout layout) {
        return layout.topY + HEADER_H + SEARCH_INSET;
    }

    private int editSearchW() {
        return LIST_W - SEARCH_INSET * 2;
    }

    /**
     * Library list geometry equals the shop list's, only anchored to the right panel.
     */
    private int editListY(Layout layout) {
        return layout.topY + HEADER_H + SEARCH_H + SEARCH_INSET * 2;
    }

    private int editListH() {
        return Math.max(ROW, LIST_H - SEARCH_H - SEARCH_INSET * 2);
    }

    private void drawVanillaPanel(GuiGraphics graphics, int x, int y, int w, int h) {
        // Flat panel with light top and left edges and darker right and bottom edges, used for
        // both main panels and the dialogs.
        graphics.m_280509_(x, y, x + w, y + h, PANEL);
        graphics.m_280509_(x, y, x + w, y + 1, 0xFFFFFFFF);
        graphics.m_280509_(x, y, x + 1, y + h, 0xFFFFFFFF);
        graphics.m_280509_(x + w - 1, y, x + w, y + h, BORDER);
        graphics.m_280509_(x, y + h - 1, x + w, y + h, BORDER);
    }

    private void drawTradeRow(GuiGraphics graphics, int x, int y, boolean hover, boolean selected) {
        // Rows are 16 tall, leaving a 2-pixel gap inside each 18-pixel step; a selected row also
        // gets a white border.
        graphics.m_280509_(x, y, x + LIST_W, y + ROW - 2, selected ? ROW_SELECTED : hover ? ROW_HOVER : ROW_NORMAL);
        border(graphics, x, y, LIST_W, ROW - 2, selected ? 0xFFFFFFFF : BORDER);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // While the exit confirmation is open, every press goes straight to super.m_6375_ and no
        // list or tab reacts.
        if (editExitConfirmOpen) {
            return super.m_6375_(mouseX, mouseY, button);
        }
        // An open edit dialog consumes every press; apart from its scrollbar, icon slots, icon
        // picker and text box, a press only closes the picker.
        if (editInputOpen()) {
            Layout layout = layout();
            if (categoryIconPickerOpen) {
                if (button == 0 && inside(mouseX, mouseY, iconPickerScrollX(layout), iconPickerScrollY(layout), 6, iconPickerScrollHeight())) {
                    draggingIconPickerScroll = true;
                    setIconPickerScrollFromMouse(layout, mouseY);
                    return true;
                }
                if (selectCategoryIcon(layout, mouseX, mouseY)) {
                    return true;
                }
                if (inside(mouseX, mouseY, iconPickerX(layout), iconPickerY(layout), LIST_W, LIST_H)) {
                    return true;
                }
                // A press outside the picker closes it but is still consumed, so nothing behind
                // the dialog reacts.
                categoryIconPickerOpen = false;
                return true;
            }
            // Only the new-category dialog has the 22-pixel icon slot, and pressing it opens the
            // picker scrolled to the top.
            if (pendingInputAction == EditAction.NEW_CATEGORY && inside(mouseX, mouseY, categoryIconX(layout), categoryIconY(layout), 22, 22)) {
                categoryIconPickerOpen = true;
                iconPickerScroll = 0;
                return true;
            }
            // A press on the text box gives it focus through m_93692_ and m_7522_ before the press
            // is forwarded to it.
            if (inside(mouseX, mouseY, editInput.m_252754_(), editInput.m_252907_(), editInput.m_5711_(), editInput.m_93694_())) {
                editInput.m_93692_(true);
                m_7522_(editInput);
                editInput.m_6375_(mouseX, mouseY, button);
                return true;
            }
            return true;
        }
        // In edit mode a right-click on a custom tab in either column arms or confirms its
        // deletion; on a built-in tab the press falls through.
        if (button == 1 && editMode) {
            Layout layout = layout();
            int category = clickedCategory(layout, mouseX, mouseY);
            if (category >= 0 && category < categories.size() && categories.get(category).custom) {
                requestCategoryDelete(categories.get(category));
                return true;
            }
            int itemCategory = clickedItemCategory(layout, mouseX, mouseY);
            if (itemCategory >= 0 && itemCategory < itemCategories.size() && itemCategories.get(itemCategory).custom) {
                requestCategoryDelete(itemCategories.get(itemCategory));
                return true;
            }
        }
        if (button == 0) {
            // Widgets get the left press before any list hit-test, so a button over a list does
            // not also select a row.
            if (isMouseOverVisibleControl(mouseX, mouseY)) {
                super.m_6375_(mouseX, mouseY, button);
                return true;
            }
            Layout layout = layout();
            // The shop scrollbar is the 4-pixel strip at the list's right edge; pressing it jumps
            // the scroll to the cursor and starts a scrollbar drag.
            if (inside(mouseX, mouseY, layout.shopX + LIST_X_PAD + LIST_W - 4, shopListY(layout), 4, shopListH())) {
                draggingShopScroll = true;
                setShopScrollFromMouse(layout, mouseY);
                return true;
            }
            // The right scrollbar's strip depends on the mode: the library list strip in edit
            // mode, or the strip just right of the stash grid otherwise.
            int rightScrollY = editMode ? editListY(layout) : layout.topY + HEADER_H;
            int rightScrollH = editMode ? editListH() : LIST_H;
            int rightScrollX = editMode ? layout.stashX + LIST_X_PAD + LIST_W - 4 : layout.stashX + STASH_GRID_X_PAD + STASH_COLS * SLOT + 1;
            int rightScrollW = editMode ? 4 : 4;
            if (inside(mouseX, mouseY, rightScrollX, rightScrollY, rightScrollW, rightScrollH)) {
                if (editMode) {
                    draggingStashScroll = true;
                    setEditItemScrollFromMouse(layout, mouseY);
                } else {
                    draggingStashScroll = true;
                    setStashScrollFromMouse(layout, mouseY);
                }
                return true;
            }
            // Pressing a library tab toggles it in the multi-set at once and rebuilds the library
            // from the union of selected tabs; a short release later collapses this back to the
            // pressed tab through finishSingleSelection.
            if (editMode) {
                int itemCategory = clickedItemCategory(layout, mouseX, mouseY);
                if (itemCategory >= 0) {
                    // If the tab was already selected, the press removes it and the drag will
                    // remove; otherwise both add.
                    itemCategoryDragAdds = !selectedItemCategories.contains(itemCategory);
                    if (!itemCategoryDragAdds) {
                        selectedItemCategories.remove(itemCategory);
                    } else {
                        selectedItemCategories.add(itemCategory);
                    }
                    selectedItemCategory = itemCategory;
                    rebuildEditItems();
                    editItemScroll = 0;
                    selectedEditItems.clear();
                    draggingItemCategorySelect = true;
                    beginSelection(SelectArea.ITEM_CATEGORY, itemCategory, mouseX, mouseY);
                    return true;
                }
                int itemPageDirection = clickedItemCategoryPage(layout, mouseX, mouseY);
                if (itemPageDirection != 0) {
                    itemCategoryPage = clamp(itemCategoryPage + itemPageDirection, 0, maxItemCategoryPage());
                    return true;
                }
            }
            // Outside edit mode a tab press selects that single category at once and cancels any
            // gesture; in edit mode it toggles and starts a range gesture like the library tabs.
            int category = clickedCategory(layout, mouseX, mouseY);
            if (category >= 0) {
                if (editMode) {
                    categoryDragAdds = !selectedCategories.contains(category);
                    if (!categoryDragAdds) {
                        selectedCategories.remove(category);
                    } else {
                        selectedCategories.add(category);
                    }
                    selectedCategory = category;
                    rebuildShopItems();
                    shopScroll = 0;
                    selectedShop = -1;
                    selectedShops.clear();
                    draggingCategorySelect = true;
                    beginSelection(SelectArea.CATEGORY, category, mouseX, mouseY);
                } else {
                    cancelSelectionGesture();
                    selectCategory(category);
                }
                return true;
            }
            int pageDirection = clickedCategoryPage(layout, mouseX, mouseY);
            if (pageDirection != 0) {
                categoryPage = clamp(categoryPage + pageDirection, 0, maxCategoryPage());
                return true;
            }
            int shop = clickedShop(layout, mouseX, mouseY);
            if (shop >= 0) {
                // The double-click test uses the previous press before lastClickedShop and
                // lastClickTime are overwritten; outside edit mode a double click buys
                // immediately, with the gesture already started.
                boolean doubleClick = shop == lastClickedShop && System.currentTimeMillis() - lastClickTime <= DOUBLE_CLICK_MS;
                shopDragAdds = !selectedShops.contains(shop);
                selectedShop = shop;
                // Selecting a shop row clears the stash selection and any expensive-sale
                // confirmation in progress.
                selectedStash = -1;
                selectedStashes.clear();
                pendingConfirmStash = -1;
                pendingConfirmSale = "";
                // The count is clamped to the new selection's limit, for example down to 16 when
                // that row's m_41741_() returns 16.
                buyCount = clampCount(buyCount, selectedBuyMax());
                lastClickedShop = shop;
                lastClickTime = System.currentTimeMillis();
                draggingShopSelect = true;
                beginSelection(SelectArea.SHOP, shop, mouseX, mouseY);
                if (doubleClick && !editMode) {
                    buySelected();
                }
                return true;
            }
            // In edit mode the right side is the library, so its rows are tested here and the
            // stash code below is never reached.
            if (editMode) {
                int editItem = clickedEditItem(layout, mouseX, mouseY);
                if (editItem >= 0) {
                    editItemDragAdds = !selectedEditItems.contains(editItem);
                    selectedStash = -1;
                    selectedStashes.clear();
                    selectedShop = -1;
                    selectedShops.clear();
                    draggingEditItemSelect = true;
                    beginSelection(SelectArea.EDIT_ITEM, editItem, mouseX, mouseY);
                    return true;
                }
                // An edit-mode press that hit nothing above goes to the superclass.
                return super.m_6375_(mouseX, mouseY, button);
            }
            int stash = clickedStash(layout, mouseX, mouseY);
            if (stash >= 0) {
                // Compared by raw stash index, so a re-sort between two presses on the same stack
                // still counts as a double click.
                boolean doubleClick = stash == lastClickedStash && System.currentTimeMillis() - lastClickTime <= DOUBLE_CLICK_MS;
                stashDragAdds = !selectedStashes.contains(stash);
                selectedStash = stash;
                selectedShop = -1;
                selectedShops.clear();
                sellCount = clampCount(sellCount, selectedSellMax());
                lastClickedStash = stash;
                lastClickTime = System.currentTimeMillis();
                // When m_96638_() returns true the press sells at once with a full-stack count: a
                // slot outside the multi-selection replaces it, while a slot inside sells the
                // whole selection.
                if (m_96638_()) {
                    if (!selectedStashes.contains(stash)) {
                        selectedStashes.clear();
                    }
                    draggingStashSelect = false;
                    sellSelected(true);
                    return true;
                }
                // A plain press clears any expensive-sale confirmation in progress before the
                // double-click check, so a double click that calls sellSelected starts from no
                // confirmation.
                pendingConfirmStash = -1;
                pendingConfirmSale = "";
                draggingStashSelect = true;
                // The stash gesture stores the grid position in sorted order, not the raw index,
                // because range extension walks positions in display order.
                beginSelection(SelectArea.STASH, clickedStashPosition(layout, mouseX, mouseY), mouseX, mouseY);
                if (doubleClick) {
                    sellSelected();
                }
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 0 && draggingIconPickerScroll && categoryIconPickerOpen) {
            setIconPickerScrollFromMouse(layout(), mouseY);
            return true;
        }
        if (editInputOpen() || editExitConfirmOpen) {
            return true;
        }
        Layout layout = layout();
        if (button == 0 && draggingShopScroll) {
            setShopScrollFromMouse(layout, mouseY);
            return true;
        }
        if (button == 0 && draggingStashScroll) {
            if (editMode) {
                setEditItemScrollFromMouse(layout, mouseY);
            } else {
                setStashScrollFromMouse(layout, mouseY);
            }
            return true;
        }
        // Each selection flag leads to the same extendTradeSelection call, which dispatches on
        // selectArea rather than on the flag.
        if (button == 0 && draggingShopSelect) {
            if (multiSelectReady(mouseX, mouseY)) {
                extendTradeSelection(layout, mouseX, mouseY, true);
            }
            return true;
        }
        if (button == 0 && draggingStashSelect) {
            if (multiSelectReady(mouseX, mouseY)) {
                extendTradeSelection(layout, mouseX, mouseY, true);
            }
            return true;
        }
        if (button == 0 && draggingEditItemSelect) {
            if (multiSelectReady(mouseX, mouseY)) {
                extendTradeSelection(layout, mouseX, mouseY, true);
            }
            return true;
        }
        if (button == 0 && draggingCategorySelect) {
            if (multiSelectReady(mouseX, mouseY)) {
                extendTradeSelection(layout, mouseX, mouseY, true);
            }
            return true;
        }
        if (button == 0 && draggingItemCategorySelect) {
            if (multiSelectReady(mouseX, mouseY)) {
                extendTradeSelection(layout, mouseX, mouseY, true);
            }
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 0 && draggingIconPickerScroll) {
            draggingIconPickerScroll = false;
            return true;
        }
        if (editInputOpen() || editExitConfirmOpen) {
            return true;
        }
        if (button == 0 && (draggingShopScroll || draggingStashScroll)) {
            draggingShopScroll = false;
            draggingStashScroll = false;
            return true;
        }
        if (button == 0 && (draggingShopSelect || draggingStashSelect || draggingEditItemSelect || draggingCategorySelect || draggingItemCategorySelect)) {
            boolean keptMulti = dragSelectingItems || System.currentTimeMillis() - selectPressStartedAt >= MULTI_SELECT_HOLD_MS;
            if (keptMulti) {
                extendTradeSelection(layout(), mouseX, mouseY, true);
            } else {
                finishSingleSelection();
            }
            draggingShopSelect = false;
            draggingStashSelect = false;
            draggingEditItemSelect = false;
            draggingCategorySelect = false;
            draggingItemCategorySelect = false;
            cancelSelectionGesture();
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (categoryIconPickerOpen && editInputOpen()) {
            // Picker limit example: 100 icons fill (100 + 7) / 8 = 13 rows, and eight are visible,
            // so the scroll runs from 0 to 5.
            int max = Math.max(0, (iconPickerItems().size() + 7) / 8 - 8);
            iconPickerScroll = clamp(iconPickerScroll - (int) Math.signum(delta), 0, max);
            return true;
        }
        if (editInputOpen() || editExitConfirmOpen) {
            return true;
        }
        // Wheel input over a shown widget is consumed without scrolling anything.
        if (isMouseOverVisibleControl(mouseX, mouseY)) {
            return true;
        }
        Layout layout = layout();
        if (inside(mouseX, mouseY, layout.shopX + LIST_X_PAD, shopListY(layout), LIST_W, shopListH())) {
            int max = Math.max(0, shopItems.size() * ROW - shopListH());
            shopScroll = clamp(shopScroll - (int) Math.signum(delta) * ROW, 0, max);
            return true;
        }
        int rightY = editMode ? editListY(layout) : layout.topY + HEADER_H;
        int rightH = editMode ? editListH() : LIST_H;
        if (inside(mouseX, mouseY, layout.stashX + LIST_X_PAD, rightY, LIST_W, rightH)) {
            if (editMode) {
                int max = Math.max(0, editItems.size() * ROW - editListH());
                editItemScroll = clamp(editItemScroll - (int) Math.signum(delta) * ROW, 0, max);
            } else {
                stashRowScroll = clamp(stashRowScroll - (int) Math.signum(delta), 0, maxRowScroll(stashItems().size()));
            }
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // 257 = Enter, 335 = numpad Enter, 256 = Escape
        if (editExitConfirmOpen) {
            if (keyCode == 257 || keyCode == 335) {
                confirmEditExit();
                return true;
            }
            if (keyCode == 256) {
                cancelEditExit();
                return true;
            }
            return true;
        }
        if (editInputOpen()) {
            if (keyCode == 257 || keyCode == 335) {
                confirmEditInput();
                return true;
            }
            if (keyCode == 256) {
                closeEditInput();
                return true;
            }
            // Other keys go to the input box and are consumed, so the superclass's key handling
            // never sees them while a dialog is open.
            editInput.m_7933_(keyCode, scanCode, modifiers);
            return true;
        }
        // In edit mode Escape first drops focus from either search box; only a later Escape with
        // neither focused opens the exit confirmation. Outside edit mode Escape goes to the
        // superclass.
        if (keyCode == 256 && editMode) {
            if ((searchInput != null && searchInput.m_93696_()) || (editSearchInput != null && editSearchInput.m_93696_())) {
                if (searchInput != null) {
                    searchInput.m_93692_(false);
                }
                if (editSearchInput != null) {
                    editSearchInput.m_93692_(false);
                }
                m_7522_(null);
                return true;
            }
            openEditExitConfirm();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (editInputOpen()) {
            return editInput.m_5534_(codePoint, modifiers);
        }
        return super.m_5534_(codePoint, modifiers);
    }

    private void beginSelection(SelectArea area, int index, double mouseX, double mouseY) {
        // Starts a gesture; the timestamp drives both the hold threshold in multiSelectReady and
        // the decision on release, and range mode starts off.
        selectArea = area;
        selectPressIndex = index;
        selectPressStartedAt = System.currentTimeMillis();
        dragSelectingItems = false;
        dragSelectMouseX = mouseX;
        dragSelectMouseY = mouseY;
    }

    private void cancelSelectionGesture() {
        // Clears the gesture so that the periodic update and the release handler no longer extend
        // anything.
        selectArea = SelectArea.NONE;
        selectPressIndex = -1;
        dragSelectingItems = false;
    }

    private boolean multiSelectReady(double mouseX, double mouseY) {
        // The cursor is recorded before the hold check so the periodic update extends from the
        // latest spot. Example: pressed at t = 1000, a drag at t = 1200 returns false, and one at
        // t = 1300 turns range mode on and returns true.
        if (selectArea == SelectArea.NONE || selectPressIndex < 0) {
            return false;
        }
        dragSelectMouseX = mouseX;
        dragSelectMouseY = mouseY;
        if (System.currentTimeMillis() - selectPressStartedAt < MULTI_SELECT_HOLD_MS) {
            return false;
        }
        dragSelectingItems = true;
        return true;
    }

    private void finishSingleSelection() {
        // Turns a short press into a single selection: shop and stash keep the single index set at
        // press time and clear the multi-sets; edit items make the pressed row the only member;
        // tabs clear their multi-set so rebuilds fall back to the single selected tab.
        switch (selectArea) {
            case SHOP -> {
                selectedShops.clear();
                selectedStashes.clear();
                selectedEditItems.clear();
                buyCount = clampCount(buyCount, selectedBuyMax());
            }
            case STASH -> {
                selectedStashes.clear();
                selectedShops.clear();
                selectedEditItems.clear();
                sellCount = clampCount(sellCount, selectedSellMax());
            }
            case EDIT_ITEM -> {
                selectedEditItems.clear();
                // Edit items have no single-index field, so the pressed row is put into the set
                // itself after a bounds check.
                if (selectPressIndex >= 0 && selectPressIndex < editItems.size()) {
                    selectedEditItems.add(selectPressIndex);
                }
                selectedShops.clear();
                selectedStashes.clear();
            }
            case CATEGORY -> {
                selectedCategories.clear();
                rebuildShopItems();
                shopScroll = 0;
                selectedShop = -1;
                selectedShops.clear();
            }
            case ITEM_CATEGORY -> {
                selectedItemCategories.clear();
                rebuildEditItems();
                editItemScroll = 0;
                selectedEditItems.clear();
            }
            default -> {
            }
        }
    }

    private void extendTradeSelection(Layout layout, double mouseX, double mouseY, boolean autoScroll) {
        // Does nothing without an active gesture; otherwise it records the cursor and hands off to
        // the extender for the pressed list.
        if (selectArea == SelectArea.NONE || selectPressIndex < 0) {
            return;
        }
        dragSelectMouseX = mouseX;
        dragSelectMouseY = mouseY;
        switch (selectArea) {
            case SHOP -> extendShopSelection(layout, mouseY, autoScroll);
            case STASH -> extendStashSelection(layout, mouseX, mouseY, autoScroll);
            case EDIT_ITEM -> extendEditItemSelection(layout, mouseY, autoScroll);
            case CATEGORY -> extendCategorySelection(layout, mouseY);
            case ITEM_CATEGORY -> extendItemCategorySelection(layout, mouseY);
            default -> {
            }
        }
    }

    private void extendShopSelection(Layout layout, double mouseY, boolean autoScroll) {
        // Auto-scrolls near an edge, maps the clamped cursor to a row, then adds or removes every
        // row between the pressed row and it. The current row becomes selectedShop so that the
        // count clamp follows it.
        if (shopItems.isEmpty()) {
            return;
        }
        int listY = shopListY(layout);
        int listH = shopListH();
        if (autoScroll) {
            shopScroll = autoScrollPixels(mouseY, listY, listH, shopScroll, Math.max(0, shopItems.size() * ROW - listH));
        }
        int index = listIndexFromMouse(mouseY, listY, listH, shopScroll, shopItems.size());
        applyIndexRange(selectedShops, selectPressIndex, index, shopDragAdds);
        selectedShop = index;
        selectedStash = -1;
        selectedStashes.clear();
        buyCount = clampCount(buyCount, selectedBuyMax());
    }

    private void extendEditItemSelection(Layout layout, double mouseY, boolean autoScroll) {
        // Same range logic for the library list, without a single-index field or a count to clamp.
        if (editItems.isEmpty()) {
            return;
        }
        int listY = editListY(layout);
        int listH = editListH();
        if (autoScroll) {
            editItemScroll = autoScrollPixels(mouseY, listY, listH, editItemScroll, Math.max(0, editItems.size() * ROW - listH));
        }
        int index = listIndexFromMouse(mouseY, listY, listH, editItemScroll, editItems.size());
        applyIndexRange(selectedEditItems, selectPressIndex, index, editItemDragAdds);
    }

    private void extendStashSelection(Layout layout, double mouseX, double mouseY, boolean autoScroll) {
        // The range covers grid positions, translated to raw stash indices through the sorted
        // view, so dragging selects visually contiguous slots even when their raw indices are
        // scattered.
        List<ItemView> items = stashItems();
        if (items.isEmpty()) {
            return;
        }
        if (autoScroll) {
            stashRowScroll = autoScrollRows(mouseY, layout.topY + HEADER_H, STASH_ROWS * SLOT, stashRowScroll, maxRowScroll(items.size()));
        }
        int position = stashPositionFromMouse(layout, mouseX, mouseY, items.size());
        // The pressed position may lie past the last item if that slot was empty, so the loop also
        // stops at items.size().
        int from = Math.min(selectPressIndex, position);
        int to = Math.max(selectPressIndex, position);
        for (int i = from; i <= to && i < items.size(); i++) {
            int stashIndex = items.get(i).index;
            if (stashDragAdds) {
                selectedStashes.add(stashIndex);
            } else {
                selectedStashes.remove(stashIndex);
            }
        }
        selectedStash = items.get(position).index;
        selectedShop = -1;
        selectedShops.clear();
        sellCount = clampCount(sellCount, selectedSellMax());
    }

    private void extendCategorySelection(Layout layout, double mouseY) {
        // Only the vertical position on the current page matters; the shop list is rebuilt on each
        // extension so it follows the selected tab range.
        if (categories.isEmpty()) {
            return;
        }
        int category = categoryIndexFromMouse(layout, mouseY, categories.size(), categoryPage);
        applyIndexRange(selectedCategories, selectPressIndex, category, categoryDragAdds);
        selectedCategory = category;
        rebuildShopItems();
    }

    private void extendItemCategorySelection(Layout layout, double mouseY) {
        // Library tab version: selectedItemCategory follows the cursor and the library is rebuilt
        // on each extension.
        if (itemCategories.isEmpty()) {
            return;
        }
        int category = categoryIndexFromMouse(layout, mouseY, itemCategories.size(), itemCategoryPage);
        applyIndexRange(selectedItemCategories, selectPressIndex, category, itemCategoryDragAdds);
        selectedItemCategory = category;
        rebuildEditItems();
    }

    private void applyIndexRange(Set<Integer> target, int start, int end, boolean add) {
        // Inclusive range in either direction: start 5 and end 2 touch 2, 3, 4 and 5. Rows outside
        // the range keep their state, so pulling a drag back does not undo rows passed earlier.
        int from = Math.min(start, end);
        int to = Math.max(start, end);
        for (int i = from; i <= to; i++) {
            if (add) {
                target.add(i);
            } else {
                target.remove(i);
            }
        }
    }

    private int autoScrollPixels(double mouseY, int y, int h, int scroll, int max) {
        // Scrolls when the cursor is within 14 pixels of either edge or beyond it, by the distance
        // past the 14-pixel line clamped to 5..24. Example: a cursor 3 pixels above the list top
        // is 17 past the line, so the scroll drops by 17.
        if (max <= 0) {
            return 0;
        }
        int edge = ROW - 4;
        if (mouseY < y + edge) {
            return clamp(scroll - Math.min(24, Math.max(5, (int) (y + edge - mouseY))), 0, max);
        }
        if (mouseY > y + h - edge) {
            return clamp(scroll + Math.min(24, Math.max(5, (int) (mouseY - (y + h - edge)))), 0, max);
        }
        return scroll;
    }

    private int autoScrollRows(double mouseY, int y, int h, int scroll, int max) {
        // Row-based version for the stash: one row per call inside the same 14-pixel edge zones,
        // which the periodic update repeats while the cursor stays there.
        if (max <= 0) {
            return 0;
        }
        int edge = ROW - 4;
        if (mouseY < y + edge) {
            return clamp(scroll - 1, 0, max);
        }
        if (mouseY > y + h - edge) {
            return clamp(scroll + 1, 0, max);
        }
        return scroll;
    }

    private int listIndexFromMouse(double mouseY, int y, int h, int scroll, int size) {
        // Clamps the cursor to one pixel inside the list, so a cursor above or below still picks a
        // boundary row. Example: list at y 100, scroll 36, cursor at 130 gives (30 + 36) / 18 = 3.
        double clampedY = Math.max(y + 1, Math.min(y + h - 1, mouseY));
        return clamp(((int) clampedY - y + scroll) / ROW, 0, Math.max(0, size - 1));
    }

    private int stashPositionFromMouse(Layout layout, double mouseX, double mouseY, int size) {
        // Clamps the cursor into the grid and converts it to a sorted position. Example:
        // stashRowScroll 2 with the cursor in row 1, column 3 gives 18 + 9 + 3 = 30, capped at
        // size - 1.
        int gridX = layout.stashX + STASH_GRID_X_PAD;
        int gridY = layout.topY + HEADER_H;
        double clampedX = Math.max(gridX + 1, Math.min(gridX + STASH_COLS * SLOT - 1, mouseX));
        double clampedY = Math.max(gridY + 1, Math.min(gridY + STASH_ROWS * SLOT - 1, mouseY));
        int col = ((int) clampedX - gridX) / SLOT;
        int row = ((int) clampedY - gridY) / SLOT;
        return clamp(stashRowScroll * STASH_COLS + row * STASH_COLS + col, 0, Math.max(0, size - 1));
    }

    private int categoryIndexFromMouse(Layout layout, double mouseY, int size, int page) {
        // Uses the 31-pixel tab pitch: a cursor 70 pixels below tabStartY on page 1 gives row 2,
        // so index 6 + 2 = 8, capped at size - 1.
        int tabStartY = layout.topY + CATEGORY_PAGE_BUTTON + CATEGORY_GAP;
        double clampedY = Math.max(tabStartY + 1, Math.min(tabStartY + CATEGORY_TABS_PER_PAGE * (CATEGORY_TAB_H + CATEGORY_GAP) - 1, mouseY));
        int row = ((int) clampedY - tabStartY) / (CATEGORY_TAB_H + CATEGORY_GAP);
        return clamp(page * CATEGORY_TABS_PER_PAGE + row, 0, Math.max(0, size - 1));
    }

    private int clickedCategory(Layout layout, double mouseX, double mouseY) {
        // Hit-tests only the tabs on the current page and returns a list index, or -1 when no tab
        // is under the cursor.
        int start = categoryPage * CATEGORY_TABS_PER_PAGE;
        for (int i = 0; i < CATEGORY_TABS_PER_PAGE; i++) {
            int categoryIndex = start + i;
            if (categoryIndex >= categories.size()) {
                break;
            }
            int x = layout.categoryX + 3;
            int y = layout.topY + CATEGORY_PAGE_BUTTON + CATEGORY_GAP + i * (CATEGORY_TAB_H + CATEGORY_GAP);
            if (inside(mouseX, mouseY, x, y, CATEGORY_TAB_W, CATEGORY_TAB_H)) {
                return categoryIndex;
            }
        }
        return -1;
    }

    private int clickedCategoryPage(Layout layout, double mouseX, double mouseY) {
        // Returns -1 or 1 only when that direction is possible, so a press on an inactive page
        // button falls through to later hit-tests.
        int x = layout.categoryX + 4;
        int upY = layout.topY;
        if (inside(mouseX, mouseY, x, upY, CATEGORY_W - 8, CATEGORY_PAGE_BUTTON) && categoryPage > 0) {
            return -1;
        }
        int downY = layout.topY + CATEGORY_PAGE_BUTTON + CATEGORY_GAP + CATEGORY_TABS_PER_PAGE * (CATEGORY_TAB_H + CATEGORY_GAP);
        if (inside(mouseX, mouseY, x, downY, CATEGORY_W - 8, CATEGORY_PAGE_BUTTON) && categoryPage < maxCategoryPage()) {
            return 1;
        }
        return 0;
    }

    private int clickedItemCategory(Layout layout, double mouseX, double mouseY) {
        int xBase = layout.stashX + PANEL_W + CATEGORY_GAP;
        int start = itemCategoryPage * CATEGORY_TABS_PER_PAGE;
        for (int i = 0; i < CATEGORY_TABS_PER_PAGE; i++) {
            int categoryIndex = start + i;
            if (categoryIndex >= itemCategories.size()) {
                break;
            }
            int x = xBase + 3;
            int y = layout.topY + CATEGORY_PAGE_BUTTON + CATEGORY_GAP + i * (CATEGORY_TAB_H + CATEGORY_GAP);
            if (inside(mouseX, mouseY, x, y, CATEGORY_TAB_W, CATEGORY_TAB_H)) {
                return categoryIndex;
            }
        }
        return -1;
    }

    private int clickedItemCategoryPage(Layout layout, double mouseX, double mouseY) {
        int x = layout.stashX + PANEL_W + CATEGORY_GAP + 4;
        int upY = layout.topY;
        if (inside(mouseX, mouseY, x, upY, CATEGORY_W - 8, CATEGORY_PAGE_BUTTON) && itemCategoryPage > 0) {
            return -1;
        }
        int downY = layout.topY + CATEGORY_PAGE_BUTTON + CATEGORY_GAP + CATEGORY_TABS_PER_PAGE * (CATEGORY_TAB_H + CATEGORY_GAP);
        if (inside(mouseX, mouseY, x, downY, CATEGORY_W - 8, CATEGORY_PAGE_BUTTON) && itemCategoryPage < maxItemCategoryPage()) {
            return 1;
        }
        return 0;
    }

    private int clickedShop(Layout layout, double mouseX, double mouseY) {
        // Converts the press to a list index. Example: 10 pixels below the list top with scroll 36
        // gives (10 + 36) / 18 = 2. Presses below the last row return -1.
        int x = layout.shopX + LIST_X_PAD;
        int y = shopListY(layout);
        if (!inside(mouseX, mouseY, x, y, LIST_W, shopListH())) {
            return -1;
        }
        int index = ((int) mouseY - y + shopScroll) / ROW;
        return index >= 0 && index < shopItems.size() ? index : -1;
    }

    private int clickedStash(Layout layout, double mouseX, double mouseY) {
        // Returns the raw stash index of the clicked item, or -1 for an empty grid slot or a press
        // outside the grid.
        int itemIndex = clickedStashPosition(layout, mouseX, mouseY);
        List<ItemView> items = stashItems();
        return itemIndex >= 0 && itemIndex < items.size() ? items.get(itemIndex).index : -1;
    }

    private int clickedStashPosition(Layout layout, double mouseX, double mouseY) {
        // Returns a sorted-order position that can exceed the item count; callers check it against
        // the list size.
        if (!inside(mouseX, mouseY, layout.stashX + STASH_GRID_X_PAD, layout.topY + HEADER_H, STASH_COLS * SLOT, STASH_ROWS * SLOT)) {
            return -1;
        }
        int col = ((int) mouseX - layout.stashX - STASH_GRID_X_PAD) / SLOT;
        int row = ((int) mouseY - layout.topY - HEADER_H) / SLOT;
        return stashRowScroll * STASH_COLS + row * STASH_COLS + col;
    }

    private int clickedEditItem(Layout layout, double mouseX, double mouseY) {
        int x = layout.stashX + LIST_X_PAD;
        int y = editListY(layout);
        if (!inside(mouseX, mouseY, x, y, LIST_W, editListH())) {
            return -1;
        }
        int itemIndex = ((int) mouseY - y + editItemScroll) / ROW;
        return itemIndex >= 0 && itemIndex < editItems.size() ? itemIndex : -1;
    }

    private void buySelected() {
        // Handles each selected row in turn: dimension unlock items are sent as a string instead
        // of a buy request, blocked quotes show their reason, and the rest request buyCount
        // clamped to the stack's m_41741_() value. The closing notice replaces any notice shown
        // during the loop.
        if (this.f_96541_ == null || this.f_96541_.f_91074_ == null) {
            return;
        }
        // With no multi-selection the single selectedShop is used, so one highlighted row can be
        // bought without dragging.
        Set<Integer> targets = selectedShops.isEmpty() && selectedShop >= 0 ? Set.of(selectedShop) : selectedShops;
        for (int shop : targets) {
            if (shop < 0 || shop >= shopItems.size()) {
                continue;
            }
            ItemStack stack = shopItems.get(shop);
            ResourceLocation dimension = DimensionUnlockItem.dimension(stack);
            if (stack.m_41720_() instanceof DimensionUnlockItem && dimension != null) {
                // For an unlock item with a dimension, the text "lootrun trade unlock " plus the
                // dimension is passed to f_108617_.m_246623_ instead of
                // LootRunNetwork.buyShopItem.
                this.f_96541_.f_91074_.f_108617_.m_246623_("lootrun trade unlock " + dimension);
                continue;
            }
            TradeQuote quote = quote(stack);
            if (!quote.canBuy()) {
                showNotice(Text.tr(Text.key("notice.trade_blocked"), Text.tr(quote.buyReasonOrDefault())));
                continue;
            }
            int count = clampCount(buyCount, Math.max(1, stack.m_41741_()));
            LootRunNetwork.buyShopItem(stack, count);
        }
        showNotice(Text.tr(Text.key("notice.purchase_requested")));
    }

    private void sellSelected() {
        sellSelected(false);
    }

    private void sellSelected(boolean sellFullStack) {
        // Uses the full stack size (at most 64, via selectedSellMax) for the immediate-sell press,
        // otherwise sellCount clamped to it. Only targets whose quote allows selling are kept.
        if ((selectedStashes.isEmpty() && selectedStash < 0) || this.f_96541_ == null || this.f_96541_.f_91074_ == null) {
            showNotice(Text.tr(Text.key("notice.select_stash_first")));
            return;
        }
        int count = sellFullStack ? selectedSellMax() : clampCount(sellCount, selectedSellMax());
        List<Integer> targets = selectedSellTargetIndices(true);
        // If every selected item is blocked, the notice shows the reason from selectedSellQuote,
        // which is the first blocked quote.
        if (targets.isEmpty()) {
            showNotice(Text.tr(Text.key("notice.trade_blocked"), Text.tr(selectedSellQuote().sellReasonOrDefault())));
            return;
        }
        int total = selectedSellTotal(targets, count);
        String saleKey = targets.toString() + ":" + count;
        // Example: targets [5, 2] at count 16 totalling 1200 store the key "[5, 2]:16" and stop; a
        // second request with the same targets and count passes this check and is sent.
        if (total >= EXPENSIVE_VALUE && (!pendingConfirmSale.equals(saleKey) || pendingConfirmCount != count)) {
            pendingConfirmStash = selectedStash;
            pendingConfirmCount = count;
            pendingConfirmSale = saleKey;
            showNotice(Text.tr(Text.key("notice.expensive_sale_confirm")));
            return;
        }
        // Targets are sent in descending raw index order, whatever the display order.
        targets.sort(Collections.reverseOrder());
        LootRunNetwork.sellStashItems(targets, count);
        showNotice(Text.tr(Text.key("notice.sale_requested")));
        // After a send, the stash selection and the confirmation state are cleared, so the next
        // sale starts from an empty selection.
        selectedStash = -1;
        selectedStashes.clear();
        pendingConfirmStash = -1;
        pendingConfirmSale = "";
    }

    private void toggleEditMode() {
        // Does nothing unless ClientGameData allows editing. Entering defers price refreshes in
        // ClientGameData, and leaving sends the deferred refresh; either way the catalogs are
        // re-read for the new mode and every selection and drag is reset.
        if (!ClientGameData.tradeEditable()) {
            return;
        }
        boolean nextEditMode = !editMode;
        if (nextEditMode) {
            ClientGameData.setTradePriceRefreshDeferred(true);
        } else {
            finishDeferredPriceEditing();
        }
        editMode = nextEditMode;
        editExitConfirmOpen = false;
        rebuildCreativeCategories();
        rebuildShopItems();
        rebuildEditItems();
        closeEditInput();
        selectedShop = -1;
        selectedStash = -1;
        selectedShops.clear();
        selectedStashes.clear();
        selectedEditItems.clear();
        selectedCategories.clear();
        selectedItemCategories.clear();
        draggingShopSelect = false;
        draggingStashSelect = false;
        draggingEditItemSelect = false;
        draggingCategorySelect = false;
        draggingItemCategorySelect = false;
    }

    private void openEditExitConfirm() {
        // Closes any open dialog first, so the confirmation overlay is the only thing taking
        // input.
        if (!editMode) {
            return;
        }
        closeEditInput();
        editExitConfirmOpen = true;
    }

    private void confirmEditExit() {
        // Flushes deferred price editing and then calls m_91152_(null) on f_96541_; a second flush
        // from m_7861_ sends nothing more because the pending flag is already cleared.
        editExitConfirmOpen = false;
        finishDeferredPriceEditing();
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(null);
        }
    }

    @Override
    public void m_7861_() {
        finishDeferredPriceEditing();
        super.m_7861_();
    }

    private void cancelEditExit() {
        editExitConfirmOpen = false;
    }

    private void toggleSelectedHidden() {
        // Selected shop rows take priority; only when none are selected does it toggle the
        // selected categories, sending one category_hidden request per key.
        List<ItemStack> stacks = selectedShopStacks();
        if (!stacks.isEmpty()) {
            LootRunNetwork.editTrade("hidden", stacks, 0, "");
            showNotice(Text.tr(Text.key("notice.trade_edit_requested")));
            return;
        }
        List<String> categoryKeys = selectedCategoryKeys();
        if (editMode && !categoryKeys.isEmpty()) {
            for (String key : categoryKeys) {
                LootRunNetwork.editTrade("category_hidden", List.of(), 0, key);
            }
            showNotice(Text.tr(Text.key("notice.trade_edit_requested")));
            return;
        }
        showNotice(Text.tr(Text.key("notice.select_trade_first")));
    }

    private void openShopPriceInput() {
        // Needs a selected row. With the base material filter on, the dialog edits the base value,
        // filled with the larger of the authored and quick base values; otherwise it edits the
        // custom shop price. Only the first selected stack fills the box.
        List<ItemStack> selected = selectedShopStacks();
        if (selected.isEmpty()) {
            showNotice(Text.tr(Text.key("notice.select_trade_first")));
            return;
        }
        ItemStack source = selected.get(0);
        pendingInputAction = TradeCatalogCache.showBaseMaterialFilter() ? EditAction.BASE_VALUE : EditAction.SHOP_PRICE;
        if (pendingInputAction == EditAction.BASE_VALUE) {
            int configured = Math.max(ItemValueService.authoredBaseValue(source), ItemValueService.quickBaseUnitValue(source));
            openEditInput(configured <= 0 ? "" : Integer.toString(configured));
        } else {
            Integer configured = ClientGameData.tradeConfigView().customShopPrice(source);
            openEditInput(configured == null ? "" : Integer.toString(configured));
        }
    }

    private void openEditInput(String value) {
        // Numeric dialogs accept only digits through the m_94153_ filter; the pattern also matches
        // an empty string, so the box can be cleared.
        boolean numeric = pendingInputAction == EditAction.SHOP_PRICE || pendingInputAction == EditAction.BASE_VALUE;
        editInput.m_94153_(text -> !numeric || text.matches("\\d*"));
        editInput.m_94144_(value);
        editInput.m_94194_(true);
        editInput.m_93692_(true);
        m_7522_(editInput);
    }

    private void openCategoryInput() {
        // Each new-category dialog starts with the default icon, discarding any earlier pick.
        pendingInputAction = EditAction.NEW_CATEGORY;
        pendingCategoryIcon = new ItemStack(Items.f_42009_);
        openEditInput("");
    }

    private void confirmEditInput() {
        // Confirms the open dialog; an invalid price or a blank name shows a notice and leaves the
        // dialog open, and every other path closes it.
        if (pendingInputAction == EditAction.NONE) {
            closeEditInput();
            return;
        }
        String value = editInput.m_94155_().trim();
        if (pendingInputAction == EditAction.SHOP_PRICE || pendingInputAction == EditAction.BASE_VALUE) {
            int price;
            try {
                // Empty text, or a value above Integer.MAX_VALUE such as 9999999999, throws
                // NumberFormatException and shows the invalid-price notice.
                price = Integer.parseInt(value);
            } catch (NumberFormatException ignored) {
                showNotice(Text.tr(Text.key("notice.invalid_price")));
                return;
            }
            if (price <= 0) {
                showNotice(Text.tr(Text.key("notice.invalid_price")));
                return;
            }
            // The value applies to every selected shop stack, although only the first one filled
            // the box.
            List<ItemStack> stacks = selectedShopStacks();
            LootRunNetwork.editTrade(pendingInputAction == EditAction.BASE_VALUE ? "base_value" : "shop_price", stacks, price, "");
            // The refresh is deferred until edit mode ends or m_7861_ runs, so several price edits
            // lead to one refresh_prices request.
            pendingPriceRefreshAfterEdit = true;
            showNotice(Text.tr(Text.key("notice.trade_edit_requested")));
        } else if (pendingInputAction == EditAction.NEW_CATEGORY) {
            if (value.isBlank()) {
                showNotice(Text.tr(Text.key("notice.invalid_category")));
                return;
            }
            LootRunNetwork.editTrade("create_category", List.of(), 0, value, pendingCategoryIcon);
            showNotice(Text.tr(Text.key("notice.category_created")));
        }
        closeEditInput();
    }

    private void closeEditInput() {
        // Resets the dialog state, closes the picker and drops focus; it is safe to call when no
        // dialog is open.
        pendingInputAction = EditAction.NONE;
        categoryIconPickerOpen = false;
        draggingIconPickerScroll = false;
        if (editInput != null) {
            editInput.m_94194_(false);
            editInput.m_93692_(false);
        }
        m_7522_(null);
    }

    private void finishDeferredPriceEditing() {
        // Sends refresh_prices only if a price edit was made since the last flush, but always
        // clears the deferral flag.
        if (pendingPriceRefreshAfterEdit) {
            LootRunNetwork.editTrade("refresh_prices", List.of(), 0, "");
            pendingPriceRefreshAfterEdit = false;
        }
        ClientGameData.setTradePriceRefreshDeferred(false);
    }

    private void addSelectedToCategory() {
        // Needs both library items and at least one selected custom shop category; one request per
        // category name carries the whole item list.
        List<ItemStack> stacks = selectedEditItemStacks();
        if (stacks.isEmpty()) {
            showNotice(Text.tr(Text.key("notice.select_item_first")));
            return;
        }
        List<String> categoryNames = selectedCustomCategoryNames();
        if (categoryNames.isEmpty()) {
            showNotice(Text.tr(Text.key("notice.select_category_first")));
            return;
        }
        for (String name : categoryNames) {
            LootRunNetwork.editTrade("category", stacks, 0, name);
        }
        showNotice(Text.tr(Text.key("notice.category_items_added")));
    }

    private void removeSelectedFromCategory() {
        // Mirror of addSelectedToCategory that sends remove_category_items for each selected
        // custom category.
        List<ItemStack> stacks = selectedEditItemStacks();
        if (stacks.isEmpty()) {
            showNotice(Text.tr(Text.key("notice.select_item_first")));
            return;
        }
        List<String> categoryNames = selectedCustomCategoryNames();
        if (categoryNames.isEmpty()) {
            showNotice(Text.tr(Text.key("notice.select_category_first")));
            return;
        }
        for (String name : categoryNames) {
            LootRunNetwork.editTrade("remove_category_items", stacks, 0, name);
        }
        showNotice(Text.tr(Text.key("notice.category_items_removed")));
    }

    private void requestCategoryDelete(Category category) {
        // Two-step delete: the first right-click arms the key derived from the display name for
        // 5000 ms, and a second on the same category within that window sends delete_category.
        // Example: armed at t = 0, a right-click at t = 4000 deletes, while one at t = 6000 arms
        // it again.
        String name = category.name.getString();
        String key = TradeConfig.categoryKey(name);
        long now = System.currentTimeMillis();
        if (key.equals(pendingCategoryDelete) && now <= pendingCategoryDeleteUntil) {
            pendingCategoryDelete = "";
            pendingCategoryDeleteUntil = 0L;
            LootRunNetwork.editTrade("delete_category", List.of(), 0, name);
            showNotice(Text.tr(Text.key("notice.category_deleted"), name));
            return;
        }
        pendingCategoryDelete = key;
        pendingCategoryDeleteUntil = now + 5000L;
        showNotice(Text.tr(Text.key("notice.category_delete_confirm"), name));
    }

    private boolean hasSelectedCustomCategory() {
        // Used by syncControls to decide whether the add and remove buttons are active.
        return !selectedCustomCategoryNames().isEmpty();
    }

    private List<String> selectedCategoryKeys() {
        // Index 0 fails the index > 0 test, so the first tab's key is never returned even when
        // that tab is selected.
        List<String> keys = new ArrayList<>();
        Set<Integer> targets = selectedCategories.isEmpty() && selectedCategory >= 0 ? Set.of(selectedCategory) : selectedCategories;
        for (int index : targets) {
            if (index > 0 && index < categories.size()) {
                keys.add(categories.get(index).key);
            }
        }
        return keys;
    }

    private List<String> selectedCustomCategoryNames() {
        // Like selectedCategoryKeys, but keeps only custom categories and returns display names,
        // which the category edit requests use.
        List<String> names = new ArrayList<>();
        Set<Integer> targets = selectedCategories.isEmpty() && selectedCategory >= 0 ? Set.of(selectedCategory) : selectedCategories;
        for (int index : targets) {
            if (index > 0 && index < categories.size() && categories.get(index).custom) {
                names.add(categories.get(index).name.getString());
            }
        }
        return names;
    }

    private void toggleSelectedSellHidden() {
        // Sends one sell_hidden request for all selected library items; the marker updates when
        // the refreshed catalog arrives.
        List<ItemStack> stacks = selectedEditItemStacks();
        if (stacks.isEmpty()) {
            showNotice(Text.tr(Text.key("notice.select_item_first")));
            return;
        }
        LootRunNetwork.editTrade("sell_hidden", stacks, 0, "");
        showNotice(Text.tr(Text.key("notice.trade_edit_requested")));
    }

    private List<ItemStack> selectedShopStacks() {
        // Falls back to the single selectedShop when the set is empty, and skips positions past
        // the end of shopItems.
        List<ItemStack> stacks = new ArrayList<>();
        Set<Integer> targets = selectedShops.isEmpty() && selectedShop >= 0 ? Set.of(selectedShop) : selectedShops;
        for (int index : targets) {
            if (index >= 0 && index < shopItems.size()) {
                stacks.add(shopItems.get(index).m_41777_());
            }
        }
        return stacks;
    }

    private List<ItemStack> selectedEditItemStacks() {
        // Uses only the set, because library selection has no single-index fallback.
        List<ItemStack> stacks = new ArrayList<>();
        for (int index : selectedEditItems) {
            if (index >= 0 && index < editItems.size()) {
                stacks.add(editItems.get(index).m_41777_());
            }
        }
        return stacks;
    }

    private List<ItemStack> selectedStashStacks() {
        // Walks the sorted stash view, so the result follows display order rather than selection
        // order.
        List<ItemStack> stacks = new ArrayList<>();
        Set<Integer> targets = selectedStashes.isEmpty() && selectedStash >= 0 ? Set.of(selectedStash) : selectedStashes;
        for (ItemView view : stashItems()) {
            if (targets.contains(view.index)) {
                stacks.add(view.stack.m_41777_());
            }
        }
        return stacks;
    }

    private void cycleBuyCount() {
        // Changing either count clears any expensive-sale confirmation, since the sale key
        // includes the count.
        buyCount = nextCount(buyCount, selectedBuyMax());
        pendingConfirmStash = -1;
        pendingConfirmSale = "";
    }

    private void cycleSellCount() {
        // Same as cycleBuyCount, for the sell side.
        sellCount = nextCount(sellCount, selectedSellMax());
        pendingConfirmStash = -1;
        pendingConfirmSale = "";
    }

    private int nextCount(int current, int max) {
        // Doubles the count and wraps to 1 once it passes the limit or 64. Example: with max 16
        // the sequence is 1, 2, 4, 8, 16, then 32 exceeds 16 and wraps to 1; with max 64, reaching
        // 64 wraps to 1.
        int limit = Math.max(1, max);
        int next = current >= 64 ? 1 : current * 2;
        if (next <= current) {
            next = 1;
        }
        return next > limit ? 1 : next;
    }

    private int selectedBuyMax() {
        // With several rows selected the limit is 64; with one, it is that stack's m_41741_()
        // value, at least 1.
        if (selectedShops.size() > 1) {
            return 64;
        }
        if (selectedShop >= 0 && selectedShop < shopItems.size()) {
            return Math.max(1, shopItems.get(selectedShop).m_41741_());
        }
        return 64;
    }

    private int selectedSellMax() {
        // With several slots selected the limit is 64; otherwise it is the selected stack's count,
        // capped at 64, or 64 when nothing is selected.
        if (selectedStashes.size() > 1) {
            return 64;
        }
        ItemStack stack = selectedStashStack();
        return stack.m_41619_() ? 64 : Math.max(1, Math.min(64, stack.m_41613_()));
    }

    private int selectedBuyTotal() {
        // Prices each selected row at buyCount clamped to its own m_41741_() value and sums the
        // results with TradeCatalogCache prices.
        Set<Integer> targets = selectedShops.isEmpty() && selectedShop >= 0 ? Set.of(selectedShop) : selectedShops;
        int total = 0;
        for (int shop : targets) {
            if (shop >= 0 && shop < shopItems.size()) {
                ItemStack stack = shopItems.get(shop).m_41777_();
                stack.m_41764_(clampCount(buyCount, Math.max(1, stack.m_41741_())));
                total += buyPrice(stack);
            }
        }
        return total;
    }

    private int selectedSellTotal() {
        // The displayed total does not filter out unsellable items, unlike the list used when
        // actually selling.
        return selectedSellTotal(selectedSellTargetIndices(false), sellCount);
    }

    private int selectedSellTotal(List<Integer> targets, int count) {
        // Each target is priced at the count clamped to its own stack size, capped at 64. Example:
        // count 32 against a stack of 10 prices 10 items.
        int total = 0;
        for (ItemView item : stashItems()) {
            if (!targets.contains(item.index)) {
                continue;
            }
            ItemStack stack = item.stack.m_41777_();
            stack.m_41764_(clampCount(count, Math.max(1, Math.min(64, stack.m_41613_()))));
            total += sellPrice(stack);
        }
        return total;
    }

    private List<Integer> selectedSellTargetIndices(boolean sellableOnly) {
        // Resolves the selection against the sorted view, so raw indices with no non-empty stack
        // are dropped; with sellableOnly, items whose quote forbids selling are dropped too.
        Set<Integer> targets = selectedStashes.isEmpty() && selectedStash >= 0 ? Set.of(selectedStash) : selectedStashes;
        List<Integer> out = new ArrayList<>();
        for (ItemView item : stashItems()) {
            if (!targets.contains(item.index)) {
                continue;
            }
            if (sellableOnly && !quote(item.stack).canSell()) {
                continue;
            }
            out.add(item.index);
        }
        return out;
    }

    private ItemStack selectedStashStack() {
        // Finds the stack with raw index selectedStash, or returns ItemStack.f_41583_ when that
        // slot is no longer present.
        for (ItemView item : stashItems()) {
            if (item.index == selectedStash) {
                return item.stack.m_41777_();
            }
        }
        return ItemStack.f_41583_;
    }

    private int clampCount(int count, int max) {
        // Bounds a count to 1..max, treating a max below 1 as 1; for example clampCount(5, 0)
        // gives 1.
        return clamp(count, 1, Math.max(1, max));
    }

    private void syncControls(Layout layout) {
        // Runs before each frame: it clamps both counts, places every widget from the current
        // layout, refreshes labels, and sets each widget's f_93623_ and f_93624_ flags for the
        // current mode and selection.
        buyCount = clampCount(buyCount, selectedBuyMax());
        sellCount = clampCount(sellCount, selectedSellMax());
        if (buyCountButton != null) {
            buyCountButton.m_252865_(layout.shopX + GAP);
            buyCountButton.m_253211_(layout.controlY);
            buyCountButton.m_93666_(Text.tr(Text.key("label.count_multiplier"), buyCount));
            // The count button needs a single selectedShop, while the buy button also accepts a
            // multi-selection.
            buyCountButton.f_93623_ = selectedShop >= 0;
            buyCountButton.f_93624_ = !editMode;
        }
        if (buyButton != null) {
            buyButton.m_252865_(layout.shopX + GAP + COUNT_W + EDIT_BUTTON_GAP);
            buyButton.m_253211_(layout.controlY);
            buyButton.m_93674_(dynamicWidth(buyButton.m_6035_(), ACTION_W));
            buyButton.f_93623_ = selectedShop >= 0 || !selectedShops.isEmpty();
            buyButton.f_93624_ = !editMode;
        }
        if (sellCountButton != null) {
            sellCountButton.m_252865_(layout.stashX + GAP);
            sellCountButton.m_253211_(layout.controlY);
            sellCountButton.m_93666_(Text.tr(Text.key("label.count_multiplier"), sellCount));
            sellCountButton.f_93623_ = selectedStash >= 0;
            sellCountButton.f_93624_ = !editMode;
        }
        if (sellButton != null) {
            sellButton.m_252865_(layout.stashX + GAP + COUNT_W + EDIT_BUTTON_GAP);
            sellButton.m_253211_(layout.controlY);
            sellButton.m_93674_(dynamicWidth(sellButton.m_6035_(), ACTION_W));
            sellButton.f_93623_ = selectedStash >= 0 || !selectedStashes.isEmpty();
            sellButton.f_93624_ = !editMode;
        }
        if (stashSortModeButton != null) {
            // Both sort buttons are narrowed to SIDE_TOOL_W and moved into the side column right
            // of the stash, replacing their header placement from m_7856_; their labels switch to
            // the icon text.
            stashSortModeButton.m_93674_(SIDE_TOOL_W);
            stashSortModeButton.m_252865_(sideToolX(layout));
            stashSortModeButton.m_253211_(sideToolY(layout, 0));
            stashSortModeButton.m_93666_(stashSortMode.icon());
            stashSortModeButton.f_93624_ = !editMode;
        }
        if (stashSortDirectionButton != null) {
            stashSortDirectionButton.m_93674_(SIDE_TOOL_W);
            stashSortDirectionButton.m_252865_(sideToolX(layout));
            stashSortDirectionButton.m_253211_(sideToolY(layout, 1));
            stashSortDirectionButton.m_93666_(stashSortDirectionIcon());
            stashSortDirectionButton.f_93624_ = !editMode;
        }
        if (openStashButton != null) {
            openStashButton.m_252865_(sideToolX(layout));
            openStashButton.m_253211_(sideToolY(layout, 2));
            openStashButton.m_93674_(SIDE_TOOL_W);
            openStashButton.f_93624_ = !editMode;
        }
        if (editModeButton != null) {
            // In edit mode this button becomes the third left edit button; otherwise it sits at
            // the right end of the control row, at shopX + 176 - 8 - 50 = shopX + 118.
            editModeButton.m_252865_(editMode ? layout.shopX + leftEditButtonX(2) : layout.shopX + PANEL_W - GAP - normalEditButtonWidth());
            editModeButton.m_253211_(layout.controlY);
            editModeButton.m_93674_(editMode ? leftEditButtonWidth() : normalEditButtonWidth());
            editModeButton.f_93624_ = ClientGameData.tradeEditable();
            editModeButton.m_93666_(Text.tr(Text.key(editMode ? "button.done" : "button.edit_trade")));
        }
        if (baseMaterialFilterButton != null) {
            baseMaterialFilterButton.m_252865_(layout.shopX + 62);
            baseMaterialFilterButton.m_253211_(layout.topY + 4);
            baseMaterialFilterButton.f_93624_ = editMode;
            baseMaterialFilterButton.m_93666_(baseMaterialFilterButtonText());
            baseMaterialFilterButton.m_93674_(Math.min(100, dynamicWidth(baseMaterialFilterButton.m_6035_(), 64)));
        }
        if (rescanPricesButton != null) {
            rescanPricesButton.m_252865_(layout.shopX + GAP);
            rescanPricesButton.m_253211_(layout.topY + 4);
            rescanPricesButton.m_93674_(51);
            rescanPricesButton.f_93624_ = editMode;
        }
        if (searchInput != null) {
            searchInput.m_252865_(shopSearchX(layout));
            searchInput.m_253211_(shopSearchY(layout));
            searchInput.m_93674_(shopSearchW());
            // Search boxes are hidden and unfocused while a dialog or the exit confirmation is
            // open, so typing goes only to the dialog input.
            searchInput.f_93624_ = !editInputOpen() && !editExitConfirmOpen;
            searchInput.m_94186_(searchInput.f_93624_);
            if (!searchInput.f_93624_ && searchInput.m_93696_()) {
                searchInput.m_93692_(false);
            }
        }
        if (editSearchInput != null) {
            editSearchInput.m_252865_(editSearchX(layout));
            editSearchInput.m_253211_(editSearchY(layout));
            editSearchInput.m_93674_(editSearchW());
            editSearchInput.f_93624_ = editMode && !editInputOpen() && !editExitConfirmOpen;
            editSearchInput.m_94186_(editSearchInput.f_93624_);
            if (!editSearchInput.f_93624_ && editSearchInput.m_93696_()) {
                editSearchInput.m_93692_(false);
            }
        }
        if (newCategoryButton != null) {
            newCategoryButton.m_252865_(layout.stashX + rightEditButtonX(0));
            newCategoryButton.m_253211_(layout.controlY);
            newCategoryButton.m_93674_(rightEditButtonWidth());
            newCategoryButton.f_93624_ = editMode;
        }
        if (hideButton != null) {
            hideButton.m_252865_(layout.shopX + leftEditButtonX(1));
            hideButton.m_253211_(layout.controlY);
            hideButton.m_93674_(leftEditButtonWidth());
            hideButton.f_93624_ = editMode;
            // Active when shop rows are selected or selectedCategory is above 0, which matches
            // selectedCategoryKeys skipping index 0.
            hideButton.f_93623_ = !selectedShopStacks().isEmpty() || selectedCategory > 0 && selectedCategory < categories.size();
        }
        if (sellHideButton != null) {
            sellHideButton.m_252865_(layout.stashX + rightEditButtonX(3));
            sellHideButton.m_253211_(layout.controlY);
            sellHideButton.m_93674_(rightEditButtonWidth());
            sellHideButton.f_93624_ = editMode;
            sellHideButton.f_93623_ = !selectedEditItemStacks().isEmpty();
        }
        if (shopPriceButton != null) {
            shopPriceButton.m_252865_(layout.shopX + leftEditButtonX(0));
            shopPriceButton.m_253211_(layout.controlY);
            shopPriceButton.m_93674_(leftEditButtonWidth());
            shopPriceButton.f_93624_ = editMode;
            shopPriceButton.m_93666_(priceButtonText());
            shopPriceButton.f_93623_ = !selectedShopStacks().isEmpty();
        }
        if (addButton != null) {
            addButton.m_252865_(layout.stashX + rightEditButtonX(1));
            addButton.m_253211_(layout.controlY);
            addButton.m_93674_(rightEditButtonWidth());
            addButton.f_93624_ = editMode;
            // Adding and removing both need library items plus a selected custom shop category.
            addButton.f_93623_ = !selectedEditItemStacks().isEmpty() && hasSelectedCustomCategory();
        }
        if (removeCategoryButton != null) {
            removeCategoryButton.m_252865_(layout.stashX + rightEditButtonX(2));
            removeCategoryButton.m_253211_(layout.controlY);
            removeCategoryButton.m_93674_(rightEditButtonWidth());
            removeCategoryButton.f_93624_ = editMode;
            removeCategoryButton.f_93623_ = !selectedEditItemStacks().isEmpty() && hasSelectedCustomCategory();
        }
        if (editInput != null) {
            // The input sits 25 pixels into a 70-pixel panel placed 6 pixels above the control
            // row; for a new category it is narrower and starts at panelX + 34, past the 22-pixel
            // icon slot at panelX + 8.
            int inputW = pendingInputAction == EditAction.NEW_CATEGORY ? 112 : 140;
            int panelH = 70;
            int panelX = editInputPanelX(layout);
            int panelY = layout.controlY - panelH - 6;
            editInput.m_252865_(pendingInputAction == EditAction.NEW_CATEGORY ? panelX + 34 : panelX + 8);
            editInput.m_253211_(panelY + 25);
            editInput.m_93674_(inputW);
        }
        if (confirmExitButton != null) {
            confirmExitButton.m_252865_(f_96543_ / 2 - CONFIRM_BUTTON_W - EDIT_BUTTON_GAP);
            confirmExitButton.m_253211_(layout.topY + 116);
            confirmExitButton.f_93624_ = editExitConfirmOpen;
        }
        if (cancelExitButton != null) {
            cancelExitButton.m_252865_(f_96543_ / 2 + EDIT_BUTTON_GAP);
            cancelExitButton.m_253211_(layout.topY + 116);
            cancelExitButton.f_93624_ = editExitConfirmOpen;
        }
        // Any overlay forces every button's f_93624_ off after the settings above, so no button is
        // drawn or hit-tested beneath it.
        if (editExitConfirmOpen || editInputOpen()) {
            buyCountButton.f_93624_ = false;
            buyButton.f_93624_ = false;
            sellCountButton.f_93624_ = false;
            sellButton.f_93624_ = false;
            stashSortModeButton.f_93624_ = false;
            stashSortDirectionButton.f_93624_ = false;
            openStashButton.f_93624_ = false;
            editModeButton.f_93624_ = false;
            baseMaterialFilterButton.f_93624_ = false;
            rescanPricesButton.f_93624_ = false;
            newCategoryButton.f_93624_ = false;
            hideButton.f_93624_ = false;
            sellHideButton.f_93624_ = false;
            shopPriceButton.f_93624_ = false;
            addButton.f_93624_ = false;
            removeCategoryButton.f_93624_ = false;
        }
    }

    private Component stashSortDirectionIcon() {
        // Direction label switches between the descending and ascending icon keys.
        return Text.tr(Text.key(stashSortDescending ? "sort.icon.descending" : "sort.icon.ascending"));
    }

    private Component baseMaterialFilterButtonText() {
        return Text.tr(Text.key(TradeCatalogCache.showBaseMaterialFilter() ? "button.base_material_filter_on" : "button.base_material_filter_off"));
    }

    private Component priceButtonText() {
        return Text.tr(Text.key(TradeCatalogCache.showBaseMaterialFilter() ? "button.set_material_price" : "button.set_price"));
    }

    private void toggleBaseMaterialFilter() {
        // Flipping the filter changes what the catalog snapshot contains, so all selections are
        // cleared and every list is rebuilt.
        TradeCatalogCache.setShowBaseMaterialFilter(!TradeCatalogCache.showBaseMaterialFilter());
        selectedStash = -1;
        selectedShop = -1;
        selectedShops.clear();
        selectedStashes.clear();
        selectedEditItems.clear();
        rebuildCreativeCategories();
        rebuildShopItems();
        rebuildEditItems();
    }

    private void rebuildCreativeCategories() {
        // Re-reads the catalog snapshot for the current mode and refills all four local lists. The
        // selected tabs and pages are then clamped to the new sizes; for example, selected tab 9
        // with 7 categories becomes 6.
        categories.clear();
        itemCategories.clear();
        allShopItems.clear();
        allEditItems.clear();
        TradeCatalogCache.CatalogSnapshot snapshot = TradeCatalogCache.get(editMode);
        for (TradeCatalogCache.CategorySnapshot category : snapshot.categories()) {
            categories.add(new Category(category.key(), category.name(), category.icon().m_41777_(), copyStacks(category.items()), category.custom()));
        }
        for (TradeCatalogCache.CategorySnapshot category : snapshot.itemCategories()) {
            itemCategories.add(new Category(category.key(), category.name(), category.icon().m_41777_(), copyStacks(category.items()), category.custom()));
        }
        allShopItems.addAll(copyStacks(snapshot.allShopItems()));
        allEditItems.addAll(copyStacks(snapshot.allEditItems()));
        selectedCategory = clamp(selectedCategory, 0, Math.max(0, categories.size() - 1));
        categoryPage = clamp(categoryPage, 0, maxCategoryPage());
        selectedItemCategory = clamp(selectedItemCategory, 0, Math.max(0, itemCategories.size() - 1));
        itemCategoryPage = clamp(itemCategoryPage, 0, maxItemCategoryPage());
    }

    private void addUniqueStack(List<ItemStack> target, ItemStack candidate) {
        // Deduplicates by comparing each candidate with every kept stack through
        // ItemStack.m_150942_, which is linear per insert.
        for (ItemStack existing : target) {
            if (ItemStack.m_150942_(existing, candidate)) {
                return;
            }
        }
        target.add(candidate);
    }

    private void addUniqueStack(List<ItemStack> target, Set<String> seen, ItemStack candidate) {
        // Skips stacks where m_41619_() is true and keeps the first stack for each
        // TradeConfig.stackKey, preserving first-seen order across categories.
        if (candidate.m_41619_()) {
            return;
        }
        if (seen.add(TradeConfig.stackKey(candidate))) {
            target.add(candidate);
        }
    }

    private List<ItemStack> copyStacks(List<ItemStack> stacks) {
        List<ItemStack> copies = new ArrayList<>();
        for (ItemStack stack : stacks) {
            copies.add(stack.m_41777_());
        }
        return copies;
    }

    private List<ItemStack> visibleShopItems(List<ItemStack> stacks) {
        // Keeps stacks whose cached quote allows buying.
        List<ItemStack> visible = new ArrayList<>();
        for (ItemStack stack : stacks) {
            if (!isHiddenTradeItem(stack)) {
                visible.add(stack.m_41777_());
            }
        }
        return visible;
    }

    private void rebuildShopItems() {
        // With no categories the whole list is used; otherwise it takes the union of the targeted
        // categories, deduplicated by stack key. Outside edit mode unbuyable items are dropped,
        // and the search filter always runs last.
        shopItems.clear();
        if (categories.isEmpty()) {
            shopItems.addAll(editMode ? allShopItems : visibleShopItems(allShopItems));
            filterShopItemsBySearch();
            return;
        }
        Set<String> seen = new LinkedHashSet<>();
        // Edit mode with tabs selected uses the multi-set; otherwise only selectedCategory counts.
        Set<Integer> targets = editMode && !selectedCategories.isEmpty() ? selectedCategories : Set.of(selectedCategory);
        for (int index : targets) {
            if (index >= 0 && index < categories.size()) {
                List<ItemStack> source = categories.get(index).items;
                for (ItemStack stack : editMode ? source : visibleShopItems(source)) {
                    addUniqueStack(shopItems, seen, stack);
                }
            }
        }
        filterShopItemsBySearch();
    }

    private void filterShopItemsBySearch() {
        // The query is trimmed and lower-cased once; a blank query leaves the list unchanged.
        String query = shopSearchQuery == null ? "" : shopSearchQuery.trim().toLowerCase(Locale.ROOT);
        if (query.isBlank()) {
            return;
        }
        shopItems.removeIf(stack -> !matchesShopSearch(stack, query));
    }

    private void filterEditItemsBySearch() {
        String query = editSearchQuery == null ? "" : editSearchQuery.trim().toLowerCase(Locale.ROOT);
        if (query.isBlank()) {
            return;
        }
        editItems.removeIf(stack -> !matchesShopSearch(stack, query));
    }

    private boolean matchesShopSearch(ItemStack stack, String query) {
        // A stack matches on its display name, its registry id, or any tooltip line, all compared
        // in lower case; an empty stack never matches.
        if (stack == null || stack.m_41619_()) {
            return false;
        }
        if (stack.m_41786_().getString().toLowerCase(Locale.ROOT).contains(query)) {
            return true;
        }
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (id != null && id.toString().toLowerCase(Locale.ROOT).contains(query)) {
            return true;
        }
        try {
            // Tooltip text is requested with the local player when available; a RuntimeException
            // from it counts as no match rather than stopping the search.
            for (Component line : stack.m_41651_(this.f_96541_ == null ? null : this.f_96541_.f_91074_, TooltipFlag.Default.f_256752_)) {
                if (line.getString().toLowerCase(Locale.ROOT).contains(query)) {
                    return true;
                }
            }
        } catch (RuntimeException ignored) {
        }
        return false;
    }

    private void rebuildEditItems() {
        // Library version of rebuildShopItems without the visibility filter, so unsellable items
        // stay listed and get the marker.
        editItems.clear();
        if (itemCategories.isEmpty()) {
            editItems.addAll(allEditItems);
            filterEditItemsBySearch();
            return;
        }
        Set<String> seen = new LinkedHashSet<>();
        Set<Integer> targets = editMode && !selectedItemCategories.isEmpty() ? selectedItemCategories : Set.of(selectedItemCategory);
        for (int index : targets) {
            if (index >= 0 && index < itemCategories.size()) {
                for (ItemStack stack : itemCategories.get(index).items) {
                    addUniqueStack(editItems, seen, stack);
                }
            }
        }
        filterEditItemsBySearch();
    }

    private void selectCategory(int category) {
        // Selects one tab and resets the shop view. With no categories, clamp(category, 0, -1)
        // gives 0. buyCount returns to 1 because the new rows may have a smaller limit.
        selectedCategory = clamp(category, 0, categories.size() - 1);
        selectedCategories.clear();
        rebuildShopItems();
        if (editMode) {
            rebuildEditItems();
        }
        shopScroll = 0;
        selectedShop = -1;
        selectedShops.clear();
        draggingShopSelect = false;
        pendingConfirmStash = -1;
        pendingConfirmSale = "";
        buyCount = 1;
    }

    private int maxCategoryPage() {
        // Highest page index: 13 categories give 12 / 6 = 2, so pages 0 to 2; an empty list gives
        // 0.
        return Math.max(0, (categories.size() - 1) / CATEGORY_TABS_PER_PAGE);
    }

    private int maxItemCategoryPage() {
        return Math.max(0, (itemCategories.size() - 1) / CATEGORY_TABS_PER_PAGE);
    }

    private List<ItemView> stashItems() {
        // Builds views for non-empty stash slots that keep their raw index and modification time,
        // sorts them, and caches an immutable copy until the version or a sort setting changes.
        int version = ClientGameData.stashVersion();
        if (version == cachedStashVersion && stashSortMode == cachedStashSortMode && stashSortDescending == cachedStashSortDescending) {
            return cachedStashItems;
        }
        List<ItemView> items = new ArrayList<>();
        List<ItemStack> stacks = ClientGameData.stashView();
        List<Long> modifiedTimes = ClientGameData.stashModifiedTimesView();
        for (int i = 0; i < stacks.size(); i++) {
            ItemStack stack = stacks.get(i);
            if (stack.m_41619_()) {
                continue;
            }
            // A slot without a recorded time sorts as time 0, which is the oldest.
            long modifiedAt = i < modifiedTimes.size() ? modifiedTimes.get(i) : 0L;
            items.add(new ItemView(i, stack, modifiedAt));
        }
        sortStashItems(items);
        cachedStashItems = List.copyOf(items);
        cachedStashVersion = version;
        cachedStashSortMode = stashSortMode;
        cachedStashSortDescending = stashSortDescending;
        return cachedStashItems;
    }

    private void sortStashItems(List<ItemView> items) {
        // Sorts by the chosen key and reverses for descending, with the raw index as a final
        // tie-break applied after the reversal, so equal items always keep ascending slot order.
        Comparator<ItemView> comparator = switch (stashSortMode) {
            case NAME -> Comparator.comparing(view -> view.stack.m_41786_().getString(), String.CASE_INSENSITIVE_ORDER);
            case COUNT -> Comparator.comparingInt(view -> view.stack.m_41613_());
            case TIME -> Comparator.comparingLong(view -> view.modifiedAt);
        };
        if (stashSortDescending) {
            comparator = comparator.reversed();
        }
        comparator = comparator.thenComparingInt(ItemView::index);
        items.sort(comparator);
    }

    private void cycleStashSortMode() {
        // Changing the sort resets scroll and selection, since the old positions no longer map to
        // the same slots on screen.
        stashSortMode = stashSortMode.next();
        stashRowScroll = 0;
        selectedStash = -1;
        selectedStashes.clear();
    }

    private void toggleStashSortDirection() {
        stashSortDescending = !stashSortDescending;
        stashRowScroll = 0;
        selectedStash = -1;
        selectedStashes.clear();
    }

    private void openStashTerminal() {
        // Passes the text "lootrun stash" to f_108617_.m_246623_ when a client player is present.
        if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
            this.f_96541_.f_91074_.f_108617_.m_246623_("lootrun stash");
        }
    }

    private Layout layout() {
        // Centres the two panels horizontally but keeps 39 pixels for the tab column, and centres
        // vertically with an 18-pixel minimum. Example: 400 by 240 gives shopX 39, categoryX 8,
        // stashX 223, topY 18 and controlY 206.
        int listW = PANEL_W + GAP + PANEL_W;
        int shopX = Math.max(CATEGORY_W + GAP, (f_96543_ - listW) / 2);
        int topY = Math.max(MIN_TOP_MARGIN, (f_96544_ - PANEL_H) / 2);
        return new Layout(shopX - CATEGORY_W, shopX, topY, shopX + PANEL_W + GAP, topY + CONTROL_Y);
    }

    private int buyPrice(ItemStack stack) {
        // Prices and quotes come from TradeCatalogCache, so every total and visibility check uses
        // the cached values.
        return TradeCatalogCache.cachedBuyPrice(stack);
    }

    private int sellPrice(ItemStack stack) {
        return TradeCatalogCache.cachedSellPrice(stack);
    }

    private TradeQuote quote(ItemStack stack) {
        return TradeCatalogCache.cachedQuote(stack);
    }

    private TradeQuote selectedSellQuote() {
        // Returns the first blocked quote among the selected stacks so its reason can be shown;
        // with no stacks it builds a hidden quote with the invalid_item reason.
        List<ItemStack> stacks = selectedStashStacks();
        for (ItemStack stack : stacks) {
            TradeQuote quote = quote(stack);
            if (!quote.canSell()) {
                return quote;
            }
        }
        return stacks.isEmpty() ? TradeQuote.hidden(Text.key("trade.reason.invalid_item")) : quote(stacks.get(0));
    }

    private boolean isHiddenTradeItem(ItemStack stack) {
        // Shop visibility follows the quote's canBuy flag, not a separate hidden list.
        return !quote(stack).canBuy();
    }

    private boolean isSellHidden(ItemStack stack) {
        return !quote(stack).canSell();
    }

    private boolean isHiddenCategory(String key) {
        // Category visibility is decided by TradeVisibilityRules against the hidden set held in
        // ClientGameData.
        return TradeVisibilityRules.hiddenCategory(key, ClientGameData.hiddenTradeCategoriesView());
    }

    private int maxRowScroll(int itemCount) {
        // Rows beyond the nine visible ones: 100 items need (100 + 8) / 9 = 12 rows, so the scroll
        // runs from 0 to 3.
        int rows = Math.max(STASH_ROWS, (itemCount + STASH_COLS - 1) / STASH_COLS);
        return Math.max(0, rows - STASH_ROWS);
    }

    private void drawThinScroll(GuiGraphics graphics, int x, int y, int h, int scroll, int max) {
        // The thumb height is proportional to the visible share and at least 18 pixels. Example: h
        // 144 and max 216 give 144 * 144 / 360 = 57, and the thumb moves across the other 87
        // pixels.
        graphics.m_280509_(x, y, x + 4, y + h, 0xFF606060);
        if (max <= 0) {
            return;
        }
        int thumbH = Math.max(18, h * h / (h + max));
        int thumbY = y + (h - thumbH) * scroll / max;
        graphics.m_280509_(x, thumbY, x + 4, thumbY + thumbH, 0xFFFFFFFF);
    }

    private void setShopScrollFromMouse(Layout layout, double mouseY) {
        // Shop scrollbar drag uses the same range formula as the list renderer.
        int max = Math.max(0, shopItems.size() * ROW - shopListH());
        shopScroll = scrollFromMouse(mouseY, shopListY(layout), shopListH(), shopScroll, max);
    }

    private void setStashScrollFromMouse(Layout layout, double mouseY) {
        // The stash scrollbar value is in rows, so the same mapping returns a row index.
        int max = maxRowScroll(stashItems().size());
        stashRowScroll = scrollFromMouse(mouseY, layout.topY + HEADER_H, STASH_ROWS * SLOT, stashRowScroll, max);
    }

    private void setEditItemScrollFromMouse(Layout layout, double mouseY) {
        int max = Math.max(0, editItems.size() * ROW - editListH());
        editItemScroll = scrollFromMouse(mouseY, editListY(layout), editListH(), editItemScroll, max);
    }

    private int scrollFromMouse(double mouseY, int y, int h, int current, int max) {
        // Centres the thumb on the cursor. Example: h 144 and max 216 give a 57-pixel thumb and an
        // 87-pixel track, so a cursor at y + 72 gives round((72 - 28.5) * 216 / 87) = 108.
        if (max <= 0) {
            return 0;
        }
        int thumbH = Math.max(18, h * h / (h + max));
        int track = Math.max(1, h - thumbH);
        int value = (int) Math.round((mouseY - y - thumbH / 2.0) * max / track);
        return clamp(value, 0, max);
    }

    private void renderNotice(GuiGraphics graphics, Layout layout) {
        // Hidden once noticeUntil passes or when the text is blank; it is drawn centred 12 pixels
        // above the panels.
        if (notice == null || notice.getString().isBlank() || System.currentTimeMillis() > noticeUntil) {
            return;
        }
        graphics.m_280653_(this.f_96547_, notice, f_96543_ / 2, layout.topY - 12, 0xFFFFFFFF);
    }

    private void renderPriceWarmupProgress(GuiGraphics graphics, Layout layout) {
        // Shows the JEI scan progress if a scan is running, otherwise the price warm-up progress;
        // the bar goes below the panels or, if it would come within 4 pixels of the bottom, above
        // them.
        boolean scanning = JeiPriceBridge.scanActive();
        if (!scanning && !TradeCatalogCache.isPriceWarmupActive()) {
            return;
        }
        int progress = scanning ? JeiPriceBridge.scanProgressPercent() : TradeCatalogCache.priceWarmupProgressPercent();
        int panelX = layout.shopX;
        int panelW = PANEL_W + GAP + PANEL_W;
        int barW = Math.min(panelW, 260);
        int x = panelX + (panelW - barW) / 2;
        int y = layout.topY + PANEL_H + 4;
        if (y + 18 > f_96544_ - 4) {
            y = Math.max(4, layout.topY - 26);
        }
        Component label = Text.tr(
                Text.key(scanning ? "notice.scanning_jei_recipes" : "notice.loading_trade_prices"),
                progress,
                scanning ? JeiPriceBridge.scanRemaining() : TradeCatalogCache.priceWarmupRemaining()
        );
        graphics.m_280509_(x, y, x + barW, y + 14, 0xCC101217);
        graphics.m_280509_(x + 1, y + 1, x + barW - 1, y + 13, 0xCC2B3038);
        // Fill width example: a 260-pixel bar at 50 percent fills 258 * 50 / 100 = 129 pixels,
        // with at least 1 pixel at 0 percent.
        int fillW = Math.max(1, (barW - 2) * progress / 100);
        graphics.m_280509_(x + 1, y + 1, x + 1 + fillW, y + 13, 0xFF5EA8FF);
        graphics.m_280653_(this.f_96547_, label, x + barW / 2, y + 3, 0xFFFFFFFF);
    }

    private void renderCoins(GuiGraphics graphics, Layout layout, int preferredX) {
        // Draws the balance twice, offset by one pixel in the shadow colour, and keeps it from
        // running past the panel's right edge minus GAP.
        Component coins = Text.tr(Text.key("label.coins"), ClientGameData.money());
        int maxX = layout.stashX + PANEL_W - GAP - this.f_96547_.m_92852_(coins);
        int x = Math.min(preferredX, maxX);
        graphics.m_280614_(this.f_96547_, coins, x + 1, layout.topY + 7, COINS_SHADOW, false);
        graphics.m_280614_(this.f_96547_, coins, x, layout.topY + 6, COINS, false);
    }

    private void drawPrice(GuiGraphics graphics, String text, int x, int y) {
        graphics.m_280056_(this.f_96547_, text, x + 1, y + 1, PRICE_SHADOW, false);
        graphics.m_280056_(this.f_96547_, text, x, y, PRICE, false);
    }

    private void drawQuotePrice(GuiGraphics graphics, TradeQuote quote, boolean buying, int x, int y) {
        // Shows the requested side of the quote, raised to $1 when the price is zero or negative.
        int price = buying ? quote.buyPrice() : quote.sellPrice();
        drawPrice(graphics, "$" + Math.max(1, price), x, y);
    }

    private void renderEditInputOverlay(GuiGraphics graphics, Layout layout, int mouseX, int mouseY, float partialTick) {
        // Draws the dialog panel, title, icon slot (for new categories, while the picker is
        // closed) and hint, then the input itself; the m_252880_ offset of 400 is applied between
        // m_85836_ and m_85849_.
        if (!editInputOpen()) {
            return;
        }
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(0.0F, 0.0F, 400.0F);
        int panelW = 156;
        int panelH = 70;
        int x = editInputPanelX(layout);
        int y = layout.controlY - panelH - 6;
        drawVanillaPanel(graphics, x, y, panelW, panelH);
        Component title = pendingInputAction == EditAction.NEW_CATEGORY
                ? Text.tr(Text.key("button.new_category"))
                : Text.tr(Text.key(pendingInputAction == EditAction.BASE_VALUE ? "button.set_material_price" : "button.set_price"));
        graphics.m_280614_(this.f_96547_, title, x + 8, y + 6, TEXT, false);
        if (pendingInputAction == EditAction.NEW_CATEGORY && !categoryIconPickerOpen) {
            int iconX = categoryIconX(layout);
            int iconY = categoryIconY(layout);
            graphics.m_280509_(iconX, iconY, iconX + 22, iconY + 22, 0xFFC6C6C6);
            border(graphics, iconX, iconY, 22, 22, BORDER);
            graphics.m_280480_(pendingCategoryIcon, iconX + 3, iconY + 3);
        }
        graphics.m_280614_(this.f_96547_, Text.tr(Text.key("notice.input_short_hint")), x + 8, y + panelH - 12, DIM, false);
        editInput.m_94194_(true);
        editInput.m_93692_(true);
        editInput.m_88315_(graphics, mouseX, mouseY, partialTick);
        graphics.m_280168_().m_85849_();
    }

    private void renderCategoryIconPicker(GuiGraphics graphics, Layout layout, int mouseX, int mouseY) {
        // Draws up to 64 icons in an 8 by 8 grid of 18-pixel cells starting 6 pixels inside the
        // picker, using a 450 offset where the input overlay uses 400; the scroll is clamped to
        // the item count first.
        if (!categoryIconPickerOpen || pendingInputAction != EditAction.NEW_CATEGORY) {
            return;
        }
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(0.0F, 0.0F, 450.0F);
        int x = iconPickerX(layout);
        int y = iconPickerY(layout);
        int w = LIST_W;
        int h = LIST_H;
        graphics.m_280509_(x, y, x + w, y + h, PANEL);
        border(graphics, x, y, w, h, BORDER);
        List<ItemStack> items = iconPickerItems();
        int cols = 8;
        int rows = 8;
        int maxScroll = Math.max(0, (items.size() + cols - 1) / cols - rows);
        iconPickerScroll = clamp(iconPickerScroll, 0, maxScroll);
        for (int i = 0; i < cols * rows; i++) {
            int itemIndex = iconPickerScroll * cols + i;
            if (itemIndex >= items.size()) {
                break;
            }
            int col = i % cols;
            int row = i / cols;
            int sx = x + 6 + col * 18;
            int sy = y + 6 + row * 18;
            boolean hover = inside(mouseX, mouseY, sx, sy, 18, 18);
            graphics.m_280509_(sx, sy, sx + 18, sy + 18, hover ? ROW_SELECTED : 0xFFC6C6C6);
            border(graphics, sx, sy, 18, 18, BORDER);
            graphics.m_280480_(items.get(itemIndex), sx + 1, sy + 1);
        }
        drawThinScroll(graphics, iconPickerScrollX(layout), iconPickerScrollY(layout), iconPickerScrollHeight(), iconPickerScroll, maxScroll);
        graphics.m_280168_().m_85849_();
    }

    private void renderEditExitConfirmOverlay(GuiGraphics graphics, Layout layout) {
        // Dims the whole screen and draws a 256 by 92 panel centred horizontally at topY + 48,
        // with the title and hint text.
        if (!editExitConfirmOpen) {
            return;
        }
        int panelW = 256;
        int panelH = 92;
        int x = f_96543_ / 2 - panelW / 2;
        int y = layout.topY + 48;
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xCC000000);
        drawVanillaPanel(graphics, x, y, panelW, panelH);
        drawCenteredTextNoShadow(graphics, Text.tr(Text.key("notice.edit_exit_title")), f_96543_ / 2, y + 12, TEXT);
        drawCenteredTextNoShadow(graphics, Text.tr(Text.key("notice.edit_exit_hint")), f_96543_ / 2, y + 36, DIM);
    }

    private void drawCenteredTextNoShadow(GuiGraphics graphics, Component text, int centerX, int y, int color) {
        // Centres text by subtracting half its width from centerX.
        graphics.m_280614_(this.f_96547_, text, centerX - this.f_96547_.m_92852_(text) / 2, y, color, false);
    }

    private void showNotice(Component text) {
        // Each call replaces the current notice and restarts its 2200 ms display window.
        notice = text;
        noticeUntil = System.currentTimeMillis() + 2200L;
    }

    private int dynamicWidth(Component label, int minWidth) {
        // Width is the label width plus 18, at least minWidth; for example a 30-pixel label with
        // minimum 36 gets 48.
        return Math.max(minWidth, this.f_96547_.m_92852_(label) + 18);
    }

    private int leftEditButtonWidth() {
        return 50;
    }

    private int rightEditButtonWidth() {
        return 37;
    }

    private int normalEditButtonWidth() {
        return leftEditButtonWidth();
    }

    private int editInputPanelX(Layout layout) {
        // Dialogs sit 10 pixels into the right panel for new categories and into the shop panel
        // for price edits.
        return (pendingInputAction == EditAction.NEW_CATEGORY ? layout.stashX : layout.shopX) + 10;
    }

    private int leftEditButtonX(int index) {
        // Left edit buttons are 50 wide with 4-pixel gaps, giving offsets 8, 62 and 116 for
        // indices 0 to 2.
        return GAP + index * (leftEditButtonWidth() + EDIT_BUTTON_GAP);
    }

    private int rightEditButtonX(int index) {
        // Right edit buttons are 37 wide, giving offsets 8, 49, 90 and 131, so the fourth ends at
        // 168 inside the 176-pixel panel.
        return GAP + index * (rightEditButtonWidth() + EDIT_BUTTON_GAP);
    }

    private int categoryIconX(Layout layout) {
        return editInputPanelX(layout) + GAP;
    }

    private int categoryIconY(Layout layout) {
        // controlY - 51 equals the input's top (panel top controlY - 76, plus 25), so the icon
        // slot lines up with the text box.
        return layout.controlY - 51;
    }

    private int iconPickerX(Layout layout) {
        return pendingInputAction == EditAction.NEW_CATEGORY ? layout.stashX + 10 : layout.shopX + 10;
    }

    private int iconPickerY(Layout layout) {
        return layout.topY + 22;
    }

    private int iconPickerScrollX(Layout layout) {
        return iconPickerX(layout) + LIST_W - 5;
    }

    private int iconPickerScrollY(Layout layout) {
        return iconPickerY(layout) + 6;
    }

    private int iconPickerScrollHeight() {
        return 150;
    }

    private int maxIconPickerScroll() {
        // Same formula as the wheel handler: rows of eight icons beyond the eight visible rows.
        return Math.max(0, (iconPickerItems().size() + 7) / 8 - 8);
    }

    private void setIconPickerScrollFromMouse(Layout layout, double mouseY) {
        iconPickerScroll = scrollFromMouse(mouseY, iconPickerScrollY(layout), iconPickerScrollHeight(), iconPickerScroll, maxIconPickerScroll());
    }

    private int sortButtonX(Layout layout, Component label) {
        int width = dynamicWidth(label, SORT_BUTTON_W);
        return layout.stashX + PANEL_W - SORT_BUTTON_X_PAD - width;
    }

    private int sideToolX(Layout layout) {
        return layout.stashX + PANEL_W + CATEGORY_GAP + 4;
    }

    private int sideToolY(Layout layout, int index) {
        return layout.topY + index * (SIDE_TOOL_H + SIDE_TOOL_GAP);
    }

    private boolean editInputOpen() {
        return editInput != null && pendingInputAction != EditAction.NONE;
    }

    private List<ItemStack> iconPickerItems() {
        // The library list is used when it has items, otherwise the shop list.
        return allEditItems.isEmpty() ? allShopItems : allEditItems;
    }

    private boolean selectCategoryIcon(Layout layout, double mouseX, double mouseY) {
        // Maps a press to a grid cell and then to an icon index including scroll; presses in the
        // 6-pixel margin or on an empty cell return false. A hit sets the icon with count 1
        // through m_41764_ and closes the picker.
        int x = iconPickerX(layout);
        int y = iconPickerY(layout);
        int cols = 8;
        int rows = 8;
        if (!inside(mouseX, mouseY, x, y, LIST_W, LIST_H)) {
            return false;
        }
        int localX = (int) mouseX - x - 6;
        int localY = (int) mouseY - y - 6;
        if (localX < 0 || localY < 0) {
            return false;
        }
        int col = localX / 18;
        int row = localY / 18;
        if (col < 0 || col >= cols || row < 0 || row >= rows) {
            return false;
        }
        int index = iconPickerScroll * cols + row * cols + col;
        List<ItemStack> items = iconPickerItems();
        if (index < 0 || index >= items.size()) {
            return false;
        }
        pendingCategoryIcon = items.get(index).m_41777_();
        pendingCategoryIcon.m_41764_(1);
        categoryIconPickerOpen = false;
        return true;
    }

    private String trim(String text, int maxWidth) {
        // Returns text unchanged when it fits; otherwise it cuts it to the width left after the
        // width of "..." and appends "...".
        if (this.f_96547_.m_92895_(text) <= maxWidth) {
            return text;
        }
        return this.f_96547_.m_92834_(text, Math.max(0, maxWidth - this.f_96547_.m_92895_("..."))) + "...";
    }

    private void border(GuiGraphics graphics, int x, int y, int w, int h, int color) {
        // Draws four lines with m_280656_ and m_280315_ at the rectangle's edges, given the x and
        // y ranges.
        graphics.m_280656_(x, x + w, y, color);
        graphics.m_280656_(x, x + w, y + h, color);
        graphics.m_280315_(x, y, y + h, color);
        graphics.m_280315_(x + w, y, y + h, color);
    }

    private boolean inside(double mouseX, double mouseY, int x, int y, int w, int h) {
        // Half-open test: a point on the left or top edge is inside, one on the right or bottom
        // edge is not.
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    private boolean isMouseOverVisibleControl(double mouseX, double mouseY) {
        // editInput is not in this list, so the dialog's text box does not stop list hover or
        // presses on its own.
        return isMouseOverVisibleWidget(mouseX, mouseY,
                buyCountButton,
                buyButton,
                sellCountButton,
                sellButton,
                stashSortModeButton,
                stashSortDirectionButton,
                openStashButton,
                editModeButton,
                baseMaterialFilterButton,
                rescanPricesButton,
                newCategoryButton,
                hideButton,
                sellHideButton,
                shopPriceButton,
                addButton,
                removeCategoryButton,
                confirmExitButton,
                cancelExitButton,
                searchInput,
                editSearchInput);
    }

    private boolean isMouseOverVisibleWidget(double mouseX, double mouseY, AbstractWidget... widgets) {
        // Skips null widgets and widgets whose f_93624_ flag is false, then tests each one's
        // bounds.
        for (AbstractWidget widget : widgets) {
            if (widget == null || !widget.f_93624_) {
                continue;
            }
            if (inside(mouseX, mouseY, widget.m_252754_(), widget.m_252907_(), widget.m_5711_(), widget.m_93694_())) {
                return true;
            }
        }
        return false;
    }

    private int clamp(int value, int min, int max) {
        // When max is below min the result is min; for example clamp(5, 0, -1) gives 0, which the
        // empty-list callers rely on.
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Per-frame anchor points: categoryX for the shop tabs, shopX and stashX for the two panels,
     * topY, and controlY for the bottom control row.
     */
    private record Layout(int categoryX, int shopX, int topY, int stashX, int controlY) {
    }

    private enum SelectArea {
        NONE,
        SHOP,
        STASH,
        EDIT_ITEM,
        CATEGORY,
        ITEM_CATEGORY
    }

    /**
     * index is the raw slot in ClientGameData.stashView(), kept so that selections and sale
     * targets survive sorting.
     */
    private record ItemView(int index, ItemStack stack, long modifiedAt) {
    }

    /**
     * custom marks categories that can be deleted with right-clicks and that add and remove
     * requests target.
     */
    private record Category(String key, Component name, ItemStack icon, List<ItemStack> items, boolean custom) {
    }

    private record CreativeCategorySnapshot(Component name, ItemStack icon, List<ItemStack> items) {
    }

    /**
     * The key picks the label; the icon key reuses its last segment, so "sort.time" becomes
     * "sort.icon.time".
     */
    private enum SortMode {
        NAME("sort.name"),
        COUNT("sort.count"),
        TIME("sort.time");

        private final String key;

        SortMode(String key) {
            this.key = key;
        }

        private Component label() {
            return Text.tr(Text.key(key));
        }

        private Component icon() {
            return Text.tr(Text.key("sort.icon." + key.substring(key.lastIndexOf('.') + 1)));
        }

        private SortMode next() {
            // Cycles in declaration order, NAME to COUNT to TIME and back to NAME.
            SortMode[] values = values();
            return values[(ordinal() + 1) % values.length];
        }
    }

    /**
     * NONE means no dialog is open; the other values pick the dialog's title, its input filter,
     * and the request sent on confirm.
     */
    private enum EditAction {
        NONE,
        SHOP_PRICE,
        BASE_VALUE,
        NEW_CATEGORY
    }
}

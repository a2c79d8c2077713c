/*
 * Shows the stash container as a chest panel with three extra controls: a paged strip of category
 * tabs on its left, two sort buttons on its right, and a custom scrollbar. Categories are rebuilt
 * from the client's stash copy and from creative-mode tab contents. Those contents are cached once
 * in static state that every instance shares. Choosing a tab, scrolling, sorting and
 * shift-clicking slots are sent to the server through LootRunNetwork. The screen rebuilds whenever
 * a signature made from the stash version, sort settings and trade-config version changes, or when
 * the sort is changed locally.
 */
package com.mivinor.lootrun.client;

import com.mivinor.lootrun.ItemValueService;
import com.mivinor.lootrun.LootRunNetwork;
import com.mivinor.lootrun.StashMenu;
import com.mivinor.lootrun.Text;
import com.mivinor.lootrun.TradeConfig;
import com.mivinor.lootrun.TradeVisibilityRules;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class StashScreen extends AbstractContainerScreen<StashMenu> {
   private static final ResourceLocation CHEST_TEXTURE = ResourceLocation.m_135820_("textures/gui/container/generic_54.png");
   /**
    * Width of the strip left of the chest: tabs start 3 px into it (x = f_97735_ - 28), so a 27 px
    * tab ends at the chest's left edge.
    */
   private static final int CATEGORY_W = 31;
   private static final int CATEGORY_TAB_W = 27;
   private static final int CATEGORY_TAB_H = 27;
   private static final int CATEGORY_GAP = 4;
   private static final int CATEGORY_PAGE_BUTTON = 18;
   private static final int CATEGORY_TABS_PER_PAGE = 6;
   /**
    * Scrollbar track offset from the chest's top-left; the track is 4 px wide and SCROLL_H tall,
    * but clicks are accepted across 8 px.
    */
   private static final int SCROLL_X = 171;
   private static final int SCROLL_Y = 18;
   private static final int SCROLL_H = 108;
   private static final int SIDE_TOOL_W = 23;
   private static final int SIDE_TOOL_H = 18;
   private static final int SIDE_TOOL_GAP = 4;
   private static final int BORDER = -11184811;
   /**
    * Shared by all StashScreen instances and built on first use; nothing in this class clears the
    * ready flag once it is set.
    */
   private static final List<StashScreen.CreativeCategorySnapshot> CREATIVE_CATEGORY_CACHE = new ArrayList();
   private static boolean creativeCategoryCacheReady;
   /**
    * Index 0 is always the "All" category; the list is replaced by each rebuildStashCategories
    * call.
    */
   private final List<StashScreen.Category> categories = new ArrayList();
   private int categoryPage;
   /**
    * Index into categories; restored by display name after each rebuild and set to 0 if that name
    * is gone.
    */
   private int selectedCategory;
   /**
    * Local copy of the menu's scroll row, overwritten from f_97732_ on every tick.
    */
   private int scrollRow;
   private boolean draggingScroll;
   /**
    * Last value of stashSignature(); a mismatch on tick triggers a category rebuild.
    */
   private int stashSignature;
   /**
    * Result of sortedStash(), valid only while the three cached keys below match the current stash
    * version, mode and direction.
    */
   private List<ItemStack> cachedSortedStash = List.of();
   private int cachedSortedStashVersion = -1;
   private StashScreen.SortMode cachedSortedStashMode = null;
   private boolean cachedSortedStashDescending;
   private Button sortModeButton;
   private Button sortDirectionButton;
   /**
    * Defaults to TIME with sortDescending true, so the largest modified time comes first.
    */
   private StashScreen.SortMode sortMode;
   private boolean sortDescending;

   public StashScreen(StashMenu menu, Inventory inventory, Component title) {
      super(menu, inventory, title);
      this.sortMode = StashScreen.SortMode.TIME;
      this.sortDescending = true;
      this.f_97726_ = 176;
      this.f_97727_ = 222;
      this.f_97731_ = 128;
      // The sort fields must be set before this call, because stashSignature() and the sorting
      // inside rebuildStashCategories() read sortMode.
      this.stashSignature = this.stashSignature();
      this.rebuildStashCategories();
   }

   protected void m_7856_() {
      super.m_7856_();
      // The chest is drawn at f_97735_ and the tab strip 31 px to its left, so the 39 px floor
      // keeps the strip's left edge at x = 8 or more on narrow windows.
      this.f_97735_ = Math.max(39, (this.f_96543_ - this.f_97726_) / 2);
      this.f_97736_ = (this.f_96544_ - this.f_97727_) / 2;
      // The two side buttons stack 22 px apart, starting at the chest's top and 8 px right of its
      // right edge; their labels come from the current sort state.
      this.sortModeButton = Button.m_253074_(this.sortMode.icon(), button -> this.cycleSortMode()).m_252987_(this.sideToolX(), this.sideToolY(0), SIDE_TOOL_W, SIDE_TOOL_H).m_253136_();
      this.sortDirectionButton = Button.m_253074_(this.sortDirectionIcon(), button -> this.toggleSortDirection()).m_252987_(this.sideToolX(), this.sideToolY(1), SIDE_TOOL_W, SIDE_TOOL_H).m_253136_();
      this.m_142416_(this.sortModeButton);
      this.m_142416_(this.sortDirectionButton);
   }

   public void m_181908_() {
      super.m_181908_();
      // Polls for external changes (new stash data, trade config) by comparing signatures instead
      // of reacting to network events directly.
      int current = this.stashSignature();
      if (current != this.stashSignature) {
         this.stashSignature = current;
         // The selection is kept by display name, not index, because a rebuild can add or drop
         // categories before it.
         String selectedName = this.selectedCategory >= 0 && this.selectedCategory < this.categories.size() ? this.categories.get(this.selectedCategory).name.getString() : "";
         this.rebuildStashCategories();
         this.selectedCategory = this.findCategory(selectedName);
         if (this.selectedCategory < 0) {
            this.selectedCategory = 0;
         }

         // Moves the page to the one holding the selection, e.g. selection 8 gives page 8 / 6 = 1.
         this.categoryPage = this.clamp(this.selectedCategory / CATEGORY_TABS_PER_PAGE, 0, this.maxCategoryPage());
         this.scrollRow = 0;
         // The server's filter is refreshed because the rebuilt category may list different
         // stacks.
         LootRunNetwork.setStashFilter(this.categories.get(this.selectedCategory).items);
      }

      // The menu's row wins every tick, so the scrollbar follows whatever the server side last
      // set.
      this.scrollRow = this.f_97732_.scrollRow();
   }

   protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
      RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
      graphics.m_280218_(CHEST_TEXTURE, this.chestLeft(), this.f_97736_, 0, 0, 176, this.f_97727_);
   }

   protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
      // The stash title is drawn from its translation key rather than the screen's title
      // component.
      graphics.m_280614_(this.f_96547_, Text.tr(Text.key("screen.stash")), this.f_97728_, this.f_97729_, 4210752, false);
      graphics.m_280614_(this.f_96547_, this.f_169604_, this.f_97730_, this.f_97731_, 4210752, false);
   }

   public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
      // Order matters: tabs are drawn over the container, and the tooltip last so it lies above
      // tabs and scrollbar.
      this.m_280273_(graphics);
      super.m_88315_(graphics, mouseX, mouseY, partialTick);
      this.renderCategoryTabs(graphics, mouseX, mouseY);
      this.syncSortButtons();
      this.renderScrollbar(graphics);
      this.m_280072_(graphics, mouseX, mouseY);
   }

   protected void m_280072_(GuiGraphics graphics, int mouseX, int mouseY) {
      // Item tooltips over a filled hovered slot get trade-price lines from TradeTooltip; any
      // other case uses the default path.
      if (this.f_97734_ != null && this.f_97734_.m_6657_()) {
         ItemStack stack = this.f_97734_.m_7993_();
         graphics.m_280677_(this.f_96547_, TradeTooltip.withTradePrice(this, stack, false, true), stack.m_150921_(), mouseX, mouseY);
      } else {
         super.m_280072_(graphics, mouseX, mouseY);
      }

   }

   public boolean m_6375_(double mouseX, double mouseY, int button) {
      // With m_96638_() true, a left click on a filled slot is turned into a server request:
      // indexes at or above StashMenu.SIZE are deposits, indexes 0 to SIZE-1 are withdrawals, and
      // the normal slot click is skipped.
      if (button == 0 && this.m_96638_() && this.f_97734_ != null) {
         if (this.f_97734_.f_40219_ >= StashMenu.SIZE && this.f_97734_.m_6657_()) {
            LootRunNetwork.depositStashSlot(this.f_97734_.f_40219_);
            return true;
         }

         if (this.f_97734_.f_40219_ >= 0 && this.f_97734_.f_40219_ < StashMenu.SIZE && this.f_97734_.m_6657_()) {
            LootRunNetwork.withdrawStashSlot(this.f_97734_.f_40219_);
            return true;
         }
      }

      // Left clicks are then tried in order on tabs, page buttons and the scrollbar track; only an
      // unmatched click reaches super.
      if (button == 0) {
         int category = this.clickedCategory(mouseX, mouseY);
         if (category >= 0) {
            this.selectedCategory = category;
            this.scrollRow = 0;
            // Picking a tab resets scrolling and sends that category's stack list as the filter.
            LootRunNetwork.setStashFilter(this.categories.get(category).items);
            return true;
         }

         int pageDirection = this.clickedCategoryPage(mouseX, mouseY);
         // A disabled page button returns 0, so the click falls through to the later checks.
         if (pageDirection != 0) {
            this.categoryPage = this.clamp(this.categoryPage + pageDirection, 0, this.maxCategoryPage());
            return true;
         }

         // Starts a drag and jumps the thumb to the pointer in the same click.
         if (this.inside(mouseX, mouseY, this.chestLeft() + SCROLL_X, this.f_97736_ + SCROLL_Y, 8, SCROLL_H)) {
            this.draggingScroll = true;
            this.setScrollFromMouse(mouseY);
            return true;
         }
      }

      return super.m_6375_(mouseX, mouseY, button);
   }

   public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
      // Drag events only move the scroll after a press inside the track set draggingScroll.
      if (button == 0 && this.draggingScroll) {
         this.setScrollFromMouse(mouseY);
         return true;
      } else {
         return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
      }
   }

   public boolean m_6348_(double mouseX, double mouseY, int button) {
      // The release is consumed only when it ends a scrollbar drag.
      if (button == 0 && this.draggingScroll) {
         this.draggingScroll = false;
         return true;
      } else {
         return super.m_6348_(mouseX, mouseY, button);
      }
   }

   public boolean m_6050_(double mouseX, double mouseY, double delta) {
      // The area is the 9x6 slot grid (162 = 9 * 18, 108 = 6 * 18); each wheel event moves one row
      // whatever its size, upward for positive delta.
      if (this.inside(mouseX, mouseY, this.chestLeft() + 8, this.f_97736_ + 18, 162, 108)) {
         this.sendScroll(this.scrollRow - (int)Math.signum(delta));
         return true;
      } else {
         return super.m_6050_(mouseX, mouseY, delta);
      }
   }

   private int chestLeft() {
      return this.f_97735_;
   }

   private void syncSortButtons() {
      if (this.sortModeButton != null) {
         this.sortModeButton.m_252865_(this.sideToolX());
         this.sortModeButton.m_253211_(this.sideToolY(0));
         this.sortModeButton.m_93666_(this.sortMode.icon());
      }

      if (this.sortDirectionButton != null) {
         this.sortDirectionButton.m_252865_(this.sideToolX());
         this.sortDirectionButton.m_253211_(this.sideToolY(1));
         this.sortDirectionButton.m_93666_(this.sortDirectionIcon());
      }

   }

   private Component sortDirectionIcon() {
      return Text.tr(Text.key(this.sortDescending ? "sort.icon.descending" : "sort.icon.ascending"));
   }

   private int sideToolX() {
      // Recomputed from the current layout on each call so the buttons follow window resizes via
      // syncSortButtons.
      return this.chestLeft() + this.f_97726_ + 8;
   }

   private int sideToolY(int index) {
      // 22 px pitch is SIDE_TOOL_H plus SIDE_TOOL_GAP.
      return this.f_97736_ + index * 22;
   }

   private void renderScrollbar(GuiGraphics graphics) {
      int max = this.maxScrollRow();
      int x = this.chestLeft() + SCROLL_X;
      int y = this.f_97736_ + SCROLL_Y;
      graphics.m_280509_(x, y, x + 4, y + SCROLL_H, -10461088);
      // Thumb height shrinks with hidden rows but stays at least 16 px; for example, if ROWS + max
      // is three times ROWS, it is 108 / 3 = 36 px.
      int thumbH = max <= 0 ? SCROLL_H : Math.max(16, SCROLL_H * StashMenu.ROWS / (StashMenu.ROWS + max));
      // Thumb position is proportional to scrollRow: with thumb 36 and max 12, row 6 puts it (108
      // - 36) * 6 / 12 = 36 px down the track.
      int thumbY = max <= 0 ? y : y + (SCROLL_H - thumbH) * this.scrollRow / max;
      // The thumb is drawn one pixel wider than the track on each side.
      graphics.m_280509_(x - 1, thumbY, x + 4 + 1, thumbY + thumbH, -1);
   }

   private void setScrollFromMouse(double mouseY) {
      int max = this.maxScrollRow();
      if (max <= 0) {
         this.sendScroll(0);
      } else {
         int thumbH = Math.max(16, SCROLL_H * StashMenu.ROWS / (StashMenu.ROWS + max));
         // The divisor is kept at least 1 so the mapping below cannot divide by zero.
         int track = Math.max(1, SCROLL_H - thumbH);
         // Centres the thumb on the pointer: with thumb 36, track 72 and max 12, a pointer 54 px
         // below the track top gives (54 - 18) * 12 / 72 = 6.
         int target = this.clamp((int)Math.round((mouseY - ((double)(this.f_97736_ + SCROLL_Y) + (double)thumbH / (double)2.0F)) * (double)max / track), 0, max);
         this.sendScroll(target);
      }
   }

   private void sendScroll(int target) {
      // Clamping to [0, max] also yields 0 when max is negative; a packet is sent only when the
      // row actually changes, so repeated drag events on one row send nothing.
      int clamped = this.clamp(target, 0, this.maxScrollRow());
      if (clamped != this.scrollRow) {
         this.scrollRow = clamped;
         LootRunNetwork.setStashScroll(clamped);
      }

   }

   private void cycleSortMode() {
      // Cycles NAME, COUNT, TIME and back to NAME.
      this.sortMode = this.sortMode.next();
      this.applySortChange();
   }

   private void toggleSortDirection() {
      this.sortDescending = !this.sortDescending;
      this.applySortChange();
   }

   private void applySortChange() {
      // Drops the cached order, then refreshes the signature before rebuilding so the next tick
      // does not rebuild a second time.
      this.scrollRow = 0;
      this.invalidateSortedStash();
      this.stashSignature = this.stashSignature();
      String selectedName = this.selectedCategory >= 0 && this.selectedCategory < this.categories.size() ? this.categories.get(this.selectedCategory).name.getString() : "";
      this.rebuildStashCategories();
      this.selectedCategory = this.findCategory(selectedName);
      if (this.selectedCategory < 0) {
         this.selectedCategory = 0;
      }

      this.categoryPage = this.clamp(this.selectedCategory / CATEGORY_TABS_PER_PAGE, 0, this.maxCategoryPage());
      // The server gets the lowercase mode name and direction so it can reorder its own copy.
      LootRunNetwork.sortStash(this.sortMode.networkName(), this.sortDescending);
   }

   private void renderCategoryTabs(GuiGraphics graphics, int mouseX, int mouseY) {
      // Each page shows up to six categories, e.g. page 1 shows indexes 6 to 11.
      int start = this.categoryPage * CATEGORY_TABS_PER_PAGE;
      int categoryX = this.f_97735_ - CATEGORY_W;
      this.drawPageButton(graphics, categoryX + 4, this.f_97736_, true, this.categoryPage > 0);
      int tabStartY = this.f_97736_ + CATEGORY_PAGE_BUTTON + CATEGORY_GAP;

      for(int i = 0; i < CATEGORY_TABS_PER_PAGE; ++i) {
         int categoryIndex = start + i;
         if (categoryIndex >= this.categories.size()) {
            break;
         }

         int x = categoryX + 3;
         // 31 px pitch is a 27 px tab plus the 4 px gap.
         int y = tabStartY + i * 31;
         boolean selected = categoryIndex == this.selectedCategory;
         boolean hover = this.inside(mouseX, mouseY, x, y, CATEGORY_TAB_W, CATEGORY_TAB_H);
         this.drawCategoryTab(graphics, x, y, selected, hover);
         // An offset of 5 centres a 16 px item icon inside the 27 px tab.
         graphics.m_280480_(this.categories.get(categoryIndex).icon, x + 5, y + 5);
         if (hover) {
            graphics.m_280557_(this.f_96547_, this.categories.get(categoryIndex).name, mouseX, mouseY);
         }
      }

      // The lower page button sits at 6 * 31 px below the first tab, where a seventh tab would
      // start.
      this.drawPageButton(graphics, categoryX + 4, tabStartY + 186, false, this.categoryPage < this.maxCategoryPage());
   }

   private void drawCategoryTab(GuiGraphics graphics, int x, int y, boolean selected, boolean hover) {
      // Tabs get light top and left edges and dark right and bottom edges; the selected tab then
      // repaints its right edge with its fill so it reads as open toward the chest.
      int fill = selected ? -1513240 : (hover ? -2829100 : -4671304);
      graphics.m_280509_(x, y, x + CATEGORY_TAB_W, y + CATEGORY_TAB_H, fill);
      graphics.m_280509_(x, y, x + CATEGORY_TAB_W, y + 1, -1);
      graphics.m_280509_(x, y, x + 1, y + CATEGORY_TAB_H, -1);
      graphics.m_280509_(x + CATEGORY_TAB_W - 1, y, x + CATEGORY_TAB_W, y + CATEGORY_TAB_H, -12566464);
      graphics.m_280509_(x, y + CATEGORY_TAB_H - 1, x + CATEGORY_TAB_W, y + CATEGORY_TAB_H, -12566464);
      if (selected) {
         graphics.m_280509_(x + CATEGORY_TAB_W - 1, y + 2, x + CATEGORY_TAB_W, y + CATEGORY_TAB_H - 2, fill);
      }

   }

   private void drawPageButton(GuiGraphics graphics, int x, int y, boolean up, boolean active) {
      int width = 23;
      int fill = active ? -3618616 : -7697782;
      graphics.m_280509_(x, y, x + width, y + CATEGORY_PAGE_BUTTON, fill);
      this.border(graphics, x, y, width, CATEGORY_PAGE_BUTTON, BORDER);
      // The arrow is four one-pixel rows of widths 7, 5, 3 and 1 centred on (x + 11, y + 9); up
      // puts the widest row lowest, down mirrors it.
      int cx = x + width / 2;
      int cy = y + 9;
      int color = active ? -13619152 : -10066330;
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

   /**
    * Hit-testing must use the same geometry as renderCategoryTabs; the 4 px gaps between tabs
    * count as misses.
    */
   private int clickedCategory(double mouseX, double mouseY) {
      int start = this.categoryPage * CATEGORY_TABS_PER_PAGE;
      int tabStartY = this.f_97736_ + CATEGORY_PAGE_BUTTON + CATEGORY_GAP;
      int categoryX = this.f_97735_ - CATEGORY_W;

      for(int i = 0; i < CATEGORY_TABS_PER_PAGE; ++i) {
         int categoryIndex = start + i;
         if (categoryIndex >= this.categories.size()) {
            return -1;
         }

         int x = categoryX + 3;
         int y = tabStartY + i * 31;
         if (this.inside(mouseX, mouseY, x, y, CATEGORY_TAB_W, CATEGORY_TAB_H)) {
            return categoryIndex;
         }
      }

      return -1;
   }

   private int clickedCategoryPage(double mouseX, double mouseY) {
      int categoryX = this.f_97735_ - CATEGORY_W;
      if (this.inside(mouseX, mouseY, categoryX + 4, this.f_97736_, 23, CATEGORY_PAGE_BUTTON)) {
         // Returns -1 only when a previous page exists; on the first page the click is treated as
         // no hit.
         return this.categoryPage > 0 ? -1 : 0;
      } else {
         int y = this.f_97736_ + CATEGORY_PAGE_BUTTON + CATEGORY_GAP + 186;
         if (this.inside(mouseX, mouseY, categoryX + 4, y, 23, CATEGORY_PAGE_BUTTON)) {
            return this.categoryPage < this.maxCategoryPage() ? 1 : 0;
         } else {
            return 0;
         }
      }
   }

   private int maxCategoryPage() {
      // Pages are zero-based: 6 categories give 0, 7 give 1.
      return Math.max(0, (this.categories.size() - 1) / CATEGORY_TABS_PER_PAGE);
   }

   private void rebuildStashCategories() {
      this.categories.clear();
      List<ItemStack> stash = this.sortedStash();
      // "All" is always present and carries an empty item list, unlike every other category.
      this.categories.add(new StashScreen.Category(Text.tr(Text.key("category.all")), new ItemStack(Items.f_42009_), List.of()));
      // With nothing stored, only "All" exists, so selection and page return to 0.
      if (stash.isEmpty()) {
         this.selectedCategory = 0;
         this.categoryPage = 0;
      } else {
         Set<String> listedStacks = new LinkedHashSet();
         Iterator iterator = this.baseCreativeCategories().iterator();

         while(true) {
            while(iterator.hasNext()) {
               StashScreen.CreativeCategorySnapshot tab = (StashScreen.CreativeCategorySnapshot)iterator.next();
               List<ItemStack> matching = new ArrayList();
               Set<String> matchedStacks = new LinkedHashSet();
               Iterator stackIterator = stash.iterator();

               while(stackIterator.hasNext()) {
                  ItemStack stack = (ItemStack)stackIterator.next();
                  // A stack counts as listed once it matches any tab, even a tab dropped below as
                  // hidden, so it never reaches "Unlisted"; a stack may also appear in several
                  // tabs.
                  if (!stack.m_41619_() && this.matchesCreativeCategory(stack, tab.items)) {
                     listedStacks.add(TradeConfig.stackKey(stack));
                     this.addUniqueFilterStack(matching, matchedStacks, stack);
                  }
               }

               // A tab is shown only when it matched something and TradeVisibilityRules does not
               // hide its key.
               if (!matching.isEmpty() && !TradeVisibilityRules.hiddenCategory(tab.key, ClientGameData.hiddenTradeCategoriesView())) {
                  this.categories.add(new StashScreen.Category(tab.name, tab.icon.m_41777_(), matching));
               }
            }

            List<ItemStack> unlisted = new ArrayList();
            Set<String> unlistedStacks = new LinkedHashSet();
            iterator = stash.iterator();

            while(iterator.hasNext()) {
               ItemStack stack = (ItemStack)iterator.next();
               // Collects stacks that matched no creative tab into the closing "Unlisted"
               // category.
               if (!stack.m_41619_() && !listedStacks.contains(TradeConfig.stackKey(stack))) {
                  this.addUniqueFilterStack(unlisted, unlistedStacks, stack);
               }
            }

            if (!unlisted.isEmpty()) {
               this.categories.add(new StashScreen.Category(Text.tr(Text.key("category.unlisted")), new ItemStack(Items.f_42522_), unlisted));
            }

            // Keeps the selection and page in range for the new list before callers restore them
            // by name.
            this.selectedCategory = this.clamp(this.selectedCategory, 0, this.categories.size() - 1);
            this.categoryPage = this.clamp(this.categoryPage, 0, this.maxCategoryPage());
            break;
         }
      }

   }

   private int stashSignature() {
      // Mixes the four inputs with factor 31, e.g. version 5, TIME (ordinal 2), descending, trade
      // config 3 gives ((5 * 31 + 2) * 31 + 1) * 31 + 3 = 150911.
      int hash = ClientGameData.stashVersion();
      hash = 31 * hash + this.sortMode.ordinal();
      hash = 31 * hash + (this.sortDescending ? 1 : 0);
      hash = 31 * hash + ClientGameData.tradeConfigVersion();
      return hash;
   }

   private void invalidateSortedStash() {
      // Setting the cached mode to null guarantees the next sortedStash call misses, since
      // sortMode is never null.
      this.cachedSortedStash = List.of();
      this.cachedSortedStashVersion = -1;
      this.cachedSortedStashMode = null;
   }

   private int findCategory(String name) {
      // Null or empty names return -1; with duplicate names the first match wins.
      if (name != null && !name.isEmpty()) {
         for(int i = 0; i < this.categories.size(); ++i) {
            if (this.categories.get(i).name.getString().equals(name)) {
               return i;
            }
         }

         return -1;
      } else {
         return -1;
      }
   }

   private void tryRebuildCreativeTabs() {
      Minecraft minecraft = Minecraft.m_91087_();
      // Without a loaded world the creative tab contents are used as they stand; otherwise they
      // are rebuilt for the world's feature flags first.
      if (minecraft.f_91073_ != null) {
         FeatureFlagSet flags = minecraft.f_91073_.m_246046_();
         boolean hasPermissions = minecraft.f_91074_ != null && minecraft.f_91074_.m_36337_();
         CreativeModeTabs.m_269226_(flags, hasPermissions, minecraft.f_91073_.m_9598_());
      }
   }

   private List<StashScreen.CreativeCategorySnapshot> baseCreativeCategories() {
      // Built lazily and shared, so all later screens reuse the first snapshot.
      if (!creativeCategoryCacheReady) {
         this.rebuildBaseCreativeCategories();
      }

      return CREATIVE_CATEGORY_CACHE;
   }

   private void rebuildBaseCreativeCategories() {
      CREATIVE_CATEGORY_CACHE.clear();
      this.tryRebuildCreativeTabs();
      Iterator tabIterator = CreativeModeTabs.m_257388_().iterator();

      while(tabIterator.hasNext()) {
         CreativeModeTab tab = (CreativeModeTab)tabIterator.next();
         // Only visible category tabs take part in the stash grouping
         if (tab == null || !tab.m_257497_() || tab.m_257962_() != CreativeModeTab.Type.CATEGORY) {
            continue;
         }

         ItemStack icon = tab.m_40787_();
         if (!icon.m_41619_()) {
            List<ItemStack> items = new ArrayList();
            Set<String> seenTemplates = new LinkedHashSet();
            // Each tab's stacks are reduced to distinct count-1 templates.
            Iterator stackIterator = tab.m_260957_().iterator();

            while(stackIterator.hasNext()) {
               ItemStack stack = (ItemStack)stackIterator.next();
               if (!stack.m_41619_()) {
                  this.addUniqueCreativeTemplate(items, seenTemplates, stack);
               }
            }

            if (!items.isEmpty()) {
               ResourceLocation id = BuiltInRegistries.f_279662_.m_7981_(tab);
               // Uses the tab's registry id as the category key, or the TradeConfig key derived
               // from its name when the tab has none.
               String key = id == null ? TradeConfig.categoryKey(tab.m_40786_().getString()) : id.toString();
               CREATIVE_CATEGORY_CACHE.add(new StashScreen.CreativeCategorySnapshot(key, tab.m_40786_(), icon.m_41777_(), items));
            }
         }
      }

      // Set even if no tab qualified, so an empty snapshot is kept as well.
      creativeCategoryCacheReady = true;
   }

   private boolean matchesCreativeCategory(ItemStack stack, List<ItemStack> templates) {
      // Linear scan that stops at the first matching template; an empty template list never
      // matches.
      Iterator templateIterator = templates.iterator();

      ItemStack template;
      do {
         if (!templateIterator.hasNext()) {
            return false;
         }

         template = (ItemStack)templateIterator.next();
      } while(!this.matchesCreativeTemplate(stack, template));

      return true;
   }

   private boolean matchesCreativeTemplate(ItemStack stack, ItemStack template) {
      String stackTacz = ItemValueService.taczIdentityKey(stack);
      String templateTacz = ItemValueService.taczIdentityKey(template);
      // Two stacks without identity keys match on item alone; otherwise both keys must exist and
      // be equal, so a keyed stack never matches a plain template or the reverse.
      if (stackTacz == null && templateTacz == null) {
         return stack.m_150930_(template.m_41720_());
      } else {
         return stackTacz != null && stackTacz.equals(templateTacz);
      }
   }

   private void addUniqueCreativeTemplate(List<ItemStack> target, Set<String> seen, ItemStack stack) {
      // The copy is trimmed to count 1 so templates do not carry the tab's stack sizes.
      ItemStack template = stack.m_41777_();
      template.m_41764_(1);
      if (seen.add(this.creativeTemplateKey(template))) {
         target.add(template);
      }

   }

   /**
    * Prefers the identity key so variants sharing one base item stay separate templates.
    */
   private String creativeTemplateKey(ItemStack stack) {
      String tacz = ItemValueService.taczIdentityKey(stack);
      return tacz != null ? tacz : TradeConfig.baseItemKey(stack);
   }

   private void addUniqueFilterStack(List<ItemStack> target, Set<String> seen, ItemStack stack) {
      // Filter stacks are count-1 copies, deduplicated by TradeConfig.stackKey of that copy.
      ItemStack filterStack = stack.m_41777_();
      filterStack.m_41764_(1);
      if (seen.add(TradeConfig.stackKey(filterStack))) {
         target.add(filterStack);
      }

   }

   private int maxScrollRow() {
      // The scroll limit comes from the menu, not from the sorted list here.
      return this.f_97732_.maxScrollRow();
   }

   private List<ItemStack> sortedStash() {
      int version = ClientGameData.stashVersion();
      // Reuses the list while stash version, mode and direction are unchanged, since several
      // rebuilds can run without a data change.
      if (version == this.cachedSortedStashVersion && this.sortMode == this.cachedSortedStashMode && this.sortDescending == this.cachedSortedStashDescending) {
         return this.cachedSortedStash;
      } else {
         List<StashScreen.ItemView> items = new ArrayList();
         List<ItemStack> stacks = ClientGameData.stashView();
         List<Long> modifiedTimes = ClientGameData.stashModifiedTimesView();

         for(int i = 0; i < stacks.size(); ++i) {
            ItemStack stack = stacks.get(i);
            if (!stack.m_41619_()) {
               // Slots without a recorded time sort as time 0.
               long modifiedAt = i < modifiedTimes.size() ? modifiedTimes.get(i) : 0L;
               items.add(new StashScreen.ItemView(i, stack, modifiedAt));
            }
         }

         Comparator comparator;
         // The switch follows declaration order (NAME, COUNT, TIME), so reordering the enum
         // constants changes which comparator each mode uses.
         switch (this.sortMode.ordinal()) {
            case 0 -> comparator = Comparator.comparing((view) -> ((StashScreen.ItemView)view).stack.m_41786_().getString(), String.CASE_INSENSITIVE_ORDER);
            case 1 -> comparator = Comparator.comparingInt((view) -> ((StashScreen.ItemView)view).stack.m_41613_());
            case 2 -> comparator = Comparator.comparingLong((view) -> ((StashScreen.ItemView)view).modifiedAt);
            default -> throw new IncompatibleClassChangeError();
         }

         Comparator<StashScreen.ItemView> ordering = comparator;
         // Only the primary key is reversed; the index tie-breaker stays ascending.
         if (this.sortDescending) {
            ordering = ordering.reversed();
         }

         // Equal keys keep slot order in both directions, e.g. two "Stone" stacks at slots 3 and 7
         // always list 3 before 7.
         items.sort(ordering.thenComparingInt(StashScreen.ItemView::index));
         List<ItemStack> result = new ArrayList(items.size());
         Iterator itemIterator = items.iterator();

         while(itemIterator.hasNext()) {
            StashScreen.ItemView item = (StashScreen.ItemView)itemIterator.next();
            result.add(item.stack);
         }

         // Stored as an unmodifiable list because the same instance is returned to every caller
         // until the cache misses.
         this.cachedSortedStash = List.copyOf(result);
         this.cachedSortedStashVersion = version;
         this.cachedSortedStashMode = this.sortMode;
         this.cachedSortedStashDescending = this.sortDescending;
         return this.cachedSortedStash;
      }
   }

   private boolean inside(double mouseX, double mouseY, int x, int y, int w, int h) {
      // Half-open bounds: a point at x + w or y + h is outside.
      return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
   }

   private int clamp(int value, int min, int max) {
      // When min exceeds max the result is min, which is why clamp(..., 0, -1) yields 0.
      return Math.max(min, Math.min(max, value));
   }

   private void border(GuiGraphics graphics, int x, int y, int w, int h, int color) {
      // Draws the top and bottom edges at y and y + h and the left and right edges at x and x + w.
      graphics.m_280656_(x, x + w, y, color);
      graphics.m_280656_(x, x + w, y + h, color);
      graphics.m_280315_(x, y, y + h, color);
      graphics.m_280315_(x + w, y, y + h, color);
   }

   /**
    * index is the stack's position in ClientGameData.stashView(), used as the sort tie-breaker.
    */
   private record ItemView(int index, ItemStack stack, long modifiedAt) {
   }

   /**
    * items is the list sent as the stash filter when this tab is chosen.
    */
   private record Category(Component name, ItemStack icon, List<ItemStack> items) {
   }

   /**
    * key is what TradeVisibilityRules.hiddenCategory checks.
    */
   private record CreativeCategorySnapshot(String key, Component name, ItemStack icon, List<ItemStack> items) {
   }

   /**
    * Declaration order matters: ordinal() drives sortedStash's comparator choice and the signature
    * hash.
    */
   private static enum SortMode {
      NAME("sort.name"),
      COUNT("sort.count"),
      TIME("sort.time");

      private final String key;

      private SortMode(final String key) {
         this.key = key;
      }

      private Component icon() {
         return Text.tr(Text.key("sort.icon." + this.key.substring(this.key.lastIndexOf(46) + 1)));
      }

      private StashScreen.SortMode next() {
         StashScreen.SortMode[] values = values();
         // Wraps with modulo, so the last constant returns the first.
         return values[(this.ordinal() + 1) % values.length];
      }

      private String networkName() {
         // Locale.ROOT keeps the name locale-independent; under a Turkish default locale "TIME"
         // would otherwise lowercase with a dotless i.
         return this.name().toLowerCase(Locale.ROOT);
      }
   }
}

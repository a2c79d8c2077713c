/*
 * Shows the end-of-raid result panel: a success or failure header, a scrollable grid of the raid's
 * loot with equal stacks merged, a stats box, and two buttons that leave the screen and send
 * lootrun text through the player's f_108617_. The result data is read once in a constructor, from
 * either a GameData or ClientGameData, and kept in final fields. Layout is never stored:
 * calculateLayout rebuilds it from the current screen size on init, on each scroll and on each
 * frame, and grid derives the slot grid from it. A fade timed from openedAt scales the alpha of
 * the header, loot and stats colors, and the buttons accept clicks only once that fade is nearly
 * finished.
 */
package com.mivinor.lootrun.client;

import com.mivinor.lootrun.GameData;
import com.mivinor.lootrun.Text;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class ResultScreen extends AbstractGameScreen {
    private static final ResourceLocation CHEST_TEXTURE = ResourceLocation.m_135820_("textures/gui/container/generic_54.png");

    /**
     * Outer margin, replaced by SMALL_PANEL_MARGIN on any axis where the minimum panel plus two
     * full margins does not fit.
     */
    private static final int PANEL_MARGIN = 18;
    private static final int SMALL_PANEL_MARGIN = 8;
    private static final int PREFERRED_PANEL_W = 206;
    private static final int PREFERRED_PANEL_H = 262;
    private static final int MIN_PANEL_W = 190;
    private static final int MIN_PANEL_H = 238;
    private static final int PANEL_PAD = 14;
    private static final int HEADER_H = 56;
    private static final int SECTION_LABEL_H = 12;
    private static final int SECTION_GAP = 12;
    private static final int LOOT_TOP_GAP = 8;
    private static final int LOOT_PADDING = 5;
    private static final int LOOT_VISIBLE_ROWS = 3;
    /**
     * Upper bound for the loot inset height; calculateLayout may shrink it but never grows it past
     * this.
     */
    private static final int LOOT_H = 64;
    private static final int STATS_H = 64;
    private static final int SLOT_SIZE = 18;
    private static final int SLOT_ITEM_SIZE = 16;
    private static final int SLOT_COLUMNS = 9;
    /**
     * Zero, so every gap term in grid adds nothing; it is kept in the formulas so a nonzero gap
     * would still be accounted for.
     */
    private static final int SLOT_GAP = 0;
    private static final int SCROLLBAR_W = 6;
    /**
     * One wheel notch moves the loot list by exactly one slot row.
     */
    private static final int SCROLL_STEP = SLOT_SIZE;

    private static final int BUTTON_W = 78;
    private static final int BUTTON_H = 20;
    private static final int BUTTON_GAP = 12;
    private static final int BUTTON_BOTTOM_PAD = 14;

    private static final int LABEL_BG = 0xFF75542E;
    private static final int LABEL_BORDER = 0xFF3F2F1F;

    private static final int INSET = 0xFFC4C4C4;
    private static final int INSET_DARK = 0xFF5C5C5C;
    private static final int INSET_LIGHT = 0xFFE7E7E7;

    /**
     * Loot after mergeLootStacks has combined equal stacks; its order and size drive both the grid
     * and the estimated value.
     */
    private final List<ItemStack> mergedLoot;
    private final long elapsedTicks;
    private final int completedTasks;
    private final int totalTasks;
    private final boolean succeeded;
    /**
     * Start time for the fade, compared with Util.m_137550_() in animationProgress; reset in
     * m_7856_ so the fade replays whenever init runs.
     */
    private long openedAt;
    /**
     * Vertical pixel offset into the loot grid, from 0 up to maxScroll; it is re-clamped every
     * frame because a resize can shrink the allowed range.
     */
    private int lootScroll;

    private ResultActionButton lobbyButton;
    private ResultActionButton warehouseButton;

    /**
     * Builds the screen from a server-side style GameData snapshot; negative counters and ticks
     * are raised to zero here.
     */
    public ResultScreen(GameData data) {
        super(Text.tr(Text.key("screen.result")), data);
        this.mergedLoot = this.mergeLootStacks(data.lastItemStacks());
        this.elapsedTicks = Math.max(0L, data.lastRaidElapsedTicks);
        this.completedTasks = Math.max(0, data.lastRaidCompletedTasks);
        this.totalTasks = Math.max(0, data.lastRaidTotalTasks);
        this.succeeded = data.lastRaidSucceeded;
        this.openedAt = Util.m_137550_();
    }

    /**
     * Builds the screen from the client-side cache; loot comes straight from
     * ClientGameData.lastItems() because clientSnapshot copies only the flags and counters.
     */
    public ResultScreen() {
        super(Text.tr(Text.key("screen.result")), clientSnapshot());
        this.mergedLoot = this.mergeLootStacks(ClientGameData.lastItems());
        this.elapsedTicks = ClientGameData.lastRaidElapsedTicks();
        this.completedTasks = ClientGameData.lastRaidCompletedTasks();
        this.totalTasks = ClientGameData.lastRaidTotalTasks();
        this.succeeded = ClientGameData.lastRaidSucceeded();
        this.openedAt = Util.m_137550_();
    }

    /**
     * Copies the pending flag and raid counters into a fresh GameData for the superclass; item
     * stacks are not copied into it.
     */
    private static GameData clientSnapshot() {
        GameData data = new GameData();
        data.resultPending = ClientGameData.resultPending();
        data.lastRaidElapsedTicks = ClientGameData.lastRaidElapsedTicks();
        data.lastRaidCompletedTasks = ClientGameData.lastRaidCompletedTasks();
        data.lastRaidTotalTasks = ClientGameData.lastRaidTotalTasks();
        data.lastRaidSucceeded = ClientGameData.lastRaidSucceeded();
        return data;
    }

    @Override
    protected void m_7856_() {
        // Restarting the fade here keeps the buttons disabled again until setButtonFade re-enables
        // them.
        this.openedAt = Util.m_137550_();
        ResultLayout layout = this.calculateLayout();
        ButtonLayout buttons = this.buttonLayout(layout);
        this.warehouseButton = new ResultActionButton(
                buttons.x,
                buttons.y,
                buttons.w,
                buttons.h,
                Text.tr(Text.key("button.return_stash")),
                true,
                this::openStash
        );

        this.lobbyButton = new ResultActionButton(
                buttons.x + buttons.step,
                buttons.y,
                buttons.w,
                buttons.h,
                Text.tr(Text.key("button.return_lobby")),
                false,
                this::closeResult
        );
        // Both buttons start unable to fire; setButtonFade turns f_93623_ on only after the fade
        // passes 0.80, and the button's m_5716_ checks it before running its action.
        this.warehouseButton.f_93623_ = false;
        this.lobbyButton.f_93623_ = false;
        this.m_142416_(this.warehouseButton);
        this.m_142416_(this.lobbyButton);
    }

    /**
     * Re-allows the result screen, clears the pending result and passes null to m_91152_ before
     * sending the lobby text, so the result is not left pending.
     */
    private void closeResult() {
        LootRunClientEvents.allowResultScreenAgain();
        ClientGameData.clearPendingResult();
        this.f_96541_.m_91152_(null);
        if (this.f_96541_.f_91074_ != null && this.f_96541_.f_91074_.f_108617_ != null) {
            this.f_96541_.f_91074_.f_108617_.m_246623_("lootrun return_lobby");
        }
    }

    private void openStash() {
        LootRunClientEvents.allowResultScreenAgain();
        ClientGameData.clearPendingResult();
        this.f_96541_.m_91152_(null);
        // The lobby text is sent before the stash text, and nothing is sent when there is no
        // player or no f_108617_.
        if (this.f_96541_.f_91074_ != null && this.f_96541_.f_91074_.f_108617_ != null) {
            this.f_96541_.f_91074_.f_108617_.m_246623_("lootrun return_lobby");
            this.f_96541_.f_91074_.f_108617_.m_246623_("lootrun stash");
        }
    }

    @Override
    public boolean m_7043_() {
        return true;
    }

    @Override
    public boolean m_6913_() {
        return false;
    }

    /**
     * Wheel input over the loot inset is consumed here; only the sign of delta is used, so each
     * event moves one SCROLL_STEP. Positive delta lowers lootScroll, toward the top. With 30
     * merged stacks and the 62 pixel inset from the calculateLayout example, maxScroll is 20, so
     * two downward notches give 18 and then 20 after clamping.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        ResultLayout layout = this.calculateLayout();
        if (this.inside(mouseX, mouseY, layout.lootX, layout.lootY, layout.lootW, layout.lootH)) {
            Grid grid = this.grid(layout);
            this.lootScroll = clamp(
                    this.lootScroll - (int) Math.signum(delta) * SCROLL_STEP,
                    0,
                    this.maxScroll(layout, grid)
            );
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Layout is recalculated each frame so a window resize takes effect without reinitialising
        // the screen.
        ResultLayout layout = this.calculateLayout();
        float alpha = eased(this.animationProgress());
        // Buttons fade in only during the last part of the timeline: at progress 0.725, stage
        // gives (0.725 - 0.45) / 0.55 = 0.5, and eased(0.5) is 0.5.
        this.setButtonFade(eased(stage(this.animationProgress(), 0.45F, 1.0F)));

        this.m_280273_(graphics);
        this.renderResultPanel(graphics, layout, alpha);
        this.renderHeader(graphics, layout, alpha);
        ItemStack hovered = this.renderLootGrid(graphics, layout, mouseX, mouseY, alpha);
        this.renderSummary(graphics, layout, alpha);
        // Widgets are drawn after the panel so the buttons sit on top, and the hovered stack goes
        // to m_280153_ last so it draws over everything else.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        if (!hovered.m_41619_()) {
            graphics.m_280153_(this.f_96547_, hovered, mouseX, mouseY);
        }
    }

    private void renderResultPanel(GuiGraphics graphics, ResultLayout layout, float alpha) {
        TerminalUiStyle.drawPanel(
                graphics,
                layout.panelX,
                layout.panelY,
                layout.panelW,
                layout.panelH
        );
    }

    private void renderHeader(GuiGraphics graphics, ResultLayout layout, float alpha) {
        Component title = Text.tr(Text.key(this.succeeded ? "screen.result" : "screen.result.failed"));
        Component subtitle = Text.tr(Text.key(this.succeeded ? "screen.result.subtitle" : "screen.result.failed.subtitle"));
        float scale = 1.35F;
        // The pose is scaled by 1.35, so the panel center is divided by the scale while the text
        // width stays unscaled; with panelX 110 and panelW 206 the center 213 maps to about 157.8
        // before half the title width is subtracted.
        int titleX = Math.round((layout.panelX + layout.panelW / 2.0F) / scale - this.f_96547_.m_92852_(title) / 2.0F);
        int titleY = Math.round((layout.panelY + 15) / scale);
        // The scale sits between m_85836_ and m_85849_, so only the title is enlarged and the
        // subtitle below uses normal size.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        graphics.m_280614_(this.f_96547_, title, titleX, titleY, withAlpha(this.succeeded ? 0xFF177A2F : 0xFFAA3333, alpha), false);
        graphics.m_280168_().m_85849_();
        graphics.m_280653_(this.f_96547_, subtitle, layout.panelX + layout.panelW / 2, layout.panelY + 36, withAlpha(0xFF555555, alpha));
    }

    private ItemStack renderLootGrid(GuiGraphics graphics, ResultLayout layout, int mouseX, int mouseY, float alpha) {
        Grid grid = this.grid(layout);
        ItemStack hovered = ItemStack.f_41583_;
        int maxScroll = this.maxScroll(layout, grid);
        // Clamping here as well as in the scroll handler covers a resize that lowers maxScroll
        // between wheel events.
        this.lootScroll = clamp(this.lootScroll, 0, maxScroll);

        this.drawSectionLabel(graphics, layout.lootLabelX, layout.lootLabelY, Text.tr(Text.key(this.succeeded ? "screen.result.section.loot" : "screen.result.section.lost")), alpha);
        this.drawInset(graphics, layout.lootX, layout.lootY, layout.lootW, layout.lootH, alpha);

        // Slots and items are drawn between m_280588_ with the inset's bounds and m_280618_, so
        // rows scrolled partly out of the inset are cut at its edge.
        graphics.m_280588_(
                layout.lootX,
                layout.lootY,
                layout.lootX + layout.lootW,
                layout.lootY + layout.lootH
        );
        this.drawChestSlots(graphics, layout, grid);

        // With no loot the empty slot backdrop is still drawn and the message is centered
        // vertically over it.
        if (this.mergedLoot.isEmpty()) {
            graphics.m_280653_(this.f_96547_, Text.tr(Text.key("screen.result.no_items")), layout.panelX + layout.panelW / 2, layout.lootY + (layout.lootH / 2) - 4, withAlpha(0xFF555555, alpha));
        }
        for (int i = 0; i < this.mergedLoot.size(); i++) {
            int col = i % grid.columns;
            int row = i / grid.columns;
            int x = grid.startX + col * SLOT_SIZE;
            int y = grid.startY + row * SLOT_SIZE - this.lootScroll;
            // Skip slots scrolled fully outside the visible loot area
            if (y + SLOT_SIZE < layout.lootY + LOOT_PADDING || y > layout.lootY + layout.lootH - LOOT_PADDING) {
                continue;
            }
            ItemStack stack = this.mergedLoot.get(i);
            if (this.renderLootItem(graphics, stack, x, y, mouseX, mouseY, layout, alpha)) {
                hovered = stack;
            }
        }
        graphics.m_280618_();

        // The scrollbar appears only when the content is taller than the padded inset and is
        // placed inside the inset's right edge, where grid reserved SCROLLBAR_W.
        if (maxScroll > 0) {
            TerminalUiStyle.drawScrollbar(
                    graphics,
                    layout.lootX + layout.lootW - SCROLLBAR_W,
                    layout.lootY + LOOT_PADDING,
                    layout.lootH - LOOT_PADDING * 2,
                    this.lootScroll,
                    maxScroll
            );
        }
        return hovered;
    }

    /**
     * Returns whether the mouse is over this item; the item is drawn one pixel inside its 18 pixel
     * slot.
     */
    private boolean renderLootItem(GuiGraphics graphics, ItemStack stack, int x, int y, int mouseX, int mouseY, ResultLayout layout, float alpha) {
        int itemX = x + 1;
        int itemY = y + 1;
        // The mouse must also be inside the loot inset, so an item partly cut off by the clip
        // region is not hovered through the cut-off part.
        boolean hover = this.inside(mouseX, mouseY, layout.lootX, layout.lootY, layout.lootW, layout.lootH)
                && this.inside(mouseX, mouseY, itemX, itemY, SLOT_ITEM_SIZE, SLOT_ITEM_SIZE);
        if (hover) {
            graphics.m_280509_(itemX, itemY, itemX + SLOT_ITEM_SIZE, itemY + SLOT_ITEM_SIZE, withAlpha(0x80FFFFFF, alpha));
        }
        // Items stay hidden during the first part of the fade so they do not appear before the
        // inset around them.
        if (alpha > 0.25F) {
            graphics.m_280480_(stack, itemX, itemY);
            graphics.m_280370_(this.f_96547_, stack, itemX, itemY);
        }
        return hover;
    }

    /**
     * The backdrop is always LOOT_VISIBLE_ROWS rows at fixed positions and is not offset by
     * lootScroll, so the slots stay still while the items scroll over them.
     */
    private void drawChestSlots(GuiGraphics graphics, ResultLayout layout, Grid grid) {
        graphics.m_280509_(
            grid.startX,
            layout.lootY + LOOT_PADDING,
            grid.startX + grid.columns * SLOT_SIZE,
            layout.lootY + LOOT_PADDING + LOOT_VISIBLE_ROWS * SLOT_SIZE,
            0xFFC6C6C6
        );
        for (int row = 0; row < LOOT_VISIBLE_ROWS; row++) {
            for (int col = 0; col < grid.columns; col++) {
                graphics.m_280218_(
                        CHEST_TEXTURE,
                        grid.startX + col * SLOT_SIZE,
                        layout.lootY + LOOT_PADDING + row * SLOT_SIZE,
                        7,
                        17,
                        SLOT_SIZE,
                        SLOT_SIZE
                );
            }
        }
    }

    private void renderSummary(GuiGraphics graphics, ResultLayout layout, float alpha) {
        this.drawSectionLabel(graphics, layout.statsLabelX, layout.statsLabelY, Text.tr(Text.key("screen.result.section.stats")), alpha);
        this.drawInset(graphics, layout.statsX, layout.statsY, layout.statsW, layout.statsH, alpha);

        // Text starts 9 pixels in and is trimmed to statsW - 18, leaving the same margin on both
        // sides; the four lines are 14 pixels apart.
        int x = layout.statsX + 9;
        int y = layout.statsY + 8;
        int textW = layout.statsW - 18;
        // The value is estimated from the merged list, so merging does not change the total as
        // long as estimateValue depends only on items and counts.
        graphics.m_280614_(this.f_96547_, this.trim(Text.tr(Text.key(this.succeeded ? "screen.result.value" : "screen.result.lost_value"), GameData.estimateValue(this.mergedLoot)), textW), x, y, withAlpha(0xFF2F2F2F, alpha), false);
        graphics.m_280614_(this.f_96547_, this.trim(Text.tr(Text.key("screen.result.survival_time"), this.formatDuration(this.elapsedTicks)), textW), x, y + 14, withAlpha(0xFF2F2F2F, alpha), false);
        graphics.m_280614_(this.f_96547_, this.trim(Text.tr(Text.key("screen.result.tasks"), this.completedTasks, this.totalTasks), textW), x, y + 28, withAlpha(0xFF2F2F2F, alpha), false);
        graphics.m_280614_(this.f_96547_, this.trim(Text.tr(Text.key(this.succeeded ? "screen.result.stored" : "screen.result.lost")), textW), x, y + 42, withAlpha(this.succeeded ? 0xFF177A2F : 0xFFAA3333, alpha), false);
    }

    private void drawSectionLabel(GuiGraphics graphics, int x, int y, Component text, float alpha) {
        // Label width is the text width plus 12, held between 54 and 74; text 30 pixels wide gives
        // 42, which is raised to 54.
        int width = Math.min(74, Math.max(54, this.f_96547_.m_92852_(text) + 12));
        graphics.m_280509_(x, y, x + width, y + SECTION_LABEL_H, withAlpha(LABEL_BG, alpha));
        graphics.m_280509_(x, y, x + width, y + 1, withAlpha(0xFFC3A078, alpha));
        graphics.m_280509_(x, y + SECTION_LABEL_H - 1, x + width, y + SECTION_LABEL_H, withAlpha(LABEL_BORDER, alpha));
        graphics.m_280509_(x, y, x + 1, y + SECTION_LABEL_H, withAlpha(LABEL_BORDER, alpha));
        graphics.m_280509_(x + width - 1, y, x + width, y + SECTION_LABEL_H, withAlpha(LABEL_BORDER, alpha));
        graphics.m_280614_(this.f_96547_, this.trim(text, width - 8), x + 5, y + 2, withAlpha(0xFFFFFFFF, alpha), false);
    }

    /**
     * The dark top and left edges with light bottom and right edges make the area look sunken.
     */
    private void drawInset(GuiGraphics graphics, int x, int y, int width, int height, float alpha) {
        graphics.m_280509_(x, y, x + width, y + height, withAlpha(INSET, alpha));
        graphics.m_280509_(x, y, x + width, y + 1, withAlpha(INSET_DARK, alpha));
        graphics.m_280509_(x, y, x + 1, y + height, withAlpha(INSET_DARK, alpha));
        graphics.m_280509_(x, y + height - 1, x + width, y + height, withAlpha(INSET_LIGHT, alpha));
        graphics.m_280509_(x + width - 1, y, x + width, y + height, withAlpha(INSET_LIGHT, alpha));
    }

    // Combines copies of stacks with the same item and tags into a single display entry
    private List<ItemStack> mergeLootStacks(List<ItemStack> stacks) {
        // Merging compares each incoming stack against every entry kept so far, so the cost grows
        // with the square of the list length; entries keep the order in which their item was first
        // seen.
        List<ItemStack> merged = new ArrayList<>();
        for (ItemStack source : stacks) {
            // Empty stacks are dropped, so they take no slot and add nothing to the count.
            if (source.m_41619_()) {
                continue;
            }
            ItemStack copy = source.m_41777_();
            boolean found = false;
            for (ItemStack existing : merged) {
                if (ItemStack.m_150942_(existing, copy)) {
                    // The matching entry's count grows by the incoming count via m_41769_, and
                    // only the first match is changed.
                    existing.m_41769_(copy.m_41613_());
                    found = true;
                    break;
                }
            }
            if (!found) {
                merged.add(copy);
            }
        }
        return merged;
    }

    /**
     * Example for a 427x240 screen: width fits full margins (427 >= 226) but height does not (240
     * < 274), so the margins are 18 and 8; panel 206x224 at (110, 8), buttonY 198, lootY 64,
     * middleH 122, statsH 48, lootH 62, statsY 138.
     */
    private ResultLayout calculateLayout() {
        int horizontalMargin = this.f_96543_ < MIN_PANEL_W + PANEL_MARGIN * 2 ? SMALL_PANEL_MARGIN : PANEL_MARGIN;
        int verticalMargin = this.f_96544_ < MIN_PANEL_H + PANEL_MARGIN * 2 ? SMALL_PANEL_MARGIN : PANEL_MARGIN;
        // Floors of 120 and 180 keep the panel from collapsing on a very small window; the panel
        // may then be larger than the screen.
        int availableW = Math.max(120, this.f_96543_ - horizontalMargin * 2);
        int availableH = Math.max(180, this.f_96544_ - verticalMargin * 2);
        int minW = Math.min(MIN_PANEL_W, availableW);
        int minH = Math.min(MIN_PANEL_H, availableH);
        int panelW = Math.max(minW, Math.min(PREFERRED_PANEL_W, availableW));
        int panelH = Math.max(minH, Math.min(PREFERRED_PANEL_H, availableH));
        int panelX = (this.f_96543_ - panelW) / 2;
        int panelY = (this.f_96544_ - panelH) / 2;
        int contentX = panelX + PANEL_PAD;
        int contentW = panelW - PANEL_PAD * 2;
        int buttonY = panelY + panelH - BUTTON_BOTTOM_PAD - BUTTON_H;
        // The loot inset starts a quarter of the panel height below the panel top, held between 44
        // and LOOT_H pixels, leaving room for the header.
        int lootY = panelY + Math.min(LOOT_H, Math.max(44, panelH / 4));
        int middleH = Math.max(1, buttonY - SECTION_GAP - lootY);
        // Stats take what is left after a full LOOT_H loot area, but never less than 48 or more
        // than STATS_H; the loot area then gets what remains, at least one slot plus padding.
        int statsH = Math.min(STATS_H, Math.max(SECTION_LABEL_H + 36, middleH - LOOT_H - SECTION_GAP));
        int lootH = Math.min(LOOT_H, Math.max(SLOT_SIZE + LOOT_PADDING * 2, middleH - statsH - SECTION_GAP));
        int statsY = lootY + lootH + SECTION_GAP;
        return new ResultLayout(
                panelX,
                panelY,
                panelW,
                panelH,
                contentX,
                lootY - SECTION_LABEL_H + 1,
                contentX,
                lootY,
                contentW,
                lootH,
                contentX,
                statsY - SECTION_LABEL_H + 1,
                contentX,
                statsY,
                contentW,
                statsH,
                buttonY
        );
    }

    /**
     * Derives the slot grid: a scrollbar width is reserved only when there are more stacks than
     * the 27 visible slots. With lootW 178 and 30 stacks, usableW is 162, giving 9 columns and 4
     * rows, a 72 pixel content height, and no extra centering offset.
     */
    private Grid grid(ResultLayout layout) {
        int usableW = Math.max(SLOT_SIZE, layout.lootW - LOOT_PADDING * 2 - (this.mergedLoot.size() > SLOT_COLUMNS * LOOT_VISIBLE_ROWS ? SCROLLBAR_W : 0));
        int columns = Math.min(SLOT_COLUMNS, Math.max(1, (usableW + SLOT_GAP) / (SLOT_SIZE + SLOT_GAP)));
        // At least one row is reported even for an empty list, so maxScroll then stays zero for
        // any inset that fits a row.
        int rows = Math.max(1, (this.mergedLoot.size() + columns - 1) / columns);
        int gridW = columns * SLOT_SIZE + Math.max(0, (columns - 1) * SLOT_GAP);
        int contentH = rows * SLOT_SIZE + Math.max(0, (rows - 1) * SLOT_GAP);
        int startX = layout.lootX + LOOT_PADDING + Math.max(0, (usableW - gridW) / 2);
        int startY = layout.lootY + LOOT_PADDING;
        return new Grid(columns, rows, startX, startY, contentH);
    }

    /**
     * Two buttons of BUTTON_W need 168 pixels; when the padded panel is narrower they shrink. A
     * 190 wide panel leaves 162, so each becomes 75 wide, with 66 as the lower bound, and the pair
     * is centered.
     */
    private ButtonLayout buttonLayout(ResultLayout layout) {
        int totalW = BUTTON_W * 2 + BUTTON_GAP;
        int buttonW = BUTTON_W;
        if (totalW > layout.panelW - PANEL_PAD * 2) {
            buttonW = Math.max(66, (layout.panelW - PANEL_PAD * 2 - BUTTON_GAP) / 2);
            totalW = buttonW * 2 + BUTTON_GAP;
        }
        int leftX = layout.panelX + (layout.panelW - totalW) / 2;
        return new ButtonLayout(leftX, layout.buttonY, buttonW, BUTTON_H, buttonW + BUTTON_GAP);
    }

    private int maxScroll(ResultLayout layout, Grid grid) {
        // Scroll range is the full grid height minus the padded inset height, floored at 1 pixel
        // of view and at zero range; 72 - 52 gives 20.
        return Math.max(0, grid.contentH - Math.max(1, layout.lootH - LOOT_PADDING * 2));
    }

    private String formatDuration(long ticks) {
        // Ticks are counted at 20 per second and shown as minutes and seconds: 2500 ticks give 125
        // seconds, printed as 02:05.
        long seconds = Math.max(0L, ticks / 20L);
        return String.format("%02d:%02d", seconds / 60L, seconds % 60L);
    }

    private float animationProgress() {
        // Grows from 0 to 1 over 420 units of Util.m_137550_ after openedAt and stays at 1; a
        // value below zero is clamped later by eased.
        return Math.min(1.0F, (Util.m_137550_() - this.openedAt) / 420.0F);
    }

    /**
     * Maps value linearly onto 0 to 1 between start and end, and holds it at 0 before start and at
     * 1 after end.
     */
    private static float stage(float value, float start, float end) {
        if (value <= start) {
            return 0.0F;
        }
        if (value >= end) {
            return 1.0F;
        }
        return (value - start) / (end - start);
    }

    // Smoothstep easing
    private static float eased(float value) {
        // Input is clamped first, so progress outside 0 to 1 still gives 0 or 1; 0.25 gives 0.0625
        // * 2.5 = 0.15625.
        float clamped = Math.max(0.0F, Math.min(1.0F, value));
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    private void setButtonFade(float alpha) {
        ResultActionButton[] buttons = new ResultActionButton[]{this.warehouseButton, this.lobbyButton};
        for (ResultActionButton button : buttons) {
            // Buttons are null until m_7856_ has run, so a frame drawn before then only skips
            // them.
            if (button != null) {
                button.m_93650_(alpha);
                // Clicks are allowed once the button alpha passes 0.80, which is after the visible
                // fade is mostly done.
                button.f_93623_ = alpha > 0.80F;
            }
        }
    }

    private boolean inside(double mouseX, double mouseY, int x, int y, int w, int h) {
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    private Component trim(Component value, int pixels) {
        // Text that fits is returned unchanged; longer text is cut with m_92834_ to pixels - 8, at
        // least 1, leaving room for the appended three dots.
        return this.f_96547_.m_92852_(value) <= pixels ? value : Component.m_237113_(this.f_96547_.m_92834_(value.getString(), Math.max(1, pixels - 8)) + "...");
    }

    // Scales the color's existing alpha channel by the given factor
    private static int withAlpha(int color, float alpha) {
        // The color's own alpha is kept as the base, so partly clear colors stay partly clear:
        // 0x80FFFFFF at 0.5 gives alpha 64, while 0xFF177A2F at 0.5 gives round(127.5) = 128.
        int sourceAlpha = color >>> 24 & 0xFF;
        int resultAlpha = Math.max(0, Math.min(255, Math.round(sourceAlpha * alpha)));
        return resultAlpha << 24 | color & 0x00FFFFFF;
    }

    /**
     * Custom button: primary uses green shades and the other uses grey, and its action runs only
     * while f_93623_ is set.
     */
    private final class ResultActionButton extends AbstractWidget {
        private final boolean primary;
        private final Runnable action;

        private ResultActionButton(int x, int y, int width, int height, Component label, boolean primary, Runnable action) {
            super(x, y, width, height, label);
            this.primary = primary;
            this.action = action;
        }

        @Override
        protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // Hover shading is shown only when the button is enabled, so a disabled button does
            // not look clickable.
            boolean hover = this.f_93623_ && this.m_198029_();
            int bg = this.primary ? (hover ? 0xFF4F9144 : 0xFF3E7B35) : (hover ? 0xFF777777 : 0xFF606060);
            int light = this.primary ? 0xFF79B66D : 0xFFA0A0A0;
            int dark = this.primary ? 0xFF22491D : 0xFF303030;
            graphics.m_280509_(this.m_252754_(), this.m_252907_(), this.m_252754_() + this.m_5711_(), this.m_252907_() + this.m_93694_(), withAlpha(bg, this.f_93625_));
            graphics.m_280509_(this.m_252754_(), this.m_252907_(), this.m_252754_() + this.m_5711_(), this.m_252907_() + 1, withAlpha(light, this.f_93625_));
            graphics.m_280509_(this.m_252754_(), this.m_252907_(), this.m_252754_() + 1, this.m_252907_() + this.m_93694_(), withAlpha(light, this.f_93625_));
            graphics.m_280509_(this.m_252754_(), this.m_252907_() + this.m_93694_() - 1, this.m_252754_() + this.m_5711_(), this.m_252907_() + this.m_93694_(), withAlpha(dark, this.f_93625_));
            graphics.m_280509_(this.m_252754_() + this.m_5711_() - 1, this.m_252907_(), this.m_252754_() + this.m_5711_(), this.m_252907_() + this.m_93694_(), withAlpha(dark, this.f_93625_));
            // Label is trimmed to the button width minus 8 and centered, 6 pixels below the top of
            // the 20 pixel button.
            graphics.m_280653_(ResultScreen.this.f_96547_, ResultScreen.this.trim(this.m_6035_(), this.m_5711_() - 8), this.m_252754_() + this.m_5711_() / 2, this.m_252907_() + 6, withAlpha(0xFFFFFFFF, this.f_93625_));
        }

        @Override
        public void m_5716_(double mouseX, double mouseY) {
            if (this.f_93623_) {
                this.action.run();
            }
        }

        @Override
        protected void m_168797_(NarrationElementOutput output) {
            this.m_168802_(output);
        }
    }

    /**
     * Screen-space rectangles for the panel, both section labels, both insets and the button row,
     * produced fresh by calculateLayout.
     */
    private record ResultLayout(
            int panelX,
            int panelY,
            int panelW,
            int panelH,
            int lootLabelX,
            int lootLabelY,
            int lootX,
            int lootY,
            int lootW,
            int lootH,
            int statsLabelX,
            int statsLabelY,
            int statsX,
            int statsY,
            int statsW,
            int statsH,
            int buttonY
    ) {
    }

    /**
     * Slot grid for the current loot count; contentH is the full unscrolled height used for the
     * scroll range.
     */
    private record Grid(int columns, int rows, int startX, int startY, int contentH) {
    }

    /**
     * Step is button width plus gap, the x offset from the first button to the second.
     */
    private record ButtonLayout(int x, int y, int w, int h, int step) {
    }
}

/*
 * Handles client-side Forge events for raids, loot chests and insurance. The END-phase tick runs a
 * state machine over ClientGameData: on leaving a world it resets once, then it keeps the player
 * locked while a raid is preparing or a result is pending, opens and closes the raid loading
 * screen and opens the result screen. Raw mouse, scroll and key input goes to RaidTerminalHud
 * first and is cancelled when the HUD consumes it. Container screens get small insurance toggles
 * on player-inventory slots, drawn and hit-tested with the same geometry, plus a mass quick-move
 * for matching chest stacks. Tooltips add sell price and insured markers.
 */
package com.mivinor.lootrun.client;

import com.mivinor.lootrun.LootRunMod;
import com.mivinor.lootrun.LootRunNetwork;
import com.mivinor.lootrun.Text;
import com.mivinor.lootrun.TradeQuote;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ContainerScreenEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lootrun", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LootRunClientEvents {
    /**
     * Vanilla chest layout: a 176 px wide image whose first slot sits at (8, 18), with an 18 px
     * pitch and a 16 px hit area per slot.
     */
    private static final int CHEST_IMAGE_WIDTH = 176;
    private static final int CHEST_TOP_SLOT_X = 8;
    private static final int CHEST_TOP_SLOT_Y = 18;
    private static final int CHEST_COLUMNS = 9;
    private static final int SLOT_STEP = 18;
    private static final int SLOT_SIZE = 16;
    /**
     * Side length of the square insurance toggle, drawn 1 px in from each slot's top-left corner.
     */
    private static final int INSURANCE_BUTTON_SIZE = 6;
    /**
     * Set when ResultScreen is opened; while true, the tick stops right after the movement lock.
     * Only allowResultScreenAgain or leaving the world clears it.
     */
    private static boolean showingResult;
    /**
     * Follows whether the tick logic last opened or closed the raid loading screen.
     */
    private static boolean showingRaidLoading;
    /**
     * Makes the reset on leaving a world run once, on the first tick without a level or player
     * after having had one.
     */
    private static boolean hadClientLevel;

    private LootRunClientEvents() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // All tick work runs once per tick, in the END phase.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // Without a level or player nothing else can run; the reset happens only on the
        // transition, not on every empty tick.
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            if (hadClientLevel) {
                hadClientLevel = false;
                showingResult = false;
                showingRaidLoading = false;
                ClientGameData.reset();
            }
            return;
        }
        hadClientLevel = true;

        // The lock runs before the showingResult check, so it keeps applying while the result
        // screen holds the rest of the tick back.
        if (shouldLockClientMovement(minecraft)) {
            lockClientMovement(minecraft);
        }

        if (showingResult) {
            return;
        }
        // A pending result outranks raid loading: loading is force-closed first, then the result
        // screen replaces whatever screen is open.
        if (ClientGameData.resultPending()) {
            if (ClientGameData.raidPreparing() || minecraft.f_91080_ instanceof RaidLoadingScreen) {
                ClientGameData.forceCloseRaidLoading();
                showingRaidLoading = false;
            }
            lockClientMovement(minecraft);
            showingResult = true;
            minecraft.m_91152_(new ResultScreen());
            return;
        }
        // When this player check is true, raid loading is closed and the tick ends without
        // flushing notices or ticking the terminal HUD.
        if (minecraft.f_91074_.m_21224_()) {
            if (ClientGameData.raidPreparing() || minecraft.f_91080_ instanceof RaidLoadingScreen) {
                ClientGameData.forceCloseRaidLoading();
                showingRaidLoading = false;
                if (minecraft.f_91080_ instanceof RaidLoadingScreen) {
                    minecraft.m_91152_(null);
                }
            }
            return;
        }

        // The forced close does not return, so the raidPreparing branch below can reopen the
        // loading screen in the same tick if preparing is still reported.
        if (ClientGameData.raidLoadingShouldForceClose()) {
            ClientGameData.forceCloseRaidLoading();
            showingRaidLoading = false;
            if (minecraft.f_91080_ instanceof RaidLoadingScreen) {
                minecraft.m_91152_(null);
            }
        }

        if (ClientGameData.raidPreparing()) {
            showingRaidLoading = true;
            // The screen is created only when another one is showing, so it is not rebuilt on
            // every tick while preparing lasts.
            if (!(minecraft.f_91080_ instanceof RaidLoadingScreen)) {
                minecraft.m_91152_(new RaidLoadingScreen());
            }
            return;
        }
        // The notice is flushed here right after closing and again below, where it also runs on
        // ticks that closed nothing.
        if (ClientGameData.raidLoadingCanClose() && minecraft.f_91080_ instanceof RaidLoadingScreen) {
            showingRaidLoading = false;
            minecraft.m_91152_(null);
            ClientGameData.flushPendingRaidNotice();
        }
        ClientGameData.flushPendingRaidNotice();
        RaidTerminalHud.clientTick(minecraft);
    }

    private static boolean shouldLockClientMovement(Minecraft minecraft) {
        // The lock holds while either state flag is set, and also while either screen is still
        // open after its flag has cleared.
        return minecraft.f_91074_ != null && (ClientGameData.raidPreparing()
                || ClientGameData.resultPending()
                || minecraft.f_91080_ instanceof RaidLoadingScreen
                || minecraft.f_91080_ instanceof ResultScreen);
    }

    private static void lockClientMovement(Minecraft minecraft) {
        if (minecraft == null || minecraft.f_91074_ == null) {
            return;
        }
        // Clears motion and two boolean flags on the player, then zeroes the input object's two
        // float axes and six boolean flags when that object exists.
        minecraft.f_91074_.m_20334_(0.0D, 0.0D, 0.0D);
        minecraft.f_91074_.m_6858_(false);
        minecraft.f_91074_.m_20260_(false);
        if (minecraft.f_91074_.f_108618_ != null) {
            minecraft.f_91074_.f_108618_.f_108566_ = 0.0F;
            minecraft.f_91074_.f_108618_.f_108567_ = 0.0F;
            minecraft.f_91074_.f_108618_.f_108568_ = false;
            minecraft.f_91074_.f_108618_.f_108569_ = false;
            minecraft.f_91074_.f_108618_.f_108570_ = false;
            minecraft.f_91074_.f_108618_.f_108571_ = false;
            minecraft.f_91074_.f_108618_.f_108572_ = false;
            minecraft.f_91074_.f_108618_.f_108573_ = false;
        }
    }

    @SubscribeEvent
    public static void onRaidTerminalMouse(InputEvent.MouseButton.Pre event) {
        // Cancelling keeps the game from also acting on a button the HUD consumed.
        if (RaidTerminalHud.handleMouseButton(event.getButton(), event.getAction())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onRaidTerminalScroll(InputEvent.MouseScrollingEvent event) {
        if (RaidTerminalHud.handleScroll(event.getScrollDelta())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onRaidTerminalKey(InputEvent.Key event) {
        if (RaidTerminalHud.handleKey(event.getKey(), event.getAction())) {
            // The vanilla key is suppressed through the HUD first because not every key event can
            // be cancelled.
            RaidTerminalHud.suppressVanillaKey(event.getKey());
            if (event.isCancelable()) {
                event.setCanceled(true);
            }
        }
    }

    @SubscribeEvent
    public static void onLootChestQuickMove(ScreenEvent.MouseButtonPressed.Pre event) {
        // Only the left button (0) is considered.
        if (event.getButton() != 0) {
            return;
        }
        if (!(event.getScreen() instanceof AbstractContainerScreen<?> containerScreen)) {
            return;
        }
        // When this Screen check is false, a hit on an insurance toggle consumes the click; when
        // it is true, the chest mass-move path below runs instead.
        if (!Screen.m_96638_() && handleInsuranceClick(containerScreen, event.getMouseX(), event.getMouseY())) {
            event.setCanceled(true);
            return;
        }
        if (!Screen.m_96638_()) {
            return;
        }
        AbstractContainerMenu menu = containerScreen.m_6262_();
        // Only ChestMenu screens go on, and only while the stack the menu returns passes this
        // check.
        if (!(menu instanceof ChestMenu chestMenu) || !menu.m_142621_().m_41619_()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91072_ == null) {
            return;
        }

        // The slot comes from the vanilla chest layout, not from the screen's own offsets; -1
        // means no container slot is under the mouse.
        int clickedSlotIndex = chestSlotAt(chestMenu, containerScreen, event.getMouseX(), event.getMouseY());
        if (clickedSlotIndex < 0 || clickedSlotIndex >= menu.f_38839_.size()) {
            return;
        }

        Slot clickedSlot = menu.f_38839_.get(clickedSlotIndex);
        if (!clickedSlot.m_6657_()) {
            return;
        }
        // The clicked stack is the match key, and the clicked slot is listed first so it moves
        // first.
        ItemStack target = clickedSlot.m_7993_().m_41777_();
        // Only container slots (rows × 9) are scanned, so slots past them are never mass-moved;
        // for example, 3 rows scan indices 0 to 26.
        int containerSlots = chestMenu.m_39265_() * CHEST_COLUMNS;
        List<Integer> matchingSlots = new ArrayList<>();
        matchingSlots.add(clickedSlotIndex);
        for (int i = 0; i < containerSlots && i < menu.f_38839_.size(); i++) {
            if (i == clickedSlotIndex) {
                continue;
            }
            Slot slot = menu.f_38839_.get(i);
            if (slot.m_6657_() && ItemStack.m_150942_(slot.m_7993_(), target)) {
                matchingSlots.add(i);
            }
        }
        // With one match the event is not cancelled, so the click goes on to the screen's normal
        // handling.
        if (matchingSlots.size() <= 1) {
            return;
        }

        event.setCanceled(true);
        // Each slot is checked again before its quick-move is sent, since moves earlier in this
        // loop may have changed what it holds.
        for (int slotIndex : matchingSlots) {
            if (slotIndex < 0 || slotIndex >= menu.f_38839_.size()) {
                continue;
            }
            Slot slot = menu.f_38839_.get(slotIndex);
            if (slot.m_6657_() && ItemStack.m_150942_(slot.m_7993_(), target)) {
                minecraft.f_91072_.m_171799_(menu.f_38840_, slotIndex, 0, ClickType.QUICK_MOVE, minecraft.f_91074_);
            }
        }
    }

    @SubscribeEvent
    public static void onContainerForeground(ContainerScreenEvent.Render.Foreground event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) {
            return;
        }
        AbstractContainerScreen<?> screen = event.getContainerScreen();
        for (int i = 0; i < screen.m_6262_().f_38839_.size(); i++) {
            Slot slot = screen.m_6262_().f_38839_.get(i);
            // Foreground drawing uses screen-local coordinates, so the slot position plus 1 is
            // used directly, matching the hit test in handleInsuranceClick.
            if (slot.m_6657_() && slot.f_40218_ == minecraft.f_91074_.m_150109_()) {
                renderInsuranceButton(event.getGuiGraphics(), slot.f_40220_ + 1, slot.f_40221_ + 1,
                        LootRunMod.isInsuredBy(slot.m_7993_(), minecraft.f_91074_.m_20148_()));
            }
        }
    }

    /**
     * Turns the mouse position into screen-local coordinates and tests the same 6×6 squares that
     * are drawn; for example, a slot at (8, 84) has a toggle covering local x 9–14 and y 85–90. It
     * sends the menu slot index, not the inventory index.
     */
    private static boolean handleInsuranceClick(AbstractContainerScreen<?> screen, double mouseX, double mouseY) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) {
            return false;
        }
        int left = screenLeft(screen);
        int top = screenTop(screen);
        double localX = mouseX - left;
        double localY = mouseY - top;
        for (int i = 0; i < screen.m_6262_().f_38839_.size(); i++) {
            Slot slot = screen.m_6262_().f_38839_.get(i);
            if (slot.m_6657_() && slot.f_40218_ == minecraft.f_91074_.m_150109_()) {
                int x = slot.f_40220_ + 1;
                int y = slot.f_40221_ + 1;
                if (localX >= x && localX < x + INSURANCE_BUTTON_SIZE && localY >= y && localY < y + INSURANCE_BUTTON_SIZE) {
                    LootRunNetwork.toggleInsurance(i);
                    return true;
                }
            }
        }
        return false;
    }

    private static void renderInsuranceButton(GuiGraphics graphics, int x, int y, boolean insured) {
        // Insured toggles get a gold border and green fill; uninsured ones are dark with a grey
        // highlight.
        int border = insured ? 0xFFFFD24A : 0xFF191919;
        int fill = insured ? 0xCC30D158 : 0xAA050505;
        int shine = insured ? 0xFFFFFFFF : 0xFF777777;
        graphics.m_280509_(x, y, x + INSURANCE_BUTTON_SIZE, y + INSURANCE_BUTTON_SIZE, border);
        graphics.m_280509_(x + 1, y + 1, x + INSURANCE_BUTTON_SIZE - 1, y + INSURANCE_BUTTON_SIZE - 1, fill);
        graphics.m_280509_(x + 2, y + 1, x + 4, y + 2, shine);
        if (insured) {
            // The extra white block on the lower middle marks an insured slot even where colour is
            // hard to tell apart.
            graphics.m_280509_(x + 2, y + 3, x + 4, y + 5, 0xFFFFFFFF);
        }
    }

    private static int screenLeft(AbstractContainerScreen<?> screen) {
        // Read through the screen accessor, which includes any recipe book offset.
        return screen.getGuiLeft();
    }

    private static int screenTop(AbstractContainerScreen<?> screen) {
        return screen.getGuiTop();
    }

    private static int chestSlotAt(ChestMenu menu, Screen screen, double mouseX, double mouseY) {
        int rows = menu.m_39265_();
        // A vanilla chest image is 114 px plus 18 per row; for example, 3 rows give 168, so on a
        // 240 px tall screen the top is 36.
        int imageHeight = 114 + rows * SLOT_STEP;
        int left = (screen.f_96543_ - CHEST_IMAGE_WIDTH) / 2;
        int top = (screen.f_96544_ - imageHeight) / 2;
        double localX = mouseX - left;
        double localY = mouseY - top;
        if (localX < CHEST_TOP_SLOT_X || localY < CHEST_TOP_SLOT_Y) {
            return -1;
        }
        // The earlier check keeps both offsets non-negative, so the int cast truncates the same
        // way floor would.
        int col = (int) ((localX - CHEST_TOP_SLOT_X) / SLOT_STEP);
        int row = (int) ((localY - CHEST_TOP_SLOT_Y) / SLOT_STEP);
        if (col < 0 || col >= CHEST_COLUMNS || row < 0 || row >= rows) {
            return -1;
        }
        int slotX = CHEST_TOP_SLOT_X + col * SLOT_STEP;
        int slotY = CHEST_TOP_SLOT_Y + row * SLOT_STEP;
        // Rejects the 2 px gap between slots; for example, localX 25 gives column 0 with slotX 8,
        // and 25 ≥ 24 so it misses.
        if (localX >= slotX + SLOT_SIZE || localY >= slotY + SLOT_SIZE) {
            return -1;
        }
        // Row-major index; for example, column 2 in row 1 gives 11.
        return col + row * CHEST_COLUMNS;
    }

    @SubscribeEvent
    public static void onItemTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        if (stack.m_41619_()) {
            return;
        }
        TradeQuote quote = TradeCatalogCache.cachedQuote(stack);
        // Sell price is shown only when the cached quote allows selling and the price is positive.
        if (quote.canSell() && quote.sellPrice() > 0) {
            event.getToolTip().add(Text.tr(Text.key("tooltip.sell_price"), quote.sellPrice()).m_6881_().m_130940_(ChatFormatting.GOLD));
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // The insured line needs a local player, since insurance is checked against that player's
        // UUID.
        if (minecraft.f_91074_ != null && LootRunMod.isInsuredBy(stack, minecraft.f_91074_.m_20148_())) {
            event.getToolTip().add(Text.tr(Text.key("tooltip.insured")).m_6881_().m_130940_(ChatFormatting.GREEN));
        }
    }

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        // Cancelling hides the first-person hand render whenever the HUD says the held terminal
        // should not show.
        if (RaidTerminalHud.shouldHideFirstPersonTerminal(event.getItemStack())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
    }

    /**
     * Clears the flag that holds the tick logic back, so the next pending result can open
     * ResultScreen again.
     */
    public static void allowResultScreenAgain() {
        showingResult = false;
    }
}

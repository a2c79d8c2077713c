/*
 * Edits a list of reward items in place: the caller's list is changed directly, and the changed
 * callback runs after each add, count change, removal and on close. Layout bounds are recomputed
 * on init from the screen size and then shared by rendering, click hit-testing and scrolling.
 * Selection is an index into the list; adding opens the registry item picker, whose callback
 * appends a new entry with the chosen id and selects it.
 */
package com.mivinor.lootrun.client;

import com.mivinor.lootrun.TaskConfig;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class TaskRewardItemsScreen extends Screen {
    private static final int PANEL_W = 388;
    private static final int PANEL_H = 212;
    private static final int HEADER_H = 34;
    private static final int FOOTER_H = 30;
    private static final int ROW_H = 32;

    private final Screen parent;
    private final List<TaskConfig.RewardItem> items;
    private final Runnable changed;
    private int left;
    private int top;
    private int panelW;
    private int panelH;
    private int listY;
    private int listH;
    /**
     * -1 means no row is selected; the count and delete buttons then do nothing.
     */
    private int selected = -1;
    /**
     * Pixels the list is scrolled down, kept within 0..maxScroll() by the wheel handler.
     */
    private int scroll;

    public TaskRewardItemsScreen(Screen parent, List<TaskConfig.RewardItem> items, Runnable changed) {
        super(Component.m_237115_("lootrun.task_reward_items.title"));
        this.parent = parent;
        this.items = items;
        this.changed = changed;
    }

    @Override
    protected void m_7856_() {
        // Clears earlier widgets so a repeated init does not stack duplicate buttons.
        m_169413_();
        // Panel width is at most 388 and shrinks with the screen but never below 300; a 320-wide
        // screen gives max(300, 304) = 304.
        panelW = Math.min(PANEL_W, Math.max(300, f_96543_ - 16));
        panelH = Math.min(PANEL_H, Math.max(180, f_96544_ - 16));
        left = (f_96543_ - panelW) / 2;
        top = (f_96544_ - panelH) / 2;
        listY = top + HEADER_H;
        // The list fills the space between the 34-pixel header and the 30-pixel footer, less a
        // 5-pixel margin; with a 212-high panel that is 212 - 30 - 34 - 5 = 143.
        listH = top + panelH - FOOTER_H - listY - 5;
        int gap = 5;
        // Four equal footer buttons share the panel width minus 20 padding and three gaps, at
        // least 54 each; a 388-wide panel gives (388 - 20 - 15) / 4 = 88.
        int bw = Math.max(54, (panelW - 20 - gap * 3) / 4);
        int y = top + panelH - 23;
        m_142416_(Button.m_253074_(Component.m_237115_("lootrun.task_reward_items.add"),
                b -> f_96541_.m_91152_(RegistryPickerScreen.item(this, id -> {
                    TaskConfig.RewardItem item = new TaskConfig.RewardItem();
                    item.item = id;
                    items.add(item);
                    // The new entry becomes the selection so the count buttons act on it at once.
                    selected = items.size() - 1;
                    changed.run();
                })))
                .m_252987_(left + 10, y, bw, 16)
                .m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("-1"), b -> changeCount(-1))
                .m_252987_(left + 10 + (bw + gap), y, bw, 16)
                .m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("+1"), b -> changeCount(1))
                .m_252987_(left + 10 + (bw + gap) * 2, y, bw, 16)
                .m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("lootrun.task_reward_items.delete"),
                b -> removeSelected())
                .m_252987_(left + 10 + (bw + gap) * 3, y, bw, 16)
                .m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("lootrun.task_reward_items.done"), b -> m_7379_())
                .m_252987_(left + panelW - 82, top + 7, 70, 16)
                .m_253136_());
    }

    private void changeCount(int delta) {
        if (selected < 0 || selected >= items.size()) {
            return;
        }
        // Count is clamped to 1..999, so -1 on a count of 1 leaves it at 1, yet the callback still
        // fires.
        items.get(selected).count = Mth.m_14045_(items.get(selected).count + delta, 1, 999);
        changed.run();
    }

    private void removeSelected() {
        if (selected < 0 || selected >= items.size()) {
            return;
        }
        items.remove(selected);
        // Keeping the index lets the next item take the removed one's place; removing the last row
        // moves selection to the new last row, and emptying the list gives -1.
        selected = Math.min(selected, items.size() - 1);
        changed.run();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        TerminalUiStyle.drawPanel(g, left, top, panelW, panelH);
        TerminalUiStyle.drawFooter(g, left, top + panelH - FOOTER_H, panelW, FOOTER_H);
        TerminalUiStyle.drawContent(g, left + 10, listY, panelW - 20, listH);
        g.m_280614_(f_96547_, f_96539_, left + 10, top + 12, TerminalUiStyle.TEXT, false);
        // Clips row drawing to the list area so rows scrolled past its edges are cut off; clipping
        // ends after the loop, before the scrollbar and buttons.
        g.m_280588_(left + 10, listY, left + panelW - 10, listY + listH);
        // Rows start 6 pixels into the list and step 36 pixels (32 row plus 4 gap), shifted up by
        // the scroll offset.
        int y = listY + 6 - scroll;
        if (items.isEmpty()) {
            g.m_280614_(f_96547_, Component.m_237115_("lootrun.task_reward_items.empty"),
                    left + 22, listY + 18, TerminalUiStyle.DIM, false);
        }
        for (int i = 0; i < items.size(); i++, y += ROW_H + 4) {
            TaskConfig.RewardItem item = items.get(i);
            TerminalUiStyle.drawRow(g, left + 16, y, panelW - 36, ROW_H, i == selected, false);
            ItemStack stack = stack(item.item);
            if (!stack.m_41619_()) {
                g.m_280480_(stack, left + 23, y + 7);
            }
            // An id with no registered item shows as its raw id string.
            String name = stack.m_41619_() ? item.item : stack.m_41786_().getString();
            g.m_280056_(f_96547_, trim(name, panelW - 105), left + 48, y + 6, TerminalUiStyle.TEXT, false);
            g.m_280614_(f_96547_,
                    Component.m_237110_("lootrun.task_reward_items.count", item.count),
                    left + 48, y + 18, TerminalUiStyle.GOOD, false);
        }
        g.m_280618_();
        TerminalUiStyle.drawScrollbar(g, left + panelW - 17, listY + 4, listH - 8, scroll, maxScroll());
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0 && mouseX >= left + 10 && mouseX < left + panelW - 10
                && mouseY >= listY && mouseY < listY + listH) {
            // Inverts the row layout: with scroll 0 a click 50 pixels below listY gives (50 - 6) /
            // 36 = 1, the second row. Clicks in a 4-pixel gap select the row above it, and
            // truncation maps the top 6-pixel inset to row 0.
            int index = ((int) mouseY - listY - 6 + scroll) / (ROW_H + 4);
            if (index >= 0 && index < items.size()) {
                selected = index;
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (mouseX < left + 10 || mouseX > left + panelW - 10 || mouseY < listY || mouseY > listY + listH) {
            return super.m_6050_(mouseX, mouseY, delta);
        }
        // Each wheel step moves 24 pixels; only the sign of delta counts, not its size.
        scroll = Mth.m_14045_(scroll - (int) Math.signum(delta) * 24, 0, maxScroll());
        return true;
    }

    private int maxScroll() {
        // Content height is 36 per row plus the 6-pixel top inset, minus the visible height; 5
        // items in a 143-high list give 186 - 143 = 43.
        return Math.max(0, items.size() * (ROW_H + 4) + 6 - listH);
    }

    private ItemStack stack(String id) {
        // A null id parses as empty; an id that fails to parse or names no registered item gives
        // the empty stack, so the row draws no icon.
        ResourceLocation key = ResourceLocation.m_135820_(id == null ? "" : id);
        Item item = key == null ? null : ForgeRegistries.ITEMS.getValue(key);
        return item == null ? ItemStack.f_41583_ : new ItemStack(item);
    }

    private String trim(String value, int pixels) {
        if (f_96547_.m_92895_(value) <= pixels) {
            return value;
        }
        // Cuts 8 pixels under the limit to leave room for the appended ellipsis.
        return f_96547_.m_92834_(value, Math.max(1, pixels - 8)) + "...";
    }

    @Override
    public void m_7379_() {
        // Closing always reports a change once more before returning to the parent screen.
        changed.run();
        f_96541_.m_91152_(parent);
    }
}

// Plain stand-in for the host's (Minecraft's) AbstractContainerMenu: slots, data slots, cursor stack and clicks.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    /** slots. */
    public final NonNullList<Slot> f_38839_ = NonNullList.m_122779_();
    /** containerId. */
    public final int f_38840_;
    private final MenuType<?> menuType;
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.f_41583_;
    private int stateId;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.f_38840_ = containerId;
    }

    /** getType. */
    public MenuType<?> m_6772_() {
        return menuType;
    }

    /** addSlot: appends the slot and gives it its menu index. */
    protected Slot m_38897_(Slot slot) {
        slot.f_40219_ = f_38839_.size();
        f_38839_.add(slot);
        return slot;
    }

    /** addDataSlot. */
    protected DataSlot m_38895_(DataSlot dataSlot) {
        dataSlots.add(dataSlot);
        return dataSlot;
    }

    /** getItems: a copy of every slot's stack. */
    public NonNullList<ItemStack> m_38927_() {
        NonNullList<ItemStack> items = NonNullList.m_122779_();
        for (Slot slot : f_38839_) {
            items.add(slot.m_7993_());
        }
        return items;
    }

    /** getCarried: the stack on the cursor. */
    public ItemStack m_142621_() {
        return carried;
    }

    /** setCarried. */
    public void m_142503_(ItemStack stack) {
        carried = stack == null ? ItemStack.f_41583_ : stack;
    }

    /** incrementStateId. */
    public int m_182424_() {
        stateId = (stateId + 1) & 32767;
        return stateId;
    }

    /** setData: sets a data slot by index. */
    public void m_7511_(int id, int value) {
        // Minecraft's setData has no range check and throws for an unknown id; this stub ignores
        // such an id.
        if (id >= 0 && id < dataSlots.size()) {
            dataSlots.get(id).m_6422_(value);
        }
    }

    /** Host-side: number of data slots. */
    public int dataSlotCount() {
        return dataSlots.size();
    }

    /** Host-side: value of a data slot by index. */
    public int dataSlotValue(int id) {
        return dataSlots.get(id).m_6501_();
    }

    /** broadcastChanges: nothing to send, as the host copies the slots and data to its client itself. */
    public void m_38946_() {
    }

    /** sendAllDataToRemote: nothing to send, as the host copies the slots and data to its client itself. */
    public void m_182423_() {
    }

    /** stillValid. */
    public abstract boolean m_6875_(Player player);

    /** quickMoveStack: shift-click on a slot. */
    public abstract ItemStack m_7648_(Player player, int index);

    /** canTakeItemForPickAll. */
    public boolean m_5882_(ItemStack stack, Slot slot) {
        return true;
    }

    /** removed: the menu closes; the cursor stack goes back to the player. */
    public void m_6877_(Player player) {
        // Minecraft does this only for a server player, and drops the whole stack if that player
        // is dead or disconnected; this stub gives it back to any player and drops only what add
        // could not fit.
        if (!carried.m_41619_()) {
            ItemStack rest = carried;
            carried = ItemStack.f_41583_;
            if (!player.m_150109_().m_36054_(rest) && !rest.m_41619_()) {
                player.m_36176_(rest, false);
            }
        }
    }

    /** clicked: handles a click of the given type on a slot (-999 is outside the window). */
    public void m_150399_(int slotId, int button, ClickType clickType, Player player) {
        switch (clickType) {
            case PICKUP -> clickPickup(slotId, button, player);
            case QUICK_MOVE -> clickQuickMove(slotId, player);
            case SWAP -> clickSwap(slotId, button, player);
            case THROW -> clickThrow(slotId, button, player);
            case PICKUP_ALL -> clickPickupAll(slotId, player);
            default -> {
            }
        }
    }

    private boolean validSlot(int slotId) {
        return slotId >= 0 && slotId < f_38839_.size();
    }

    private void clickPickup(int slotId, int button, Player player) {
        if (slotId == -999) {
            if (!carried.m_41619_()) {
                ItemStack dropped = button == 0 ? carried : carried.m_41620_(1);
                if (button == 0) {
                    carried = ItemStack.f_41583_;
                }
                player.m_36176_(dropped, true);
            }
            return;
        }
        if (!validSlot(slotId)) {
            return;
        }
        Slot slot = f_38839_.get(slotId);
        ItemStack here = slot.m_7993_();
        if (carried.m_41619_()) {
            if (!here.m_41619_() && slot.m_8010_(player)) {
                int take = button == 0 ? here.m_41613_() : (here.m_41613_() + 1) / 2;
                carried = slot.m_6201_(take);
                slot.m_142406_(player, carried);
            }
        } else if (here.m_41619_()) {
            if (slot.m_5857_(carried)) {
                int put = button == 0 ? carried.m_41613_() : 1;
                carried = slot.m_150659_(carried, put);
            }
        } else if (ItemStack.m_150942_(here, carried)) {
            // When the slot refuses the cursor stack, as an output slot does, Minecraft takes
            // matching items from it onto the cursor; this stub does nothing.
            if (slot.m_5857_(carried)) {
                int put = button == 0 ? carried.m_41613_() : 1;
                carried = slot.m_150659_(carried, put);
            }
        } else if (slot.m_5857_(carried) && slot.m_8010_(player) && carried.m_41613_() <= slot.m_5866_(carried)) {
            ItemStack old = here;
            slot.m_5852_(carried);
            carried = old;
        }
        if (carried.m_41619_()) {
            carried = ItemStack.f_41583_;
        }
        slot.m_6654_();
    }

    private void clickQuickMove(int slotId, Player player) {
        if (!validSlot(slotId)) {
            return;
        }
        Slot slot = f_38839_.get(slotId);
        if (!slot.m_8010_(player)) {
            return;
        }
        ItemStack moved = m_7648_(player, slotId);
        while (!moved.m_41619_() && ItemStack.m_41656_(slot.m_7993_(), moved)) {
            moved = m_7648_(player, slotId);
        }
    }

    private void clickSwap(int slotId, int button, Player player) {
        if (!validSlot(slotId)) {
            return;
        }
        Container inventory = player.m_150109_();
        // Minecraft accepts only hotbar buttons 0-8 and offhand 40; this stub accepts any
        // inventory slot index.
        if (button < 0 || button >= inventory.m_6643_()) {
            return;
        }
        Slot slot = f_38839_.get(slotId);
        ItemStack fromInventory = inventory.m_8020_(button);
        ItemStack fromSlot = slot.m_7993_();
        if (!fromInventory.m_41619_() && !slot.m_5857_(fromInventory)) {
            return;
        }
        if (!fromSlot.m_41619_() && !slot.m_8010_(player)) {
            return;
        }
        inventory.m_6836_(button, fromSlot);
        slot.m_5852_(fromInventory);
    }

    private void clickThrow(int slotId, int button, Player player) {
        if (!validSlot(slotId) || !carried.m_41619_()) {
            return;
        }
        Slot slot = f_38839_.get(slotId);
        if (!slot.m_6657_() || !slot.m_8010_(player)) {
            return;
        }
        ItemStack thrown = slot.m_6201_(button == 0 ? 1 : slot.m_7993_().m_41613_());
        slot.m_142406_(player, thrown);
        player.m_36176_(thrown, true);
    }

    private void clickPickupAll(int slotId, Player player) {
        if (!validSlot(slotId) || carried.m_41619_()) {
            return;
        }
        // Minecraft walks the slots twice, first skipping full stacks, and backwards for button 1;
        // this stub makes one forward pass.
        for (Slot slot : f_38839_) {
            if (carried.m_41613_() >= carried.m_41741_()) {
                break;
            }
            ItemStack here = slot.m_7993_();
            if (!here.m_41619_() && ItemStack.m_150942_(here, carried) && slot.m_8010_(player)
                    && m_5882_(carried, slot)) {
                int take = Math.min(here.m_41613_(), carried.m_41741_() - carried.m_41613_());
                ItemStack taken = slot.m_6201_(take);
                carried.m_41769_(taken.m_41613_());
                slot.m_142406_(player, taken);
            }
        }
    }

    /** moveItemStackTo: merges the stack into slots [start, end); true if anything moved. */
    protected boolean m_38903_(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.m_41753_()) {
            for (int n = 0; n < end - start && !stack.m_41619_(); n++) {
                Slot slot = f_38839_.get(reverse ? end - 1 - n : start + n);
                ItemStack here = slot.m_7993_();
                if (!here.m_41619_() && ItemStack.m_150942_(here, stack)) {
                    int max = slot.m_5866_(here);
                    int room = max - here.m_41613_();
                    if (room > 0) {
                        int amount = Math.min(room, stack.m_41613_());
                        stack.m_41774_(amount);
                        here.m_41769_(amount);
                        slot.m_6654_();
                        moved = true;
                    }
                }
            }
        }
        // Minecraft fills one empty slot and stops; this stub goes on filling empty slots until
        // the stack is gone.
        for (int n = 0; n < end - start && !stack.m_41619_(); n++) {
            Slot slot = f_38839_.get(reverse ? end - 1 - n : start + n);
            if (!slot.m_6657_() && slot.m_5857_(stack)) {
                int amount = Math.min(stack.m_41613_(), slot.m_5866_(stack));
                slot.m_5852_(stack.m_41620_(amount));
                moved = true;
            }
        }
        return moved;
    }
}

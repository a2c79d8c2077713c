// Plain stand-in for the host's (Minecraft's) InventoryMenu: the player's own inventory screen menu.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    /** Menu index of the first main-inventory slot (after result, 2x2 grid and armour). */
    private static final int INV_START = 9;
    /** Menu index just past the hotbar. */
    private static final int HOTBAR_END = 45;

    /** active. */
    public final boolean f_39813_;
    private final Player owner;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        this.f_39813_ = active;
        this.owner = owner;
        SimpleContainer craftResult = new SimpleContainer(1);
        SimpleContainer craftGrid = new SimpleContainer(4);
        m_38897_(new Slot(craftResult, 0, 154, 28));
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 2; col++) {
                m_38897_(new Slot(craftGrid, col + row * 2, 98 + col * 18, 18 + row * 18));
            }
        }
        for (int armor = 0; armor < 4; armor++) {
            // These armour slots are plain slots that take any item, unlike Minecraft's, which
            // accept only what fits that equipment slot.
            m_38897_(new Slot(inventory, 39 - armor, 8, 8 + armor * 18));
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                m_38897_(new Slot(inventory, col + (row + 1) * 9, 8 + col * 18, 84 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            m_38897_(new Slot(inventory, col, 8 + col * 18, 142));
        }
        m_38897_(new Slot(inventory, 40, 77, 62));
    }

    @Override
    public boolean m_6875_(Player player) {
        return true;
    }

    /** quickMoveStack: between the main inventory and the hotbar, or out of the other slots into either. */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        if (index < 0 || index >= f_38839_.size()) {
            return ItemStack.f_41583_;
        }
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = slot.m_7993_();
        ItemStack before = stack.m_41777_();
        int hotbarStart = HOTBAR_END - 9;
        boolean moved;
        // Minecraft first sends armour and shields to their empty equipment slots and moves the
        // crafting result in reverse; this stub does neither.
        if (index >= INV_START && index < hotbarStart) {
            moved = m_38903_(stack, hotbarStart, HOTBAR_END, false);
        } else if (index >= hotbarStart && index < HOTBAR_END) {
            moved = m_38903_(stack, INV_START, hotbarStart, false);
        } else {
            moved = m_38903_(stack, INV_START, HOTBAR_END, false);
        }
        if (!moved) {
            return ItemStack.f_41583_;
        }
        if (stack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        return before;
    }
}

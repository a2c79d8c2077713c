// Plain stand-in for the host's (Minecraft's) SimpleContainer: a container backed by a list of stacks.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final int size;
    private final List<ItemStack> items;

    public SimpleContainer(int size) {
        this.size = size;
        this.items = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            items.add(ItemStack.f_41583_);
        }
    }

    @Override
    public int m_6643_() {
        return size;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return slot >= 0 && slot < size ? items.get(slot) : ItemStack.f_41583_;
    }

    @Override
    public ItemStack m_7407_(int slot, int count) {
        ItemStack current = m_8020_(slot);
        if (current.m_41619_() || count <= 0) {
            return ItemStack.f_41583_;
        }
        ItemStack taken = current.m_41620_(count);
        if (current.m_41619_()) {
            items.set(slot, ItemStack.f_41583_);
        }
        m_6596_();
        return taken;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        ItemStack current = m_8020_(slot);
        if (slot >= 0 && slot < size) {
            items.set(slot, ItemStack.f_41583_);
        }
        return current;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        if (slot >= 0 && slot < size) {
            // Minecraft trims an oversized stack down to the max stack size; this stub stores the
            // count as given.
            items.set(slot, stack == null ? ItemStack.f_41583_ : stack);
            m_6596_();
        }
    }

    /**
     * Does nothing here; Minecraft's SimpleContainer notifies its registered listeners.
     */
    @Override
    public void m_6596_() {
    }

    @Override
    public boolean m_6542_(Player player) {
        return true;
    }

    @Override
    public void m_6211_() {
        for (int i = 0; i < size; i++) {
            items.set(i, ItemStack.f_41583_);
        }
        m_6596_();
    }
}

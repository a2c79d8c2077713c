// Plain stand-in for the host's (Minecraft's) ClientboundContainerSetContentPacket: a menu's full contents.
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

public class ClientboundContainerSetContentPacket implements Packet<ClientGamePacketListener> {
    private final int containerId;
    private final int stateId;
    private final List<ItemStack> items;
    private final ItemStack carriedItem;

    public ClientboundContainerSetContentPacket(int containerId, int stateId, NonNullList<ItemStack> items, ItemStack carriedItem) {
        this.containerId = containerId;
        this.stateId = stateId;
        List<ItemStack> copies = new ArrayList<>(items.size());
        for (ItemStack stack : items) {
            copies.add(stack.m_41777_());
        }
        this.items = Collections.unmodifiableList(copies);
        this.carriedItem = carriedItem.m_41777_();
    }

    /** host: the menu's container id. */
    public int containerId() {
        return containerId;
    }

    /** host: the menu's state id. */
    public int stateId() {
        return stateId;
    }

    /** host: copies of every slot's stack. */
    public List<ItemStack> items() {
        return items;
    }

    /** host: a copy of the cursor stack. */
    public ItemStack carriedItem() {
        return carriedItem;
    }
}

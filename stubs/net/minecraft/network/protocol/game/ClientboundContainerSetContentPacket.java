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

    /**
     * Unlike the game's packet, this one has no getters, buffer write or handle.
     */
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
}

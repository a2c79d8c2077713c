package com.mivinor.lootrun;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * The trade terminal's menu. It holds no slots: TradeScreen draws the shop and the stash from the
 * synced player data and trade config, and every buy, sell or edit goes to the server as a packet.
 * The menu only keeps the screen open while the player stays where trading is allowed.
 */
public class TradeMenu extends AbstractContainerMenu {
    /**
     * The inventory is not used, since the menu has no slots to bind to it.
     */
    public TradeMenu(int containerId, Inventory inventory) {
        super(LootRunMenus.TRADE_MENU.get(), containerId);
    }

    /**
     * There are no slots to move a stack between, so shift-clicking moves nothing.
     */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        return ItemStack.f_41583_;
    }

    /**
     * Checked while the screen is open, so leaving the hideout ends the trading screen.
     */
    @Override
    public boolean m_6875_(Player player) {
        // Trading is only offered in the hideout, as LootRunMod.useTradeTerminal checks on opening.
        return player.m_9236_().m_46472_().equals(ExtractionDimensions.HIDEOUT);
    }
}

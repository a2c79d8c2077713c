/*
 * Builds an item tooltip with at most one trade price line: it takes the standard tooltip lines,
 * strips any existing sell-price or not-sellable lines, and, when buying or selling applies,
 * appends a fresh line from the cached quote, gold when sellable and red when not.
 */
package com.mivinor.lootrun.client;

import com.mivinor.lootrun.Text;
import com.mivinor.lootrun.TradeQuote;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

final class TradeTooltip {
    private TradeTooltip() {
    }

    static List<Component> withTradePrice(Screen screen, ItemStack stack, boolean buy, boolean sell) {
        List<Component> lines = new ArrayList<>(Screen.m_280152_(Minecraft.m_91087_(), stack));
        // Matching is by rendered text, so the lines removed are those that read like the current
        // language's price lines.
        lines.removeIf(TradeTooltip::isTradePriceLine);
        TradeQuote quote = TradeCatalogCache.cachedQuote(stack);
        if (buy || sell) {
            lines.add((quote.canSell()
                            ? Text.tr(Text.key("tooltip.sell_price"), Math.max(1, quote.sellPrice()))
                            : Text.tr(Text.key("tooltip.not_sellable")))
                    .m_6881_()
                    .m_130940_(quote.canSell() ? ChatFormatting.GOLD : ChatFormatting.RED));
        }
        return lines;
    }

    private static boolean isTradePriceLine(Component line) {
        String text = line.getString();
        return startsWithTranslatedPrefix(text, "tooltip.sell_price")
                || text.equals(Text.tr(Text.key("tooltip.not_sellable")).getString());
    }

    private static boolean startsWithTranslatedPrefix(String text, String key) {
        // Rendering the sell-price text with an empty argument yields its fixed leading text; a
        // blank prefix would match every line, so it is rejected.
        String prefix = Text.tr(Text.key(key), "").getString();
        return !prefix.isBlank() && text.startsWith(prefix);
    }
}

/*
 * Holds a quote with stack-total buy and sell prices, per-side availability and reasons. hidden()
 * zeroes both prices and blocks both sides with one reason, and the accessors below substitute
 * generic keys for null or blank reasons.
 */
package com.mivinor.lootrun;

public record TradeQuote(int buyPrice, int sellPrice, boolean canBuy, boolean canSell, boolean hidden, String cannotBuyReason, String cannotSellReason) {
    public static TradeQuote hidden(String reason) {
        return new TradeQuote(0, 0, false, false, true, reason, reason);
    }

    public String buyReasonOrDefault() {
        return cannotBuyReason == null || cannotBuyReason.isBlank()
                ? Text.key("trade.reason.cannot_buy")
                : cannotBuyReason;
    }

    public String sellReasonOrDefault() {
        return cannotSellReason == null || cannotSellReason.isBlank()
                ? Text.key("trade.reason.cannot_sell")
                : cannotSellReason;
    }
}

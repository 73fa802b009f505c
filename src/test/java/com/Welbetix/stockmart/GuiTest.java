/*
 * Exercises the chest menus the plug-in opens: the two-page market, the portfolio view and a
 * coin's trading menu. Each test clicks slots as the player and reads back titles and item names.
 */
package com.Welbetix.stockmart;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Locale;

import org.bukkit.ChatColor;
import org.junit.jupiter.api.Test;

class GuiTest extends HostTest {

    /**
     * Coin items are named "Name (SYMBOL)", so this counts the item slots 0 to 44 whose name holds
     * "(".
     */
    int coinsShown() {
        int coins = 0;
        for (int i = 0; i < 45; i++) {
            if (name(i).contains("(")) coins++;
        }
        return coins;
    }

    @Test
    void marketPagesAndPortfolioBook() throws Exception {
        start();
        type("/stockmart");
        assertEquals("StockMart - Crypto Exchange (Page 1/2)", title());
        // 50 default coins at 45 a page give a full first page and 5 coins on the second.
        assertEquals(45, coinsShown());
        // On the first page, slot 45 holds a blank filler instead of a previous-page button.
        assertEquals(" ", name(45));
        assertEquals("View Your Portfolio", name(49));

        type("click 53");
        assertEquals("StockMart - Crypto Exchange (Page 2/2)", title());
        assertEquals(5, coinsShown());
        // On the last page, slot 53 is a filler in place of the next-page button.
        assertEquals(" ", name(53));

        type("click 45");
        assertEquals("StockMart - Crypto Exchange (Page 1/2)", title());
        type("click 49");
        assertEquals("StockMart - Your Portfolio", title());
        type("click 45");
        assertEquals("StockMart - Crypto Exchange (Page 1/2)", title());
    }

    @Test
    void coinClickedInTheMarketOpensItsMenuWhosePanesTrade() throws Exception {
        start();
        type("/stockmart");
        // Clicking slot 50 on the market leaves page 1 open.
        type("click 50");
        assertEquals("StockMart - Crypto Exchange (Page 1/2)", title());
        // HOT may sit on either page, so the test turns to page 2 when page 1 lacks it.
        if (slotOf("(HOT)") < 0) type("click 53");
        type("click " + slotOf("(HOT)"));
        assertEquals("/SHOP - BUYING Holo", title());
        assertEquals("BUY 100 HOT", name(17));
        assertEquals("SELL 100 HOT", name(9));

        type("click 17");
        assertEquals(100, held("HOT"));
        // Worked cost: 100 × 0.01 × 1.05 × 1.005 = 1.05525; the 100 coins raise the price by 10%,
        // from 0.01 to 0.011.
        assertEquals(10000 - 100 * 0.01 * 1.05 * 1.005, balance(), 1e-9);
        assertEquals(0.011, price("HOT"), 1e-12);
        assertEquals("/SHOP - BUYING Holo", title());

        // Slot 3 sells 0.01 HOT, whose proceeds are under half a cent and are shown as $0.00.
        assertEquals(List.of("Successfully sold 0.01 HOT for $0.00"), type("click 3"));
        assertEquals(99.99, held("HOT"), 1e-9);
        type("click 22");
        assertEquals("StockMart - Crypto Exchange (Page 1/2)", title());
    }

    @Test
    void tierButtonsTradeWhereDecimalsTakeAComma() throws Exception {
        Locale locale = Locale.getDefault();
        // The German default locale is set only while the plug-in starts, then restored, so its
        // buttons must trade although that locale writes decimals with a comma.
        Locale.setDefault(Locale.GERMANY);
        try {
            start();
        } finally {
            Locale.setDefault(locale);
        }
        type("/stockmart");
        type("click " + slotOf("(BTC)"));
        // Slot 5 of BTC's menu buys 0.01 BTC.
        type("click 5");
        assertEquals(0.01, held("BTC"));
    }

    @Test
    void coinClickedInThePortfolioOpensItsMenu() throws Exception {
        start();
        type("/stockmart buy BTC 0.1");
        type("/stockmart portfolio");
        assertEquals("StockMart - Your Portfolio", title());
        assertEquals("Bitcoin (BTC)", name(0));
        assertEquals(" ", name(1));
        // The item in slot 49 shows the portfolio value and the remaining balance in its lore.
        assertEquals(List.of("Value:   $5,000.50", "Balance: $4,974.75"),
                player.getOpenInventory().getItem(49).getItemMeta().getLore().stream().map(ChatColor::stripColor).toList());
        type("click 0");
        assertEquals("/SHOP - BUYING Bitcoin", title());
    }
}

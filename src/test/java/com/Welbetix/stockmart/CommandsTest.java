/*
 * Drives the plug-in's chat commands as the player and as the console, and checks the exact lines
 * printed along with the balance, holdings and prices they leave behind. Each test starts a fresh
 * host with Vault and PlaceholderAPI, and the player begins with a balance of 10,000, as the
 * refusal cases assert.
 */
package com.Welbetix.stockmart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

class CommandsTest extends HostTest {

    /**
     * Console commands answer in the console log rather than in chat, so this returns the console
     * lines.
     */
    List<String> admin(String line) {
        type("console " + line);
        return console();
    }

    @Test
    void helpPriceAndCrypto() throws Exception {
        start();
        List<String> help = type("/stockmart help");
        // Help has seven lines, the last one describing /crypto.
        assertEquals(7, help.size());
        assertEquals("/crypto - View your crypto summary", help.get(6));
        assertEquals(List.of("Bitcoin (BTC): $50,000.00"), type("/stockmart price btc"));
        assertEquals(List.of("You don't own any cryptocurrency!"), type("/crypto"));

        type("/stockmart buy BTC 0.1");
        // The value $5,000.50 is 0.1 BTC at 50,005, the price the buy itself pushed up from
        // 50,000.
        assertEquals(List.of("===== Your Crypto Portfolio =====", "Bitcoin (BTC): 0.1 BTC ($5,000.50)",
                "Total Portfolio Value: $5,000.50", "Use /stockmart to open the trading interface"), type("/crypto"));
    }

    @Test
    void buyAndSellMoveBalanceHoldingAndPrice() throws Exception {
        start();
        assertEquals(List.of("Successfully bought 1 ETH for $3,016.51"), type("/stockmart buy eth 1"));
        // Worked cost: 3000 × 1.0005 × 1.005 = 3,016.5075, shown above as $3,016.51.
        assertEquals(10000 - 3000 * 1.0005 * 1.005, balance(), 1e-9);
        assertEquals(1, held("ETH"));
        // Buying one coin raises the price by 0.1%: 3000 becomes 3003.
        assertEquals(3003, price("ETH"), 1e-9);

        assertEquals(List.of("Successfully sold 1 ETH for $2,986.49"), type("/stockmart sell ETH 1"));
        // The sale is priced at the raised 3003: 3003 × 0.9995 × 0.995 ≈ 2,986.49.
        assertEquals(10000 - 3000 * 1.0005 * 1.005 + 3003 * 0.9995 * 0.995, balance(), 1e-9);
        // Selling the whole holding removes the key instead of leaving a zero.
        assertFalse(plugin.getDataConfig().contains("players." + player.getUniqueId() + ".ETH"));
        // Selling one coin lowers the price by 0.1% of the raised price.
        assertEquals(3003 * 0.999, price("ETH"), 1e-9);
    }

    @Test
    void tradeRulesAndUsage() throws Exception {
        start();
        // Each case pairs a command with the single line it must print.
        String[][] cases = {
            {"/stockmart buy BTC", "Usage: /stockmart buy <symbol> <amount>"},
            {"/stockmart sell BTC", "Usage: /stockmart sell <symbol> <amount>"},
            {"/stockmart price", "Usage: /stockmart price <symbol>"},
            {"/stockmart sideways", "Unknown command. Use /stockmart help for commands."},
            {"/stockmart buy BTC 0.0009", "Minimum amount is 0.001!"},
            {"/stockmart sell BTC -1", "Minimum amount is 0.001!"},
            {"/stockmart buy BTC lots", "Invalid amount!"},
            {"/stockmart buy BTC Infinity", "Invalid amount!"},
            {"/stockmart buy NOPE 1", "Crypto not found: NOPE"},
            {"/stockmart price NOPE", "Crypto not found: NOPE"},
            {"/stockmart buy ETH 10", "You don't have enough money! You need $30,300.75"},
            {"/stockmart sell ETH 1", "You don't have enough ETH! You only have 0"},
        };
        // Passing the command as the assertion message names the case that failed.
        for (String[] c : cases) assertEquals(List.of(c[1]), type(c[0]), c[0]);
        // None of the refused trades moved the balance or the price.
        assertEquals(10000, balance());
        assertEquals(3000, price("ETH"));
        for (String command : List.of("stockmart", "crypto")) {
            // Both commands refuse the console.
            assertEquals(List.of("This command can only be used by players!"), admin(command));
        }
    }

    @Test
    void adminManagesCustomCoins() throws Exception {
        start();
        // Creation upper-cases the symbol and the material, and turns the underscore in the name
        // into a space.
        assertEquals(List.of("Successfully created custom cryptocurrency:", "Name: Test Coin", "Symbol: ABC",
                "Price: $2.5", "Icon: DIAMOND"), admin("customstock create abc Test_Coin 2.5 diamond"));
        // The rest of the arguments are joined with spaces to form the name.
        assertEquals("Successfully updated name for ABC to: New Name", admin("customstock setname ABC New Name").get(0));
        assertEquals("Successfully updated icon for ABC to: GOLD_INGOT", admin("customstock seticon abc gold_ingot").get(0));
        assertEquals(List.of("Successfully updated price for New Name (ABC)", "Old Price: $2.5", "New Price: $3"),
                admin("customstock setprice ABC 3"));
        assertEquals(List.of("===== New Name (ABC) =====", "Current Price: $3", "Icon: GOLD_INGOT", "Type: Custom",
                "Status: Enabled", "24h Low: $2.5", "24h High: $2.5", "Total Holders: 0"), admin("customstock info ABC"));

        List<String> list = admin("customstock list");
        // Custom coins come first, marked with ✓ while enabled.
        assertEquals(List.of("===== All Cryptocurrencies =====", "Custom Cryptocurrencies:", "  ✓ New Name (ABC) - $3",
                "Default Cryptocurrencies:"), list.subList(0, 4));
        // Fifteen lines: four headings and entries, ten default coins, and a line counting the
        // other 40 of the 50 defaults.
        assertEquals(15, list.size());
        assertEquals("  ... and 40 more default cryptocurrencies", list.get(14));

        assertEquals("Disabled cryptocurrency New Name (ABC)", admin("customstock toggle ABC").get(0));
        // Trading refuses the disabled coin by its name.
        assertEquals(List.of("Trading for New Name is currently disabled!"), type("/stockmart buy ABC 1"));
        type("/stockmart");
        type("click 53");
        // After moving to page 2 with slot 53, no slot shows the disabled coin, so the market
        // hides it.
        assertEquals(-1, slotOf("(ABC)"));
        assertEquals("Enabled cryptocurrency New Name (ABC)", admin("customstock toggle ABC").get(0));
        type("/stockmart buy ABC 1");
        assertEquals(1, held("ABC"));

        assertEquals("Successfully removed cryptocurrency New Name (ABC)", admin("customstock remove ABC").get(0));
        assertNull(plugin.getCryptoMap().get("ABC"));
        // Removal drops the coin from both the loaded map and the saved data.
        assertFalse(plugin.getDataConfig().contains("custom_crypto.ABC"));
        // The player lacks permission for customstock.
        assertEquals(List.of("You don't have permission to use this command!"), type("/customstock list"));
    }

    @Test
    void adminRulesAndUsage() throws Exception {
        start();
        // ABC exists so that the seticon case reaches an existing custom coin.
        admin("customstock create ABC Test 1");
        String[][] cases = {
            {"customstock create ABC Test", "Usage: /customstock create <symbol> <name> <price> [material]"},
            {"customstock setprice BTC", "Usage: /customstock setprice <symbol> <price>"},
            {"customstock create btc Bit 1", "A cryptocurrency with symbol BTC already exists!"},
            {"customstock create XYZ X 0", "Price must be greater than 0!"},
            {"customstock create XYZ X cheap", "Invalid price format!"},
            {"customstock setprice BTC 0", "Price must be greater than 0!"},
            {"customstock remove BTC", "Cannot remove default cryptocurrency BTC!"},
            {"customstock setname BTC Coin", "Cannot modify default cryptocurrency BTC!"},
            {"customstock seticon BTC DIAMOND", "Cannot modify default cryptocurrency BTC!"},
            {"customstock toggle BTC", "Cannot toggle default cryptocurrency BTC!"},
            {"customstock remove NOPE", "Cryptocurrency NOPE not found!"},
            {"customstock seticon ABC BEDROCK", "Invalid material: BEDROCK"},
        };
        for (String[] c : cases) assertEquals(List.of(c[1]), admin(c[0]), c[0]);
        assertEquals(50000, price("BTC"));
        // 51 is the 50 defaults plus ABC, so none of the refused cases added a coin.
        assertEquals(51, plugin.getCryptoMap().size());
        // An unknown material on create does not refuse; the coin is made with EMERALD instead.
        assertEquals("Invalid material, using EMERALD as default.", admin("customstock create XYZ X 1 BEDROCK").get(0));
        assertEquals(Material.EMERALD, plugin.getCryptoMap().get("XYZ").getIcon());
    }

    @Test
    void placeholders() throws Exception {
        start();
        type("/stockmart buy BTC 0.1");
        // With 0.1 BTC bought, the balance is 10,000 − 5,025.25125 = 4,974.74875, formatted as
        // currency and as a raw number; 50 coins are listed, and the only player ranks 1.
        assertEquals("$4,974.75 4,974.749 $5,000.50 BTC 50 1", plugin.applyPapi(player,
                "%stockmart_balance% %stockmart_balance_raw% %stockmart_portfolio_value% %stockmart_top_crypto% "
                        + "%stockmart_crypto_count% %stockmart_rank%"));
        // The crypto_ placeholder accepts a lower-case symbol; an unknown coin gives N/A and an
        // unknown placeholder is left as typed.
        assertEquals("0.1 $5,000.50 $50,005.00 true false N/A %stockmart_nope%", plugin.applyPapi(player,
                "%stockmart_crypto_btc% %stockmart_value_BTC% %stockmart_price_BTC% %stockmart_owns_BTC% "
                        + "%stockmart_owns_ETH% %stockmart_price_NOPE% %stockmart_nope%"));

        server.join("Alex");
        plugin.getDataConfig().set("players." + server.getPlayer("Alex").getUniqueId() + ".ETH", 2.0);
        // A second player holding 2 ETH moves Steve to rank 2.
        assertEquals("2", plugin.applyPapi(player, "%stockmart_rank%"));

        plugin.getConfig().set("economy.compact-format", true);
        // The compact format shortens thousands with K, so 3,000 becomes $3K, while $0.25 stays as
        // it is.
        assertEquals("$4.97K $3K $0.25", plugin.applyPapi(player, "%stockmart_balance% %stockmart_price_ETH% %stockmart_price_DOGE%"));
        assertTrue(type("/stockmart price BTC").get(0).endsWith("$50.01K"));
    }
}

/*
 * Checks what the plug-in keeps over its life: the files a first start writes, the prices,
 * holdings and custom coins a restart reads back, the self-disable without Vault, and the timed
 * task that moves prices and records their history.
 */
package com.Welbetix.stockmart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class LifecycleTest extends HostTest {

    @Test
    void firstStartWritesTheDefaultCoinsAndConfigs() throws Exception {
        // This start writes no web configuration first, so the plug-in's own defaults are used.
        start("Vault", "PlaceholderAPI");
        File folder = new File(dir, "plugins/StockMart");
        YamlConfiguration data = YamlConfiguration.loadConfiguration(new File(folder, "data.yml"));
        assertTrue(data.getBoolean("initialized"));
        assertEquals(50, data.getConfigurationSection("crypto").getKeys(false).size());
        assertEquals(50000, data.getDouble("crypto.BTC.price"));
        // Each default coin begins with five history entries, all at its starting price.
        assertEquals(List.of(3000.0, 3000.0, 3000.0, 3000.0, 3000.0), data.getDoubleList("crypto.ETH.history"));
        try (InputStream jarConfig = getClass().getResourceAsStream("/config.yml")) {
            // The config is copied byte for byte from the jar.
            assertEquals(new String(jarConfig.readAllBytes()), Files.readString(new File(folder, "config.yml").toPath()));
        }
        assertEquals(8080, YamlConfiguration.loadConfiguration(new File(folder, "web-config.yml")).getInt("web-server.port", 0));
        // The default web server listens on 8080, and waiting for it means the database has
        // finished opening.
        awaitWeb(8080);
    }

    @Test
    void restartKeepsPricesHoldingsAndCustomCoins() throws Exception {
        start();
        type("/stockmart buy BTC 0.1");
        type("console customstock create abc Test_Coin 2.5 diamond");
        type("console customstock setprice ETH 1234");
        double btc = price("BTC");
        // Disabling the plug-in saves its data; the second start reads the same folder and reuses
        // the web configuration written the first time.
        stop();

        start();
        assertEquals(btc, price("BTC"));
        assertEquals(1234, price("ETH"));
        assertEquals(0.1, held("BTC"));
        StockMart.CryptoCurrency abc = plugin.getCryptoMap().get("ABC");
        assertEquals("Test Coin", abc.getName());
        assertEquals(Material.DIAMOND, abc.getIcon());
        assertEquals(51, plugin.getCryptoMap().size());
    }

    @Test
    void withoutVaultThePluginDisablesItself() throws Exception {
        start("PlaceholderAPI");
        assertFalse(plugin.isEnabled());
        // Once disabled, the command is no longer known to the server.
        assertEquals(List.of("Unknown command. Type \"/help\" for help."), type("/stockmart"));
    }

    @Test
    void priceTaskMovesEveryPriceWithinThreePercent() throws Exception {
        start();
        // HOT is set very low so the runs below can show that it never falls under 0.001.
        type("console customstock setprice HOT 0.001");
        Map<String, Double> before = new HashMap<>();
        plugin.getCryptoMap().forEach((symbol, crypto) -> before.put(symbol, crypto.getPrice()));
        server.getScheduler().tick(5999);
        // No price moves before tick 6000.
        plugin.getCryptoMap().forEach((symbol, crypto) -> assertEquals(before.get(symbol), crypto.getPrice()));

        server.getScheduler().tick(1);
        plugin.getCryptoMap().forEach((symbol, crypto) -> {
            double change = crypto.getPrice() / before.get(symbol) - 1;
            // HOT may only rise from 0.001; every other coin moves within 3%, and the new price is
            // written to the data file as well.
            assertTrue(symbol.equals("HOT") ? change >= 0 : Math.abs(change) <= 0.03, symbol + " moved " + change);
            assertEquals(crypto.getPrice(), plugin.getDataConfig().getDouble("crypto." + symbol + ".price"));
        });

        for (int i = 0; i < 40; i++) {
            server.getScheduler().tick(6000);
            assertTrue(price("HOT") >= 0.001);
        }
        // After 41 runs the history is capped at 30 entries, the newest last.
        plugin.getCryptoMap().values().forEach(crypto -> assertEquals(30, crypto.getHistory().size()));
        assertEquals(price("BTC"), plugin.getCryptoMap().get("BTC").getHistory().get(29));
    }
}

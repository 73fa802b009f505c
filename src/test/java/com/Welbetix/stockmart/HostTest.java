package com.Welbetix.stockmart;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/** Runs the plug-in in the stand-in server as its host does: a server folder in a temporary folder, one player. */
abstract class HostTest {

    @TempDir
    File dir;
    Server server;
    StockMart plugin;
    Player player;
    int port;

    StockMart start() throws Exception {
        return start(false);
    }

    /** Starts with Vault and PlaceholderAPI; with the web server on a free port and the database in the temporary folder. */
    StockMart start(boolean web) throws Exception {
        File webConfig = new File(dir, "plugins/StockMart/web-config.yml");
        // The config is written once per temporary folder, so a restart within a test keeps the
        // port and database.
        if (!webConfig.exists()) {
            // Port 0 lets the system pick a free port, which is released before the plug-in binds
            // it.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            webConfig.getParentFile().mkdirs();
            // Without the web server the database may still be opening when the test ends: it stays under target/.
            String database = web ? new File(dir, "stockmart.db").getPath() : "plugins/StockMart/stockmart.db";
            Files.writeString(webConfig.toPath(), "database:\n  file: " + database + "\n"
                    + "web-server:\n  enabled: " + web + "\n  host: 127.0.0.1\n  port: " + port + "\n");
        }
        start("Vault", "PlaceholderAPI");
        if (web) awaitWeb(port);
        return plugin;
    }

    StockMart start(String... standIns) throws Exception {
        server = new Server(dir, 10000, standIns);
        // The plug-in is loaded from the location its compiled classes came from.
        plugin = (StockMart) server.load(new File(StockMart.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        player = server.join("Steve");
        return plugin;
    }

    @AfterEach
    void stop() {
        // Clearing the field makes this a no-op when a test has already stopped the plug-in before
        // restarting it.
        if (plugin != null) server.getPluginManager().disablePlugin(plugin);
        plugin = null;
    }

    /** Waits, ticking, until the web server answers: the database is ready by then. */
    void awaitWeb(int webPort) {
        tickUntil(() -> {
            try (Socket socket = new Socket("127.0.0.1", webPort)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
    }

    void tickUntil(BooleanSupplier condition) {
        // Ticks the scheduler between checks, every 10 ms, and fails after 20 seconds.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); server.getScheduler().tick()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Types a line as the player would and gives the chat lines it brought, colours stripped. */
    List<String> type(String line) {
        // Both logs are cleared so only this line's output comes back.
        player.getMessages().clear();
        server.getConsoleMessages().clear();
        server.handle(player, line);
        return chat();
    }

    List<String> chat() {
        return player.getMessages().stream().map(ChatColor::stripColor).collect(Collectors.toList());
    }

    List<String> console() {
        return server.getConsoleMessages().stream().map(ChatColor::stripColor).collect(Collectors.toList());
    }

    String title() {
        return ChatColor.stripColor(player.getOpenInventory().getTitle());
    }

    String name(int slot) {
        ItemStack item = player.getOpenInventory().getItem(slot);
        // An empty slot gives null.
        return item == null ? null : ChatColor.stripColor(item.getItemMeta().getDisplayName());
    }

    /** The slot of the open inventory whose name holds the text, or -1. */
    int slotOf(String text) {
        for (int i = 0; i < player.getOpenInventory().getSize(); i++) {
            if (name(i) != null && name(i).contains(text)) return i;
        }
        return -1;
    }

    double balance() {
        return plugin.getEconomy().getBalance(player);
    }

    double held(String symbol) {
        // A coin not held reads as 0.
        return plugin.getDataConfig().getDouble("players." + player.getUniqueId() + "." + symbol, 0);
    }

    double price(String symbol) {
        return plugin.getCryptoMap().get(symbol).getPrice();
    }
}

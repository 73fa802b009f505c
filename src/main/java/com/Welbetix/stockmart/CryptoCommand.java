/*
 * Lists the sending player's crypto holdings, with a value for each coin and a portfolio total. It
 * reads the amounts stored under the player's UUID in the plugin's data config and keeps only the
 * positive ones. It prices each one against the plugin's crypto map and sends chat lines built
 * from plugin message keys. Only players can run it; any other sender gets the players-only
 * message.
 */
package com.Welbetix.stockmart;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public class CryptoCommand implements CommandExecutor {

    private final StockMart plugin;
    private final DecimalFormat df = new DecimalFormat("#.###");

    public CryptoCommand(StockMart plugin) {
        this.plugin = plugin;
    }

@Override
public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    if (!(sender instanceof Player)) {
        sender.sendMessage(plugin.getMessage("players-only"));
        return true;
    }

    Player player = (Player) sender;
    String playerUUID = player.getUniqueId().toString();

    // Get player's crypto holdings
    ConfigurationSection playerSection = plugin.getDataConfig().getConfigurationSection("players." + playerUUID);
    // No stored section for this UUID means the player has never held anything, so the same
    // message as an all-zero portfolio is sent.
    if (playerSection == null) {
        player.sendMessage(plugin.getMessage("no-crypto-owned"));
        return true;
    }

    // Calculate total portfolio value
    double totalValue = 0;
    Map<String, Double> holdings = new HashMap<>();

    // Collect all positive crypto holdings
    for (String symbol : playerSection.getKeys(false)) {
        double amount = playerSection.getDouble(symbol);
        if (amount > 0) {
            holdings.put(symbol, amount);
        }
    }

    if (holdings.isEmpty()) {
        player.sendMessage(plugin.getMessage("no-crypto-owned"));
        return true;
    }

    player.sendMessage(plugin.getMessage("portfolio-header"));

    for (Map.Entry<String, Double> entry : holdings.entrySet()) {
        String symbol = entry.getKey();
        double amount = entry.getValue();

        // Symbols missing from the crypto map, such as a removed custom coin, are skipped and add
        // nothing to the total; otherwise 2 units at price 3.5 add 7.0.
        StockMart.CryptoCurrency crypto = plugin.getCryptoMap().get(symbol);
        if (crypto != null) {
            double value = amount * crypto.getPrice();
            totalValue += value;

            player.sendMessage(plugin.getMessage("portfolio-entry",
                    "%name%", crypto.getName(),
                    "%symbol%", symbol,
                    "%amount%", df.format(amount),
                    "%value%", plugin.formatBalance(value).substring(1))); // substring drops the leading currency symbol
        }
    }

    player.sendMessage(plugin.getMessage("portfolio-total", "%total%", plugin.formatBalance(totalValue).substring(1)));
    player.sendMessage(plugin.getMessage("portfolio-hint"));
    return true;
}
}

/*
 * Player command that opens the market GUI, or runs the help, portfolio, buy, sell and price
 * subcommands. For buy and sell, the amount is parsed here and checked against a minimum size
 * before it goes to the plugin's buyCrypto or sellCrypto. The price check reads the plugin's
 * crypto map directly. Replies come from plugin message keys, except the help text, which is
 * hard-coded.
 */
package com.Welbetix.stockmart;

import java.text.DecimalFormat;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class StockMartCommand implements CommandExecutor {

    private final StockMart plugin;
    private final DecimalFormat df = new DecimalFormat("#.###");

    public StockMartCommand(StockMart plugin) {
        this.plugin = plugin;
    }

@Override
public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    if (!(sender instanceof Player)) {
        sender.sendMessage(plugin.getMessage("players-only"));
        return true;
    }

    Player player = (Player) sender;

    // With no arguments the market GUI opens, with 1 passed as its second argument.
    if (args.length == 0) {
        plugin.openStockMarketGUI(player, 1);
        return true;
    }

    // Subcommands are case-insensitive, and symbols are upper-cased before use, so lower-case
    // input finds the same map key.
    String subCommand = args[0].toLowerCase();
    
    switch (subCommand) {
        case "help":
            showHelp(player);
            break;
        case "portfolio":
            plugin.openPortfolioGUI(player);
            break;
        case "buy":
            if (args.length < 3) {
                player.sendMessage(plugin.getMessage("usage-buy"));
                return true;
            }

            String buySymbol = args[1].toUpperCase();
            try {
                double buyAmount = Double.parseDouble(args[2]);

                // Enforce the minimum trade amount
                if (buyAmount < 0.001) {
                    player.sendMessage(plugin.getMessage("minimum-amount", "%min%", "0.001"));
                    return true;
                }

                // Only the amount's format and minimum are checked here; everything else about the
                // trade is left to buyCrypto.
                plugin.buyCrypto(player, buySymbol, buyAmount);
            } catch (NumberFormatException e) {
                player.sendMessage(plugin.getMessage("invalid-amount"));
            }
            break;
        case "sell":
            if (args.length < 3) {
                player.sendMessage(plugin.getMessage("usage-sell"));
                return true;
            }

            String sellSymbol = args[1].toUpperCase();
            try {
                double sellAmount = Double.parseDouble(args[2]);

                // Enforce the minimum trade amount
                if (sellAmount < 0.001) {
                    player.sendMessage(plugin.getMessage("minimum-amount", "%min%", "0.001"));
                    return true;
                }

                plugin.sellCrypto(player, sellSymbol, sellAmount);
            } catch (NumberFormatException e) {
                player.sendMessage(plugin.getMessage("invalid-amount"));
            }
            break;

        case "price":
            if (args.length < 2) {
                player.sendMessage(plugin.getMessage("usage-price"));
                return true;
            }

            String priceSymbol = args[1].toUpperCase();
            // The lookup uses the upper-cased symbol, and an unknown symbol gets crypto-not-found
            // with that symbol filled in.
            StockMart.CryptoCurrency crypto = plugin.getCryptoMap().get(priceSymbol);

            if (crypto == null) {
                player.sendMessage(plugin.getMessage("crypto-not-found", "%symbol%", priceSymbol));
                return true;
            }

            player.sendMessage(plugin.getMessage("price-check",
                    "%name%", crypto.getName(),
                    "%symbol%", crypto.getSymbol(),
                    "%price%", plugin.formatBalance(crypto.getPrice()).substring(1))); // substring drops the leading currency symbol
            break;

        default:
            player.sendMessage(plugin.getMessage("unknown-command"));
            break;
    }

    return true;
}

    /**
     * Sent only by the help subcommand; an unknown subcommand gets the unknown-command message
     * instead.
     */
    private void showHelp(Player player) {
        player.sendMessage(ChatColor.GOLD + "===== StockMart Commands =====");
        player.sendMessage(ChatColor.YELLOW + "/stockmart" + ChatColor.WHITE + " - Open the main market GUI");
        player.sendMessage(ChatColor.YELLOW + "/stockmart portfolio" + ChatColor.WHITE + " - View your crypto portfolio");
        player.sendMessage(ChatColor.YELLOW + "/stockmart buy <symbol> <amount>" + ChatColor.WHITE + " - Buy crypto");
        player.sendMessage(ChatColor.YELLOW + "/stockmart sell <symbol> <amount>" + ChatColor.WHITE + " - Sell crypto");
        player.sendMessage(ChatColor.YELLOW + "/stockmart price <symbol>" + ChatColor.WHITE + " - Check crypto price");
        player.sendMessage(ChatColor.YELLOW + "/crypto" + ChatColor.WHITE + " - View your crypto summary");
    }
}

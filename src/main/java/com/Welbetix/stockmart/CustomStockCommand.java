/*
 * Admin command that creates, edits, lists, inspects, removes and enables or disables coins.
 * onCommand checks the stockmart.admin permission and the argument count for the chosen
 * subcommand, then hands off to one private handler. Each handler upper-cases the symbol and then
 * reads or updates the plugin's in-memory crypto map and its data config, saving the config after
 * each change. A coin counts as custom only when a custom_crypto.<SYMBOL> entry exists in the data
 * config. remove, setname, seticon and toggle refuse any coin without one, while setprice and info
 * accept any coin in the map.
 */
package com.Welbetix.stockmart;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class CustomStockCommand implements CommandExecutor {
    
    private final StockMart plugin;
    /**
     * Prices are shown with at most three decimals and no trailing zeros, so 2.0 prints as "2" and
     * 0.12345 as "0.123".
     */
    private final DecimalFormat df = new DecimalFormat("#.###");
    
    public CustomStockCommand(StockMart plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No Player check is made, so any sender that passes this permission check can use every
        // subcommand.
        if (!sender.hasPermission("stockmart.admin")) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
            return true;
        }
        
        if (args.length == 0) {
            showHelp(sender);
            return true;
        }
        
        // Subcommands match case-insensitively, and anything unrecognised falls through to the
        // help listing.
        String subCommand = args[0].toLowerCase();
        
        switch (subCommand) {
            case "create":
                // create needs a symbol, a name and a price, while the material is optional, so
                // four arguments is the minimum.
                if (args.length < 4) {
                    sender.sendMessage(ChatColor.RED + "Usage: /customstock create <symbol> <name> <price> [material]");
                    return true;
                }
                createCustomStock(sender, args);
                break;
                
            case "remove":
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "Usage: /customstock remove <symbol>");
                    return true;
                }
                removeCustomStock(sender, args[1]);
                break;
                
            case "setprice":
                if (args.length < 3) {
                    sender.sendMessage(ChatColor.RED + "Usage: /customstock setprice <symbol> <price>");
                    return true;
                }
                setCustomStockPrice(sender, args[1], args[2]);
                break;
                
            case "setname":
                if (args.length < 3) {
                    sender.sendMessage(ChatColor.RED + "Usage: /customstock setname <symbol> <new_name>");
                    return true;
                }
                // Every argument after the symbol is joined with single spaces, so "setname MOON
                // Moon Coin" stores the name "Moon Coin".
                setCustomStockName(sender, args[1], String.join(" ", Arrays.copyOfRange(args, 2, args.length)));
                break;
                
            case "seticon":
                if (args.length < 3) {
                    sender.sendMessage(ChatColor.RED + "Usage: /customstock seticon <symbol> <material>");
                    return true;
                }
                setCustomStockIcon(sender, args[1], args[2]);
                break;
                
            case "list":
                listCustomStocks(sender);
                break;
                
            case "info":
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "Usage: /customstock info <symbol>");
                    return true;
                }
                showStockInfo(sender, args[1]);
                break;
                
            case "toggle":
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "Usage: /customstock toggle <symbol>");
                    return true;
                }
                toggleStock(sender, args[1]);
                break;
                
            default:
                showHelp(sender);
                break;
        }
        
        return true;
    }
    
    /**
     * All validation runs before createCustomCrypto, so a rejected symbol or price leaves nothing
     * created or written.
     */
    private void createCustomStock(CommandSender sender, String[] args) {
        String symbol = args[1].toUpperCase();
        // The name arrives as one argument, so underscores stand for spaces: "Moon_Coin" becomes
        // "Moon Coin".
        String name = args[2].replace("_", " ");
        
        // The duplicate check uses the upper-cased symbol against every coin in the map, so "moon"
        // clashes with an existing "MOON", default coins included.
        if (plugin.getCryptoMap().containsKey(symbol)) {
            sender.sendMessage(ChatColor.RED + "A cryptocurrency with symbol " + symbol + " already exists!");
            return;
        }
        
        double price;
        try {
            price = Double.parseDouble(args[3]);
            // Zero and negative prices are rejected here; only text that does not parse reaches
            // the catch below.
            if (price <= 0) {
                sender.sendMessage(ChatColor.RED + "Price must be greater than 0!");
                return;
            }
        } catch (NumberFormatException e) {
            sender.sendMessage(ChatColor.RED + "Invalid price format!");
            return;
        }
        
        Material icon = Material.EMERALD; // Default icon
        if (args.length > 4) {
            try {
                // Material.valueOf needs the exact enum constant name, so the input is upper-cased
                // first and "diamond" becomes DIAMOND.
                icon = Material.valueOf(args[4].toUpperCase());
            } catch (IllegalArgumentException e) {
                // An unknown material is only a warning: creation goes on with EMERALD.
                sender.sendMessage(ChatColor.YELLOW + "Invalid material, using EMERALD as default.");
            }
        }
        
        // Create the custom crypto
        plugin.createCustomCrypto(name, symbol, price, icon);
        
        sender.sendMessage(ChatColor.GREEN + "Successfully created custom cryptocurrency:");
        sender.sendMessage(ChatColor.YELLOW + "Name: " + ChatColor.WHITE + name);
        sender.sendMessage(ChatColor.YELLOW + "Symbol: " + ChatColor.WHITE + symbol);
        sender.sendMessage(ChatColor.YELLOW + "Price: " + ChatColor.WHITE + "$" + df.format(price));
        sender.sendMessage(ChatColor.YELLOW + "Icon: " + ChatColor.WHITE + icon.name());
    }
    
    /**
     * Removal needs the coin in the map and a custom_crypto entry, so default coins cannot be
     * deleted here.
     */
    private void removeCustomStock(CommandSender sender, String symbol) {
        symbol = symbol.toUpperCase();
        
        if (!plugin.getCryptoMap().containsKey(symbol)) {
            sender.sendMessage(ChatColor.RED + "Cryptocurrency " + symbol + " not found!");
            return;
        }
        
        // Check if it's a custom crypto (can only remove custom ones)
        if (!plugin.getDataConfig().contains("custom_crypto." + symbol)) {
            sender.sendMessage(ChatColor.RED + "Cannot remove default cryptocurrency " + symbol + "!");
            return;
        }
        
        // The coin leaves memory, and both its custom definition and its crypto.<SYMBOL> data are
        // cleared before a single save; player balances under players.* are not touched.
        StockMart.CryptoCurrency crypto = plugin.getCryptoMap().remove(symbol);
        plugin.getDataConfig().set("custom_crypto." + symbol, null);
        
        // Also remove its stored price data
        plugin.getDataConfig().set("crypto." + symbol, null);
        plugin.saveDataConfig();
        
        sender.sendMessage(ChatColor.GREEN + "Successfully removed cryptocurrency " + crypto.getName() + " (" + symbol + ")");
        sender.sendMessage(ChatColor.YELLOW + "Note: Player holdings for this cryptocurrency still exist but are inaccessible.");
    }
    
    /**
     * Unlike the other edit handlers, this one has no custom check, so default coins can be
     * repriced too.
     */
    private void setCustomStockPrice(CommandSender sender, String symbol, String priceStr) {
        symbol = symbol.toUpperCase();
        
        StockMart.CryptoCurrency crypto = plugin.getCryptoMap().get(symbol);
        if (crypto == null) {
            sender.sendMessage(ChatColor.RED + "Cryptocurrency " + symbol + " not found!");
            return;
        }
        
        double price;
        try {
            price = Double.parseDouble(priceStr);
            if (price <= 0) {
                sender.sendMessage(ChatColor.RED + "Price must be greater than 0!");
                return;
            }
        } catch (NumberFormatException e) {
            sender.sendMessage(ChatColor.RED + "Invalid price format!");
            return;
        }
        
        // The old price is read before setPrice so the confirmation can show both values.
        double oldPrice = crypto.getPrice();
        crypto.setPrice(price);
        
        // Save to data config
        plugin.getDataConfig().set("crypto." + symbol + ".price", price);
        plugin.saveDataConfig();
        
        sender.sendMessage(ChatColor.GREEN + "Successfully updated price for " + crypto.getName() + " (" + symbol + ")");
        sender.sendMessage(ChatColor.YELLOW + "Old Price: " + ChatColor.WHITE + "$" + df.format(oldPrice));
        sender.sendMessage(ChatColor.YELLOW + "New Price: " + ChatColor.WHITE + "$" + df.format(price));
    }
    
    private void setCustomStockName(CommandSender sender, String symbol, String newName) {
        symbol = symbol.toUpperCase();
        
        if (!plugin.getCryptoMap().containsKey(symbol)) {
            sender.sendMessage(ChatColor.RED + "Cryptocurrency " + symbol + " not found!");
            return;
        }
        
        // Check if it's a custom crypto
        if (!plugin.getDataConfig().contains("custom_crypto." + symbol)) {
            sender.sendMessage(ChatColor.RED + "Cannot modify default cryptocurrency " + symbol + "!");
            return;
        }
        
        // Update name in config
        plugin.getDataConfig().set("custom_crypto." + symbol + ".name", newName);
        plugin.saveDataConfig();
        
        // Update in memory
        plugin.reloadCustomCrypto(symbol);
        
        sender.sendMessage(ChatColor.GREEN + "Successfully updated name for " + symbol + " to: " + ChatColor.WHITE + newName);
    }
    
    private void setCustomStockIcon(CommandSender sender, String symbol, String materialStr) {
        symbol = symbol.toUpperCase();
        
        if (!plugin.getCryptoMap().containsKey(symbol)) {
            sender.sendMessage(ChatColor.RED + "Cryptocurrency " + symbol + " not found!");
            return;
        }
        
        // Check if it's a custom crypto
        if (!plugin.getDataConfig().contains("custom_crypto." + symbol)) {
            sender.sendMessage(ChatColor.RED + "Cannot modify default cryptocurrency " + symbol + "!");
            return;
        }
        
        Material material;
        try {
            // Unlike create, an invalid material here stops the command without changing anything.
            material = Material.valueOf(materialStr.toUpperCase());
        } catch (IllegalArgumentException e) {
            sender.sendMessage(ChatColor.RED + "Invalid material: " + materialStr);
            return;
        }
        
        // Update icon in config
        plugin.getDataConfig().set("custom_crypto." + symbol + ".icon", material.name());
        plugin.saveDataConfig();
        
        // Update in memory
        plugin.reloadCustomCrypto(symbol);
        
        sender.sendMessage(ChatColor.GREEN + "Successfully updated icon for " + symbol + " to: " + ChatColor.WHITE + material.name());
    }
    
    /**
     * Prints the custom coins first, then at most ten default coins followed by a count of the
     * rest.
     */
    private void listCustomStocks(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "===== All Cryptocurrencies =====");
        
        // List custom cryptos first
        if (plugin.getDataConfig().contains("custom_crypto")) {
            sender.sendMessage(ChatColor.GREEN + "Custom Cryptocurrencies:");
            // Config keys are used as stored, without upper-casing, to look up the map; keys with
            // no matching coin are skipped silently, and a missing enabled flag shows as enabled.
            for (String symbol : plugin.getDataConfig().getConfigurationSection("custom_crypto").getKeys(false)) {
                StockMart.CryptoCurrency crypto = plugin.getCryptoMap().get(symbol);
                if (crypto != null) {
                    boolean enabled = plugin.getDataConfig().getBoolean("custom_crypto." + symbol + ".enabled", true);
                    String status = enabled ? ChatColor.GREEN + "✓" : ChatColor.RED + "✗";
                    sender.sendMessage(ChatColor.YELLOW + "  " + status + " " + crypto.getName() + " (" + symbol + ") - $" + df.format(crypto.getPrice()));
                }
            }
        }
        
        // List some default cryptos
        sender.sendMessage(ChatColor.AQUA + "Default Cryptocurrencies:");
        // Counts the default coins printed so far, in the map's iteration order.
        int count = 0;
        for (StockMart.CryptoCurrency crypto : plugin.getCryptoMap().values()) {
            if (!plugin.getDataConfig().contains("custom_crypto." + crypto.getSymbol())) {
                if (count < 10) { // Show only first 10 default cryptos
                    sender.sendMessage(ChatColor.YELLOW + "  " + crypto.getName() + " (" + crypto.getSymbol() + ") - $" + df.format(crypto.getPrice()));
                    count++;
                } else if (count == 10) {
                    long defaults = plugin.getCryptoMap().keySet().stream()
                            .filter(s -> !plugin.getDataConfig().contains("custom_crypto." + s)).count();
                    sender.sendMessage(ChatColor.GRAY + "  ... and " + (defaults - count) + " more default cryptocurrencies");
                    break;
                }
            }
        }
    }
    
    /**
     * Sends price, icon and type for one coin, plus the enabled status for custom coins, the
     * history range and a count of holders.
     */
    private void showStockInfo(CommandSender sender, String symbol) {
        symbol = symbol.toUpperCase();
        
        StockMart.CryptoCurrency crypto = plugin.getCryptoMap().get(symbol);
        if (crypto == null) {
            sender.sendMessage(ChatColor.RED + "Cryptocurrency " + symbol + " not found!");
            return;
        }
        
        sender.sendMessage(ChatColor.GOLD + "===== " + crypto.getName() + " (" + symbol + ") =====");
        sender.sendMessage(ChatColor.YELLOW + "Current Price: " + ChatColor.WHITE + "$" + df.format(crypto.getPrice()));
        sender.sendMessage(ChatColor.YELLOW + "Icon: " + ChatColor.WHITE + crypto.getIcon().name());
        
        // Check if it's custom or default
        boolean isCustom = plugin.getDataConfig().contains("custom_crypto." + symbol);
        sender.sendMessage(ChatColor.YELLOW + "Type: " + (isCustom ? ChatColor.GREEN + "Custom" : ChatColor.AQUA + "Default"));
        
        if (isCustom) {
            boolean enabled = plugin.getDataConfig().getBoolean("custom_crypto." + symbol + ".enabled", true);
            sender.sendMessage(ChatColor.YELLOW + "Status: " + (enabled ? ChatColor.GREEN + "Enabled" : ChatColor.RED + "Disabled"));
        }
        
        // Show price statistics if available
        List<Double> history = crypto.getHistory();
        // min and max are taken over every value in the coin's history list; the orElse fallbacks
        // never apply because the list is known to be non-empty here.
        if (!history.isEmpty()) {
            double min = history.stream().mapToDouble(Double::doubleValue).min().orElse(0);
            double max = history.stream().mapToDouble(Double::doubleValue).max().orElse(0);
            sender.sendMessage(ChatColor.YELLOW + "24h Low: " + ChatColor.WHITE + "$" + df.format(min));
            sender.sendMessage(ChatColor.YELLOW + "24h High: " + ChatColor.WHITE + "$" + df.format(max));
        }
        
        // Count players holding a positive amount
        int holders = 0;
        if (plugin.getDataConfig().contains("players")) {
            for (String playerUUID : plugin.getDataConfig().getConfigurationSection("players").getKeys(false)) {
                // A player counts only when the amount at players.<uuid>.<SYMBOL> is above zero;
                // the symbol is upper-cased and config paths are case-sensitive, so holdings
                // stored under a different case are not counted.
                if (plugin.getDataConfig().getDouble("players." + playerUUID + "." + symbol, 0) > 0) {
                    holders++;
                }
            }
        }
        sender.sendMessage(ChatColor.YELLOW + "Total Holders: " + ChatColor.WHITE + holders);
    }
    
    /**
     * Flips custom_crypto.<SYMBOL>.enabled; the flag is read with a default of true, so the first
     * toggle of a coin with no stored flag disables it.
     */
    private void toggleStock(CommandSender sender, String symbol) {
        symbol = symbol.toUpperCase();
        
        // Check if it's a custom crypto
        if (!plugin.getDataConfig().contains("custom_crypto." + symbol)) {
            sender.sendMessage(ChatColor.RED + "Cannot toggle default cryptocurrency " + symbol + "!");
            return;
        }
        
        boolean currentStatus = plugin.getDataConfig().getBoolean("custom_crypto." + symbol + ".enabled", true);
        boolean newStatus = !currentStatus;
        
        plugin.getDataConfig().set("custom_crypto." + symbol + ".enabled", newStatus);
        plugin.saveDataConfig();
        
        // Get crypto name for display
        StockMart.CryptoCurrency crypto = plugin.getCryptoMap().get(symbol);
        // Falls back to the bare symbol in the message when the coin is not in the map.
        String name = crypto != null ? crypto.getName() : symbol;
        
        if (newStatus) {
            sender.sendMessage(ChatColor.GREEN + "Enabled cryptocurrency " + name + " (" + symbol + ")");
            sender.sendMessage(ChatColor.YELLOW + "Players can now trade this cryptocurrency.");
        } else {
            sender.sendMessage(ChatColor.RED + "Disabled cryptocurrency " + name + " (" + symbol + ")");
            sender.sendMessage(ChatColor.YELLOW + "Players can no longer trade this cryptocurrency, but existing holdings remain.");
        }
    }
    
    /**
     * Sent when no arguments are given or the subcommand is unknown.
     */
    private void showHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "===== Custom Stock Commands =====");
        sender.sendMessage(ChatColor.YELLOW + "/customstock create <symbol> <name> <price> [material]" + ChatColor.WHITE + " - Create a new cryptocurrency");
        sender.sendMessage(ChatColor.YELLOW + "/customstock remove <symbol>" + ChatColor.WHITE + " - Remove a custom cryptocurrency");
        sender.sendMessage(ChatColor.YELLOW + "/customstock setprice <symbol> <price>" + ChatColor.WHITE + " - Set cryptocurrency price");
        sender.sendMessage(ChatColor.YELLOW + "/customstock setname <symbol> <new_name>" + ChatColor.WHITE + " - Change cryptocurrency name");
        sender.sendMessage(ChatColor.YELLOW + "/customstock seticon <symbol> <material>" + ChatColor.WHITE + " - Change cryptocurrency icon");
        sender.sendMessage(ChatColor.YELLOW + "/customstock list" + ChatColor.WHITE + " - List all cryptocurrencies");
        sender.sendMessage(ChatColor.YELLOW + "/customstock info <symbol>" + ChatColor.WHITE + " - Show detailed information");
        sender.sendMessage(ChatColor.YELLOW + "/customstock toggle <symbol>" + ChatColor.WHITE + " - Enable/disable trading");
        sender.sendMessage(ChatColor.GRAY + "Note: Only custom cryptocurrencies can be modified or removed.");
    }
}

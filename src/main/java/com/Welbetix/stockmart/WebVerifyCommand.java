package com.Welbetix.stockmart;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Starts linking the sender's web account: the verification code is shown in chat and kept for 5 minutes.
 */
public class WebVerifyCommand implements CommandExecutor {

    private final StockMart plugin;

    public WebVerifyCommand(StockMart plugin) {
        this.plugin = plugin;
    }

@Override
public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    // Only a player has a name to link and a chat to see the code in. The console gets a message,
    // and the command still counts as handled.
    if (!(sender instanceof Player)) {
        sender.sendMessage(plugin.getMessage("players-only"));
        return true;
    }

    Player player = (Player) sender;
    plugin.initiateWebVerification(player.getName());
    return true;
}
}

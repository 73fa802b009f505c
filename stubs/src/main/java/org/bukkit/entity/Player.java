// Stand-in for the Bukkit API's online player (server stand-in, see README.md): chat goes to the host's output.
package org.bukkit.entity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;

public class Player extends OfflinePlayer implements CommandSender {

    private final List<String> messages = new CopyOnWriteArrayList<>();
    private Inventory openInventory;

    public Player(String name) {
        super(name, true);
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        System.out.println("[" + getName() + "] " + ChatColor.stripColor(message));
    }

    /** No permission beyond the defaults: the only one StockMart declares is for operators. */
    @Override
    public boolean hasPermission(String permission) {
        return false;
    }

    public void openInventory(Inventory inventory) {
        openInventory = inventory;
        System.out.print(inventory.describe());
    }

    public Inventory getOpenInventory() {
        return openInventory;
    }

    /** Every chat line this player got, colour codes kept. */
    public List<String> getMessages() {
        return messages;
    }
}

// Stand-in for the Bukkit API's chest inventory (server stand-in, see README.md): its title and slots.
package org.bukkit.inventory;

import org.bukkit.ChatColor;

public class Inventory {

    private final String title;
    private final ItemStack[] items;

    public Inventory(int size, String title) {
        this.title = title;
        this.items = new ItemStack[size];
    }

    public String getTitle() {
        return title;
    }

    public int getSize() {
        return items.length;
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item;
    }

    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.length ? items[slot] : null;
    }

    /** The title, then each slot that holds more than a blank-named filler, with its name and lore. */
    public String describe() {
        StringBuilder sb = new StringBuilder("== " + ChatColor.stripColor(title) + " ==\n");
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            // Relies on meta never being null, true in this stub, unlike Bukkit for air.
            if (item == null || item.getItemMeta().getDisplayName().isBlank()) continue;
            sb.append("  [").append(i).append("] ").append(item.getType()).append(' ')
                    .append(ChatColor.stripColor(item.getItemMeta().getDisplayName()));
            for (String line : item.getItemMeta().getLore()) {
                if (!line.isBlank()) sb.append(" | ").append(ChatColor.stripColor(line));
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}

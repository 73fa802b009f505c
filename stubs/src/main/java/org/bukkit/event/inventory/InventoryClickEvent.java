// Stand-in for the Bukkit API's inventory click (server stand-in, see README.md): a slot of the inventory a player has open.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent {

    private final Player whoClicked;
    private final Inventory view;
    private final int slot;

    public InventoryClickEvent(Player whoClicked, Inventory view, int slot) {
        this.whoClicked = whoClicked;
        this.view = view;
        this.slot = slot;
    }

    public Player getWhoClicked() {
        return whoClicked;
    }

    /**
     * Gives the Inventory, where Bukkit gives an InventoryView.
     */
    public Inventory getView() {
        return view;
    }

    public ItemStack getCurrentItem() {
        return view.getItem(slot);
    }

    /** The host moves no items on a click, so there is nothing to cancel. */
    public void setCancelled(boolean cancelled) {
    }
}

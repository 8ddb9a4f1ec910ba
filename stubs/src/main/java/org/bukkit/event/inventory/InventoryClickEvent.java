/* Stand-in for the Paper server API, written for SMPNetheriteLimiter: not Paper itself. */
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/** A click in the top inventory of a view, so the slot and the raw slot are the same. */
public class InventoryClickEvent {

    private final Inventory inventory;
    private final Player whoClicked;
    private final int slot;
    private final InventoryAction action;
    private boolean cancelled;

    public InventoryClickEvent(Inventory inventory, Player whoClicked, int slot, InventoryAction action) {
        this.inventory = inventory;
        this.whoClicked = whoClicked;
        this.slot = slot;
        this.action = action;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Player getWhoClicked() {
        return whoClicked;
    }

    public int getSlot() {
        return slot;
    }

    public int getRawSlot() {
        return slot;
    }

    public InventoryAction getAction() {
        return action;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}

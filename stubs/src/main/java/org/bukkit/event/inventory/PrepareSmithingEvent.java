/* Stand-in for the Paper server API, written for SMPNetheriteLimiter: not Paper itself. */
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.SmithingInventory;

public class PrepareSmithingEvent {

    private final InventoryView view;
    private final SmithingInventory inventory;

    public PrepareSmithingEvent(InventoryView view, SmithingInventory inventory) {
        this.view = view;
        this.inventory = inventory;
    }

    public InventoryView getView() {
        return view;
    }

    public SmithingInventory getInventory() {
        return inventory;
    }

    public ItemStack getResult() {
        return inventory.getItem(3);
    }

    /**
     * Writes slot 3 at once; Bukkit keeps the result on the event.
     */
    public void setResult(ItemStack result) {
        inventory.setItem(3, result);
    }
}

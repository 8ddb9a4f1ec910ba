/* Stand-in for the Paper server API, written for SMPNetheriteLimiter: not Paper itself. */
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

/** A smithing table: template in slot 0, equipment in 1, addition in 2, result in 3. */
public class SmithingInventory extends Inventory {

    public SmithingInventory() {
        super(InventoryType.SMITHING, 4);
    }

    public ItemStack getInputTemplate() {
        return getItem(0);
    }

    public ItemStack getInputEquipment() {
        return getItem(1);
    }
}

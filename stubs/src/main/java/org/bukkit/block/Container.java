/* Stand-in for the Paper server API, written for SMPNetheriteLimiter: not Paper itself. */
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;

public class Container extends BlockState {

    private final Inventory inventory;

    public Container(Material type, Location location, Inventory inventory) {
        super(type, location);
        this.inventory = inventory;
    }

    public Inventory getInventory() {
        return inventory;
    }
}

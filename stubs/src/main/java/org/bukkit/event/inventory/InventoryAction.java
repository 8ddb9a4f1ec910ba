/* Stand-in for the Paper server API, written for SMPNetheriteLimiter: not Paper itself. */
package org.bukkit.event.inventory;

public enum InventoryAction {
    PICKUP_ALL, PICKUP_SOME, PICKUP_ONE, PICKUP_HALF, MOVE_TO_OTHER_INVENTORY
}

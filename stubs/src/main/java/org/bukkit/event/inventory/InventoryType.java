/* Stand-in for the Paper server API, written for SMPNetheriteLimiter: not Paper itself. */
package org.bukkit.event.inventory;

public enum InventoryType {
    SMITHING
}

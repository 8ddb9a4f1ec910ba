/* Stand-in for the Paper server API, written for SMPNetheriteLimiter: not Paper itself. */
package org.bukkit;

public enum Sound {
    /**
     * Holds one sound; Paper has many.
     */
    ENTITY_VILLAGER_NO
}

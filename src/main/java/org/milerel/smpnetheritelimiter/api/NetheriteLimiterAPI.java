package org.milerel.smpnetheritelimiter.api;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Material;
import org.milerel.smpnetheritelimiter.ProgressionMode;

/**
 * Public API for SMPNetheriteLimiter plugin.
 * This API allows external plugins to interact with the netherite limiter system.
 *
 * <p>To use this API in your plugin:</p>
 * <pre>
 * {@code
 * NetheriteLimiterAPI api = NetheriteLimiterAPI.getInstance();
 * int limit = api.getItemLimit(Material.NETHERITE_SWORD);
 * }
 * </pre>
 */
public interface NetheriteLimiterAPI {

    // ===== MODE MANAGEMENT =====

    /**
     * Get the current progression mode.
     *
     * @return The active ProgressionMode
     */
    ProgressionMode getMode();

    /**
     * Set the progression mode.
     *
     * @param mode The new progression mode
     */
    void setMode(ProgressionMode mode);

    /**
     * Get a human-readable description of a mode.
     *
     * @param mode The progression mode
     * @return Description of the mode
     */
    String getModeDescription(ProgressionMode mode);

    // ===== ITEM LIMIT MANAGEMENT =====

    /**
     * Get the craft limit for a specific item.
     *
     * @param material The item material
     * @return The craft limit, or Integer.MAX_VALUE if unlimited
     */
    int getItemLimit(Material material);

    /**
     * Get all item limits for current mode.
     *
     * @return Map of all item limits
     */
    Map<Material, Integer> getAllLimits();

    /**
     * Check if an item is allowed to be crafted.
     *
     * @param material The item material
     * @return true if allowed, false otherwise
     */
    boolean isItemAllowed(Material material);

    /**
     * Check if an item is a netherite tool or armor.
     *
     * @param material The item material
     * @return true if it's a netherite item, false otherwise
     */
    boolean isNetheriteItem(Material material);

    // ===== CUSTOM MODE MANAGEMENT =====

    /**
     * Enable or disable a custom item for craft limiting.
     *
     * @param material The item material
     * @param enabled Whether to enable limiting for this item
     * @param limit Craft limit (Integer.MAX_VALUE for unlimited)
     */
    void setCustomItemEnabled(Material material, boolean enabled, int limit);

    /**
     * Check if a custom item is enabled for craft limiting.
     *
     * @param material The item material
     * @return true if enabled in custom mode
     */
    boolean isCustomItemEnabled(Material material);

    /**
     * Get the custom limit for a specific item.
     *
     * @param material The item material
     * @return The custom limit
     */
    int getCustomItemLimit(Material material);

    /**
     * Get all custom mode item settings.
     *
     * @return Map of all custom item settings
     */
    Map<Material, CustomItemSetting> getCustomModeSettings();

    // ===== CRAFTING TRACKING =====

    /**
     * Get the total number of crafts for a specific item.
     *
     * @param material The item material
     * @return Total craft count
     */
    int getCraftedCount(Material material);

    /**
     * Check if the item can still be crafted under the current limits.
     *
     * @param playerUUID The player UUID
     * @param material The item material
     * @return true if can craft
     */
    boolean canPlayerCraft(UUID playerUUID, Material material);

    /**
     * Register a craft for a specific player.
     *
     * @param playerUUID The player UUID
     * @param playerName The player name
     * @param material The item material
     * @return the plugin's result of tracking the craft
     */
    boolean recordCraft(UUID playerUUID, String playerName, Material material);

    // ===== PLAYER DATA =====

    /**
     * Get the total number of netherite items crafted by a player (all items).
     *
     * @param playerName The player name
     * @return Total craft count
     */
    int getPlayerCraftCount(String playerName);

    /**
     * Get the total number of crafts for a specific item by a player.
     *
     * @param playerUUID The player UUID
     * @param material The item material
     * @return Craft count for this item
     */
    int getPlayerItemCraftCount(UUID playerUUID, Material material);

    /**
     * Check if a player has ever crafted a specific item.
     *
     * @param playerUUID The player UUID
     * @param material The item material
     * @return true if the player has crafted it before
     */
    boolean hasPlayerCraftedItem(UUID playerUUID, Material material);

    // ===== ITEM CATEGORIES =====

    /**
     * Get all netherite tool materials.
     *
     * @return Set of all netherite tool materials
     */
    Set<Material> getNetheriteTools();

    /**
     * Get all netherite armor materials.
     *
     * @return Set of all netherite armor materials
     */
    Set<Material> getNetheriteArmor();

    /**
     * Get all netherite items (tools + armor).
     *
     * @return Set of all netherite item materials
     */
    Set<Material> getAllNetheriteItems();

    // ===== UTILITY =====

    /**
     * Get the singleton instance of the API.
     *
     * @return The NetheriteLimiterAPI instance
     * @throws IllegalStateException if the plugin is not loaded
     */
    static NetheriteLimiterAPI getInstance() {
        // Callers get the one instance created by NetheriteLimiterAPIImpl.initialize. Before that
        // has run, this throws IllegalStateException rather than returning null, so dependent
        // plugins should call it only after this plugin has loaded.
        return NetheriteLimiterAPIImpl.getInstance();
    }

    /**
     * Custom item setting container for CUSTOM mode.
     */
    record CustomItemSetting(Material material, boolean enabled, int limit) {}
}

/*
 * Gives other plugins access to the limiter through a singleton that forwards most calls to the
 * SMPNetheriteLimiter passed to initialize. initialize must run before getInstance, or getInstance
 * throws IllegalStateException. getAllLimits and getCustomModeSettings build fresh HashMaps keyed
 * by the nine materials in the two static sets: five tools and four armor pieces. canPlayerCraft
 * joins isItemAllowed, getItemLimit and getCraftedCount into a single yes-or-no answer.
 */
package org.milerel.smpnetheritelimiter.api;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Material;
import org.milerel.smpnetheritelimiter.ProgressionMode;
import org.milerel.smpnetheritelimiter.SMPNetheriteLimiter;

/**
 * Implementation of the NetheriteLimiterAPI.
 * This is the actual implementation of the public API interface.
 *
 * <p><strong>Do not instantiate this directly.</strong></p>
 * Use {@link NetheriteLimiterAPI#getInstance()} to get the API instance.
 */
public class NetheriteLimiterAPIImpl implements NetheriteLimiterAPI {

    /**
     * Stays null until initialize runs; nothing shown resets it, so after the first call it keeps
     * pointing at the first plugin it was given.
     */
    private static NetheriteLimiterAPIImpl instance;
    private final SMPNetheriteLimiter plugin;

    /**
     * Netherite tool materials
     */
    private static final Set<Material> NETHERITE_TOOLS = Set.of(
        Material.NETHERITE_SWORD,
        Material.NETHERITE_PICKAXE,
        Material.NETHERITE_AXE,
        Material.NETHERITE_SHOVEL,
        Material.NETHERITE_HOE
    );

    /**
     * Netherite armor materials
     */
    private static final Set<Material> NETHERITE_ARMOR = Set.of(
        Material.NETHERITE_HELMET,
        Material.NETHERITE_CHESTPLATE,
        Material.NETHERITE_LEGGINGS,
        Material.NETHERITE_BOOTS
    );

    private NetheriteLimiterAPIImpl(SMPNetheriteLimiter plugin) {
        this.plugin = plugin;
    }

    /**
     * Initialize the API once; later calls are ignored.
     *
     * @param plugin The plugin instance
     */
    public static void initialize(SMPNetheriteLimiter plugin) {
        // A second call with a different plugin is ignored, and the instance keeps forwarding to
        // the plugin it was first built with.
        if (instance == null) {
            instance = new NetheriteLimiterAPIImpl(plugin);
        }
    }

    /**
     * Get the singleton instance.
     *
     * @return The API instance
     */
    public static NetheriteLimiterAPI getInstance() {
        if (instance == null) {
            throw new IllegalStateException("SMPNetheriteLimiter plugin is not loaded");
        }
        return instance;
    }

    @Override
    public ProgressionMode getMode() {
        return plugin.getMode();
    }

    @Override
    public void setMode(ProgressionMode mode) {
        plugin.setMode(mode);
    }

    @Override
    public String getModeDescription(ProgressionMode mode) {
        return mode.getDescription();
    }

    @Override
    public int getItemLimit(Material material) {
        return plugin.getItemLimit(material);
    }

    @Override
    public Map<Material, Integer> getAllLimits() {
        // A new map is built on each call, with one entry per netherite tool or armor material;
        // limits the plugin may hold for other materials are left out.
        Map<Material, Integer> limits = new HashMap<>();
        Set<Material> allItems = getAllNetheriteItems();

        for (Material material : allItems) {
            limits.put(material, plugin.getItemLimit(material));
        }

        return limits;
    }

    @Override
    public boolean isItemAllowed(Material material) {
        return plugin.isItemAllowed(material);
    }

    @Override
    public boolean isNetheriteItem(Material material) {
        return plugin.isNetheriteItem(material);
    }

    @Override
    public void setCustomItemEnabled(Material material, boolean enabled, int limit) {
        plugin.setCustomItemSetting(material, enabled, limit);
    }

    @Override
    public boolean isCustomItemEnabled(Material material) {
        return plugin.isCustomItemEnabled(material);
    }

    @Override
    public int getCustomItemLimit(Material material) {
        return plugin.getCustomItemLimit(material);
    }

    @Override
    public Map<Material, CustomItemSetting> getCustomModeSettings() {
        Map<Material, CustomItemSetting> settings = new HashMap<>();
        Map<Material, Boolean> enabled = plugin.getCustomEnabledItems();
        Map<Material, Integer> limits = plugin.getCustomLimits();

        for (Material material : getAllNetheriteItems()) {
            // Materials with no entry in the plugin's maps are reported as disabled with limit 0,
            // so all nine materials always appear in the result.
            boolean isEnabled = enabled.getOrDefault(material, false);
            int limit = limits.getOrDefault(material, 0);
            settings.put(material, new CustomItemSetting(material, isEnabled, limit));
        }

        return settings;
    }

    @Override
    public int getCraftedCount(Material material) {
        return plugin.getCraftedCount(material);
    }

    @Override
    public boolean canPlayerCraft(UUID playerUUID, Material material) {
        // A disallowed item returns false before any limit or count is read.
        if (!isItemAllowed(material)) {
            return false;
        }

        int limit = getItemLimit(material);
        // Integer.MAX_VALUE is the unlimited sentinel, so the crafted count is never looked up in
        // that case.
        if (limit == Integer.MAX_VALUE) {
            return true; // Unlimited
        }

        // The count compared is getCraftedCount's total for the material. For example, with a
        // limit of 3, a count of 2 gives true and a count of 3 gives false.
        int currentCount = getCraftedCount(material);
        return currentCount < limit;
    }

    @Override
    public boolean recordCraft(UUID playerUUID, String playerName, Material material) {
        return plugin.trackNetheriteCraft(playerUUID, playerName, material);
    }

    @Override
    public int getPlayerCraftCount(String playerName) {
        return plugin.getPlayerNetheriteCraftCount(playerName);
    }

    @Override
    public int getPlayerItemCraftCount(UUID playerUUID, Material material) {
        return plugin.getPlayerItemCraftCount(playerUUID, material);
    }

    @Override
    public boolean hasPlayerCraftedItem(UUID playerUUID, Material material) {
        return plugin.hasPlayerCraftedItem(playerUUID, material);
    }

    @Override
    public Set<Material> getNetheriteTools() {
        // Set.copyOf returns an unmodifiable set, so callers cannot change the static tool list
        // through it.
        return Set.copyOf(NETHERITE_TOOLS);
    }

    @Override
    public Set<Material> getNetheriteArmor() {
        return Set.copyOf(NETHERITE_ARMOR);
    }

    @Override
    public Set<Material> getAllNetheriteItems() {
        // A new mutable HashSet is built on each call, so callers may change it without touching
        // the static sets.
        Set<Material> all = new HashSet<>();
        all.addAll(NETHERITE_TOOLS);
        all.addAll(NETHERITE_ARMOR);
        return all;
    }
}

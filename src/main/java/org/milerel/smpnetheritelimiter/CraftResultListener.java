/*
 * Vets pickups from a smithing table's result slot when the result is a netherite item. It cancels
 * the click when the plugin's progression rules disallow the item, when the crafted count for that
 * material has reached its limit, or when the plugin refuses to record the craft. The checks run
 * in a fixed order: inventory type, raw slot, pickup action, non-empty result, netherite material,
 * allowed, under limit, then recording. An item is therefore counted only after it passes every
 * earlier gate. Each successful record is stamped in a per-player, per-material map, which
 * wasJustRecorded consults to recognise the same craft within one second.
 */
package org.milerel.smpnetheritelimiter;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;

public class CraftResultListener implements Listener {

    private final SMPNetheriteLimiter plugin;
    /**
     * Keys are the player UUID and material name joined by a colon, and values are the
     * System.currentTimeMillis() reading at recording time. An entry leaves the map only when
     * wasJustRecorded finds it older than CRAFT_CACHE_MS.
     */
    private final Map<String, Long> recentCrafts = new HashMap<>();
    /**
     * Window in milliseconds during which a recorded craft still counts as just recorded.
     */
    private static final long CRAFT_CACHE_MS = 1000;

    public CraftResultListener(SMPNetheriteLimiter plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Only process smithing table inventories
        if (event.getInventory().getType() != InventoryType.SMITHING) {
            return;
        }

        if (plugin.isDebugMode()) {
            plugin.getLogger().info("[DEBUG-CLICK] Smithing table clicked - Slot: " + event.getSlot() + ", Action: " + event.getAction());
        }

        // Check that we're clicking the result slot (slot 3 of the smithing table, not the player's inventory)
        if (event.getRawSlot() != 3) {
            if (plugin.isDebugMode()) {
                plugin.getLogger().info("[DEBUG-CLICK] Not result slot, ignoring");
            }
            return;
        }

        // Check that this is an action we care about (picking up the result)
        InventoryAction action = event.getAction();
        // MOVE_TO_OTHER_INVENTORY covers shift-clicks; any other action returns without cancelling
        // or counting.
        if (action != InventoryAction.PICKUP_ALL && action != InventoryAction.PICKUP_SOME &&
            action != InventoryAction.PICKUP_ONE && action != InventoryAction.PICKUP_HALF &&
            action != InventoryAction.MOVE_TO_OTHER_INVENTORY) {
            if (plugin.isDebugMode()) {
                plugin.getLogger().info("[DEBUG-CLICK] Not a valid action: " + action);
            }
            return;
        }

        // Get the result item
        ItemStack result = event.getInventory().getItem(3);
        // Checked before getType so an empty slot never reaches the netherite lookup.
        if (result == null || result.getType() == Material.AIR) {
            if (plugin.isDebugMode()) {
                plugin.getLogger().info("[DEBUG-CLICK] No result item");
            }
            return;
        }

        Material resultMaterial = result.getType();
        if (plugin.isDebugMode()) {
            plugin.getLogger().info("[DEBUG-CLICK] Result item: " + resultMaterial.name());
        }

        // Check if result is netherite
        if (!plugin.isNetheriteItem(resultMaterial)) {
            if (plugin.isDebugMode()) {
                plugin.getLogger().info("[DEBUG-CLICK] Not a netherite item");
            }
            return;
        }

        Player player = (Player) event.getWhoClicked();
        plugin.getLogger().info("[CRAFT] " + player.getName() + " clicked netherite item: " + resultMaterial.name());

        // Check if progression mode allows this item
        if (!plugin.isItemAllowed(resultMaterial)) {
            plugin.getLogger().info("[BLOCKED] Item not allowed: " + player.getName() + " - " + resultMaterial.name());
            // Cancelling the click leaves the result in the slot, so the player cannot take it.
            event.setCancelled(true);
            return;
        }

        // Check the limit before recording
        int limit = plugin.getItemLimit(resultMaterial);
        // Integer.MAX_VALUE marks an item with no limit, so the count lookup is skipped. Example:
        // with limit 2 and a count of 2, 2 >= 2 holds and the pickup is cancelled; with a count of
        // 1 it proceeds.
        if (limit != Integer.MAX_VALUE) {
            int currentCount = plugin.getCraftedCount(resultMaterial);
            if (currentCount >= limit) {
                plugin.getLogger().info("[BLOCKED] Limit reached: " + player.getName() + " - " + resultMaterial.name() + " (" + currentCount + "/" + limit + ")");
                event.setCancelled(true);
                return;
            }
        }

        // Allow the craft and record it
        if (plugin.isDebugMode()) {
            plugin.getLogger().info("[DEBUG-CRAFT] Attempting to record craft for " + player.getName() + " - " + resultMaterial.name());
        }
        // Recording happens before the item leaves the slot, and a false return cancels the pickup
        // so nothing is taken without being counted.
        boolean recorded = plugin.trackNetheriteCraft(player.getUniqueId(), player.getName(), resultMaterial);
        if (!recorded) {
            plugin.getLogger().info("[BLOCKED] Duplicate detected: " + player.getName() + " - " + resultMaterial.name());
            event.setCancelled(true);
            return;
        }

        // Mark as recently recorded
        String cacheKey = player.getUniqueId() + ":" + resultMaterial.name();
        // Stamped only after a successful record, so wasJustRecorded never reports a blocked
        // craft.
        recentCrafts.put(cacheKey, System.currentTimeMillis());
        plugin.getLogger().info("[SUCCESS] Craft recorded: " + player.getName() + " crafted " + resultMaterial.name());
    }

    /**
     * Check if this craft was just recorded to avoid processing the same item multiple times
     */
    public boolean wasJustRecorded(UUID playerUUID, Material material) {
        // Uses the same key format as the click handler. Example: a stamp of 10000 ms gives true
        // when queried at 10800 (age 800), but false at 11200 (age 1200), which also removes the
        // entry.
        String cacheKey = playerUUID + ":" + material.name();
        Long recordTime = recentCrafts.get(cacheKey);

        if (recordTime == null) {
            return false;
        }

        long age = System.currentTimeMillis() - recordTime;
        if (age > CRAFT_CACHE_MS) {
            recentCrafts.remove(cacheKey);
            return false;
        }

        return true;
    }
}

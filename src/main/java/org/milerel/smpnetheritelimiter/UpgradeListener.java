/*
 * Watches the smithing table and empties its output when upgrading a diamond item with the
 * netherite upgrade template is not allowed by the plugin's current mode, or when that material's
 * count has reached its limit. An upgrade that the linked CraftResultListener reports as just
 * recorded is left untouched. A refusal messages the player, can play a sound and can alert online
 * admins, at most once per player per 500 ms.
 */
package org.milerel.smpnetheritelimiter;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.PrepareSmithingEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.SmithingInventory;

public class UpgradeListener implements Listener {

    private final SMPNetheriteLimiter plugin;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    
    // Дебаунсинг для предотвращения спама уведомлений
    private final Map<UUID, Long> lastBlockedNotify = new HashMap<>();
    /**
     * Window in milliseconds during which a repeat refusal for the same player sends nothing; the
     * map keeps each player's last notice time.
     */
    private static final long DEBOUNCE_MS = 500;
    
    // Ссылка на CraftResultListener для координации
    private CraftResultListener craftResultListener;

    public UpgradeListener(SMPNetheriteLimiter plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Called in onEnable before registration; while it is unset, the just-recorded check is
     * skipped.
     */
    public void setCraftResultListener(CraftResultListener listener) {
        this.craftResultListener = listener;
    }

    @EventHandler
    public void onSmithingUpgrade(PrepareSmithingEvent event) {
        ItemStack result = event.getResult();
        // A null or air result means there is no output to block.
        if (result == null || result.getType() == Material.AIR) {
            return;
        }

        Material resultMaterial = result.getType();

        // Проверяем, является ли результат netherite предметом
        if (!plugin.isNetheriteItem(resultMaterial)) {
            return;
        }

        // Проверяем исходный предмет - должен быть алмазным
        SmithingInventory inventory = event.getInventory();
        ItemStack equipment = inventory.getInputEquipment();
        ItemStack template = inventory.getInputTemplate();

        if (equipment == null || equipment.getType() == Material.AIR) {
            return;
        }

        String equipmentName = equipment.getType().name();
        // Only inputs whose enum name starts with DIAMOND_, e.g. DIAMOND_SWORD, are checked; other
        // inputs pass unchanged.
        if (!equipmentName.startsWith("DIAMOND_")) {
            return;
        }

        if (template == null || template.getType() != Material.NETHERITE_UPGRADE_SMITHING_TEMPLATE) {
            return;
        }

        Player player = (Player) event.getView().getPlayer();
        UUID playerUUID = player.getUniqueId();
        long now = System.currentTimeMillis();

        // Проверяем записан ли уже этот крафт CraftResultListener
        if (craftResultListener != null && craftResultListener.wasJustRecorded(playerUUID, resultMaterial)) {
            // Крафт уже обработан, не записываем повторно
            return;
        }

        // Проверка 1: режим разрешает ли этот предмет
        if (!plugin.isItemAllowed(resultMaterial)) {
            // Clearing the result empties the output slot; the log line is written on every event,
            // even when the player message is debounced.
            event.setResult(null);
            plugin.getLogger().info("[BLOCKED] Not allowed: " + player.getName() + " - " + resultMaterial.name());
            
            notifyPlayerOnce(player, playerUUID, resultMaterial, now);
            return;
        }

        // Проверка 2: лимит - если не достигнут лимит, разрешаем апгрейд
        int limit = plugin.getItemLimit(resultMaterial);
        // Integer.MAX_VALUE marks no cap, so the count is not looked up.
        if (limit == Integer.MAX_VALUE) {
            return;
        }

        int currentCount = plugin.getCraftedCount(resultMaterial);
        // With limit 3, counts 0 to 2 allow the upgrade and 3 blocks it.
        if (currentCount >= limit) {
            event.setResult(null);
            plugin.getLogger().info("[BLOCKED] Limit reached: " + player.getName() + " - " + resultMaterial.name() + " (" + currentCount + "/" + limit + ")");
            
            notifyPlayerOnce(player, playerUUID, resultMaterial, now);
            return;
        }
        
        // Разрешаем апгрейд
    }

    private void notifyPlayerOnce(Player player, UUID playerUUID, Material material, long now) {
        // Проверяем дебаунсинг - избегаем спама уведомлений
        Long lastNotify = lastBlockedNotify.get(playerUUID);
        // Example: a notice sent at 1000 ms suppresses one at 1300 (300 < 500) but not one at
        // 1500.
        if (lastNotify != null && (now - lastNotify) < DEBOUNCE_MS) {
            return; // Слишком рано для повторного уведомления
        }
        
        // Only sent notices update the timestamp, so suppressed attempts do not extend the window.
        lastBlockedNotify.put(playerUUID, now);
        
        // NETHERITE_SWORD becomes "netherite sword" for the message placeholders.
        String itemName = material.name().replace("_", " ").toLowerCase();
        String prefix = plugin.getPrefix();
        String message = plugin.getUpgradeDeniedMessage(itemName);
        // Prefix and message are joined before MiniMessage parsing, so a tag opened in the prefix
        // also applies to the message.
        player.sendMessage(miniMessage.deserialize(prefix + message));

        // Звук отказа
        if (plugin.shouldPlaySoundOnFail()) {
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
        }

        // Уведомление админам
        if (plugin.shouldNotifyAdmins()) {
            String adminMessage = plugin.getAdminAttemptMessage(player.getName(), itemName);
            for (Player admin : Bukkit.getOnlinePlayers()) {
                if (admin.hasPermission("smpnetheritelimiter.admin")) {
                    admin.sendMessage(miniMessage.deserialize(prefix + adminMessage));
                }
            }
        }
    }
}

/*
 * Holds the plugin's netherite upgrade policy and exposes it to the listeners and the command. On
 * load it writes the default config if absent, then reads the progression mode and the
 * per-material custom-mode settings into two maps. On enable it builds the tracker, the command
 * and the two smithing listeners, linking the listeners before registering them. isItemAllowed and
 * getItemLimit turn the current mode into a yes/no answer and a cap, with Integer.MAX_VALUE
 * meaning no cap, while craft counts and logs come from the tracker. Message and setting getters
 * read the live config on each call, and the setters write their changes back to the config file.
 */
package org.milerel.smpnetheritelimiter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.java.JavaPlugin;
import org.milerel.smpnetheritelimiter.api.NetheriteLimiterAPIImpl;

public class SMPNetheriteLimiter extends JavaPlugin {

    /**
     * Set in onLoad and returned by getInstance; null until the server loads the plugin.
     */
    private static SMPNetheriteLimiter instance;
    /**
     * Never null once loadConfiguration has run, since an unknown mode name falls back to
     * ALL_DISABLED.
     */
    private ProgressionMode currentMode;
    /**
     * Filled from the custom-mode section and by setCustomItemSetting; getItemLimit reads it only
     * in CUSTOM mode, giving 0 for any missing material.
     */
    private final Map<Material, Integer> customLimits = new HashMap<>();
    /**
     * Same keys as customLimits; a missing material counts as not enabled.
     */
    private final Map<Material, Boolean> customEnabled = new HashMap<>();
    /**
     * Created in onEnable, so the craft-count and log methods below need the plugin to be enabled
     * first.
     */
    private NetheriteTracker tracker;
    private UpgradeListener upgradeListener;

    @Override
    public void onLoad() {
        instance = this;
        // Writes the bundled config only when no config file exists yet, so loadConfiguration has
        // a file to read.
        saveDefaultConfig();
        // Loading here, before onEnable, means currentMode is already set when onEnable logs it.
        loadConfiguration();
    }

    @Override
    public void onEnable() {
        // Инициализация API
        NetheriteLimiterAPIImpl.initialize(this);

        // Инициализация трекера
        tracker = new NetheriteTracker(this);

        // Регистрируем команду
        registerCommand("smpn", new SMPNCommand(this));

        // Блокируем апгрейд netherite предметов в кузнечном столе
        upgradeListener = new UpgradeListener(this);
        // Слушатель результатов крафта
        CraftResultListener craftResultListener = new CraftResultListener(this);

        // Связываем listeners для координации
        upgradeListener.setCraftResultListener(craftResultListener);

        // The listeners are linked before registration, so the first smithing event can already
        // consult the craft result listener.
        getServer().getPluginManager().registerEvents(upgradeListener, this);
        getServer().getPluginManager().registerEvents(craftResultListener, this);

        getLogger().info("SMPNetheriteLimiter enabled - Mode: " + currentMode);
    }

    private void loadConfiguration() {
        // Rereads the file from disk, so a reload picks up manual edits instead of the cached
        // config.
        reloadConfig();
        Configuration config = getConfig();

        String modeStr = config.getString("current-mode", "ALL_DISABLED");
        try {
            currentMode = ProgressionMode.valueOf(modeStr);
        } catch (IllegalArgumentException e) {
            currentMode = ProgressionMode.ALL_DISABLED;
            getLogger().warning("Invalid mode: " + modeStr + ", defaulting to ALL_DISABLED");
        }

        // Both maps are emptied before refilling, so materials removed from the file stop applying
        // after a reload.
        customEnabled.clear();
        customLimits.clear();

        ConfigurationSection customSection = config.getConfigurationSection("custom-mode");
        if (customSection != null) {
            for (String key : customSection.getKeys(false)) {
                ConfigurationSection itemSection = customSection.getConfigurationSection(key);
                // Keys whose value is not a nested section are skipped without a warning.
                if (itemSection != null) {
                    try {
                        // Keys are upper-cased to match enum names, e.g. netherite_sword becomes
                        // NETHERITE_SWORD, matching the lower-case keys that setCustomItemSetting
                        // writes.
                        Material material = Material.valueOf(key.toUpperCase());
                        // An item section lacking enabled or limit gets false and 0, which leaves
                        // that material denied in CUSTOM mode.
                        customEnabled.put(material, itemSection.getBoolean("enabled", false));
                        customLimits.put(material, itemSection.getInt("limit", 0));
                    } catch (IllegalArgumentException e) {
                        // Only this entry is dropped; the loop carries on with the remaining keys.
                        getLogger().warning("Unknown material in custom-mode: " + key);
                    }
                }
            }
        }
    }

    public void reloadConfiguration() {
        loadConfiguration();
    }

    public ProgressionMode getMode() {
        return currentMode;
    }

    public void setMode(ProgressionMode mode) {
        this.currentMode = mode;
        // The enum name is stored, so the mode survives a restart; saveConfig writes the whole
        // in-memory config to disk.
        getConfig().set("current-mode", mode.name());
        saveConfig();
    }

    /**
     * Проверяет, разрешен ли данный предмет для апгрейда.
     */
    public boolean isItemAllowed(Material material) {
        // Anything other than the nine netherite tools and armor pieces is allowed whatever the
        // mode.
        if (!isNetheriteItem(material)) {
            return true;
        }
        return switch (currentMode) {
            case ALL_DISABLED -> false;
            case ONLY_TOOLS -> isNetheriteTool(material);
            case ONLY_ARMOR -> isNetheriteArmor(material);
            // A material absent from the custom section is denied.
            case CUSTOM -> customEnabled.getOrDefault(material, false);
            case NONE -> true;
        };
    }

    /**
     * Получает лимит для данного предмета.
     * Возвращает Integer.MAX_VALUE если лимита нет.
     */
    public int getItemLimit(Material material) {
        // Unlike isItemAllowed, this does not filter out non-netherite materials: in NONE mode any
        // material gets Integer.MAX_VALUE, and in ONLY_TOOLS a NETHERITE_HELMET gets 0.
        return switch (currentMode) {
            case ALL_DISABLED -> 0;
            case ONLY_TOOLS -> isNetheriteTool(material) ? Integer.MAX_VALUE : 0;
            case ONLY_ARMOR -> isNetheriteArmor(material) ? Integer.MAX_VALUE : 0;
            // An enabled item with limit 0 passes isItemAllowed, yet UpgradeListener still blocks
            // it because a count of 0 is already >= 0.
            case CUSTOM -> customLimits.getOrDefault(material, 0);
            case NONE -> Integer.MAX_VALUE;
        };
    }

    public int getCraftedCount(Material material) {
        // Takes no player, so the count covers the material as a whole.
        return tracker.getMaterialCount(material);
    }

    /**
     * Записать крафт netherite предмета использованием NetheriteTracker.
     */
    public boolean trackNetheriteCraft(UUID playerUUID, String playerName, Material material) {
        return tracker.recordCraft(playerUUID, playerName, material);
    }

    /**
     * Получить количество крафтов игрока по нику.
     */
    public int getPlayerNetheriteCraftCount(String playerName) {
        return tracker.getPlayerCraftCount(playerName);
    }

    /**
     * Получить все строки логов крафтов.
     */
    public List<String> getCraftLogLines() {
        return tracker.getCraftLogLines();
    }

    /**
     * Проверить, крафтил ли игрок этот предмет.
     */
    public boolean hasPlayerCraftedItem(UUID playerUUID, Material material) {
        return tracker.hasPlayerCraftedItem(playerUUID, material);
    }

    /**
     * Получить количество крафтов конкретного предмета этим игроком.
     */
    public int getPlayerItemCraftCount(UUID playerUUID, Material material) {
        return tracker.getPlayerItemCraftCount(playerUUID, material);
    }

    public boolean isNetheriteItem(Material material) {
        return isNetheriteTool(material) || isNetheriteArmor(material);
    }

    private boolean isNetheriteTool(Material material) {
        return material == Material.NETHERITE_SWORD ||
               material == Material.NETHERITE_PICKAXE ||
               material == Material.NETHERITE_AXE ||
               material == Material.NETHERITE_SHOVEL ||
               material == Material.NETHERITE_HOE;
    }

    private boolean isNetheriteArmor(Material material) {
        return material == Material.NETHERITE_HELMET ||
               material == Material.NETHERITE_CHESTPLATE ||
               material == Material.NETHERITE_LEGGINGS ||
               material == Material.NETHERITE_BOOTS;
    }

    /**
     * Scans every Material constant and keeps the ones isNetheriteItem accepts, giving a new set
     * of the nine tools and armor pieces.
     */
    private Set<Material> getNetheriteMaterials() {
        Set<Material> materials = new HashSet<>();
        for (Material m : Material.values()) {
            if (isNetheriteItem(m)) {
                materials.add(m);
            }
        }
        return materials;
    }

    // Геттеры для других классов
    public static SMPNetheriteLimiter getInstance() {
        return instance;
    }

    public UpgradeListener getUpgradeListener() {
        return upgradeListener;
    }

    // Геттеры для сообщений
    public String getPrefix() {
        // Message getters read the config on each call, so a reload changes the wording without a
        // restart; a missing key yields an empty string.
        return getConfig().getString("messages.prefix", "");
    }

    public String getUpgradeDeniedMessage(String type) {
        String msg = getConfig().getString("messages.upgrade-denied", "");
        // replace swaps every occurrence of %type%, not just the first.
        return msg.replace("%type%", type);
    }

    public String getModeBroadcastMessage(String mode) {
        String msg = getConfig().getString("messages.mode-broadcast", "");
        return msg.replace("%mode%", mode);
    }

    public String getCurrentModeMessage(String mode) {
        String msg = getConfig().getString("messages.current-mode", "");
        return msg.replace("%mode%", mode);
    }

    public String getCraftedCountsHeaderMessage() {
        return getConfig().getString("messages.crafted-counts-header", "");
    }

    public String getCraftedCountItemMessage(String item, int count, String limit) {
        String msg = getConfig().getString("messages.crafted-count-item", "");
        // count is turned into decimal text here, while limit arrives already formatted by the
        // caller.
        return msg.replace("%item%", item)
                  .replace("%count%", String.valueOf(count))
                  .replace("%limit%", limit);
    }

    public String getCustomModeHeaderMessage() {
        return getConfig().getString("messages.custom-mode-header", "");
    }

    public String getCustomModeItemMessage(String item, String status, int limit) {
        String msg = getConfig().getString("messages.custom-mode-item", "");
        return msg.replace("%item%", item)
                  .replace("%status%", status)
                  .replace("%limit%", String.valueOf(limit));
    }

    public String getCustomEnabledMessage() {
        return getConfig().getString("messages.custom-enabled", "");
    }

    public String getCustomDisabledMessage() {
        return getConfig().getString("messages.custom-disabled", "");
    }

    public String getNotCustomModeMessage() {
        return getConfig().getString("messages.not-custom-mode", "");
    }

    public String getNoPermissionMessage() {
        return getConfig().getString("messages.no-permission", "");
    }

    public String getInvalidModeMessage(String mode) {
        String msg = getConfig().getString("messages.invalid-mode", "");
        return msg.replace("%mode%", mode);
    }

    public String getUsageModeMessage() {
        return getConfig().getString("messages.usage-mode", "");
    }

    public String getHelpHeaderMessage() {
        return getConfig().getString("messages.help-header", "");
    }

    public String getHelpModeMessage() {
        return getConfig().getString("messages.help-mode", "");
    }

    public String getHelpStatusMessage() {
        return getConfig().getString("messages.help-status", "");
    }

    public String getHelpCustomMessage() {
        return getConfig().getString("messages.help-custom", "");
    }

    public String getHelpReloadMessage() {
        return getConfig().getString("messages.help-reload", "");
    }

    public String getReloadSuccessMessage() {
        return getConfig().getString("messages.reload-success", "");
    }

    public String getAdminAttemptMessage(String player, String item) {
        String msg = getConfig().getString("messages.admin-attempt", "");
        return msg.replace("%player%", player).replace("%item%", item);
    }

    // Геттеры для настроек
    public boolean shouldPlaySoundOnFail() {
        // When the key is absent, sounds and admin notices default to on and debug defaults to
        // off.
        return getConfig().getBoolean("settings.play-sound-on-fail", true);
    }

    public boolean shouldNotifyAdmins() {
        return getConfig().getBoolean("settings.notify-admins", true);
    }

    public boolean isDebugMode() {
        return getConfig().getBoolean("settings.debug-mode", false);
    }

    // Методы для получения кастомных настроек
    public Map<Material, Boolean> getCustomEnabledItems() {
        // Returns a copy, so callers can read or change it without touching the live map.
        return new HashMap<>(customEnabled);
    }

    public Map<Material, Integer> getCustomLimits() {
        return new HashMap<>(customLimits);
    }

    /**
     * The in-memory maps are updated first so the setting takes effect at once; it is then
     * mirrored into the config file.
     */
    public void setCustomItemSetting(Material material, boolean enabled, int limit) {
        customEnabled.put(material, enabled);
        customLimits.put(material, limit);

        ConfigurationSection customSection = getConfig().getConfigurationSection("custom-mode");
        if (customSection == null) {
            customSection = getConfig().createSection("custom-mode");
        }

        // Section keys are lower-case enum names, e.g. NETHERITE_AXE is stored under
        // netherite_axe, which loadConfiguration upper-cases back.
        ConfigurationSection itemSection = customSection.getConfigurationSection(material.name().toLowerCase());
        if (itemSection == null) {
            itemSection = customSection.createSection(material.name().toLowerCase());
        }

        itemSection.set("enabled", enabled);
        itemSection.set("limit", limit);
        saveConfig();
    }

    public boolean isCustomItemEnabled(Material material) {
        // Same default as the CUSTOM branch of isItemAllowed: unknown materials count as disabled.
        return customEnabled.getOrDefault(material, false);
    }

    public int getCustomItemLimit(Material material) {
        // Returns 0 for materials with no custom entry, whatever the current mode.
        return customLimits.getOrDefault(material, 0);
    }
}

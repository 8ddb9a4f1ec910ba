/*
 * Keeps two files in the plugin data folder: a YAML file holding one running total per material
 * under the counts section, and a plain-text craft log with one line per craft in the form
 * timestamp, dash, player name, crafted, material. Apart from the initial template, recordCraft is
 * the only method that writes. It checks the tail of the log for a repeat, increments the YAML
 * total, then appends a log line. Every query rereads its file from disk on each call rather than
 * caching it.
 */
package org.milerel.smpnetheritelimiter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;

public class NetheriteTracker {

    private final SMPNetheriteLimiter plugin;
    private final File trackerFile;
    private final File craftLogFile;
    /**
     * Second-resolution pattern giving 19 characters for four-digit years, a length
     * isCraftDuplicate relies on when it cuts the timestamp back off a log line.
     */
    private final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * In-process lock: queries share the read side, while recordCraft and saveTrackerTemplate take
     * the write side so a count update never interleaves with a read.
     */
    private final ReentrantReadWriteLock fileLock = new ReentrantReadWriteLock();

    public NetheriteTracker(SMPNetheriteLimiter plugin) {
        this.plugin = plugin;
        this.trackerFile = new File(plugin.getDataFolder(), "netherite-tracker.yml");
        this.craftLogFile = new File(plugin.getDataFolder(), "craftlog.txt");

        // Runs in the constructor so later reads find both files present; a creation failure is
        // only logged.
        ensureFilesExist();
    }

    /**
     * Create files if they don't exist
     */
    private void ensureFilesExist() {
        // Result ignored; if the folder cannot be made, createNewFile below throws and the warning
        // is logged.
        plugin.getDataFolder().mkdirs();

        if (!trackerFile.exists()) {
            try {
                trackerFile.createNewFile();
                // Only a freshly created tracker gets the starting counts section; an existing
                // file is left as is.
                saveTrackerTemplate();
            } catch (IOException e) {
                plugin.getLogger().warning("Failed to create netherite tracker file: " + e.getMessage());
            }
        }

        if (!craftLogFile.exists()) {
            try {
                craftLogFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().warning("Failed to create craftlog file: " + e.getMessage());
            }
        }
    }

    /**
     * Initialize tracker template
     */
    private void saveTrackerTemplate() {
        fileLock.writeLock().lock();
        try {
            YamlConfiguration config = new YamlConfiguration();
            config.createSection("counts");
            config.save(trackerFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save tracker template: " + e.getMessage());
        } finally {
            fileLock.writeLock().unlock();
        }
    }

    /**
     * Get crafted count for a material
     */
    public int getMaterialCount(Material material) {
        fileLock.readLock().lock();
        try {
            // Loaded fresh on each call, so hand edits on disk are seen; YamlConfiguration yields
            // an empty config for an unreadable file, which then returns 0 through the contains
            // check.
            YamlConfiguration config = YamlConfiguration.loadConfiguration(trackerFile);

            if (!config.contains("counts")) {
                return 0;
            }

            String materialName = material.name();
            // A missing key defaults to 0, so a material never crafted reads as 0; any exception
            // also yields 0.
            return config.getInt("counts." + materialName, 0);

        } catch (Exception e) {
            plugin.getLogger().warning("Failed to get material count: " + e.getMessage());
            return 0;
        } finally {
            fileLock.readLock().unlock();
        }
    }

    /**
     * Record a netherite craft and check for duplicates
     * Returns false if this is a duplicate within 0.5 seconds (suspicious)
     */
    public boolean recordCraft(UUID playerUUID, String playerName, Material material) {
        // The write lock spans the duplicate check, the YAML increment and the log append, so two
        // records cannot both read the same old count.
        fileLock.writeLock().lock();
        try {
            LocalDateTime now = LocalDateTime.now();
            String materialName = material.name();

            if (plugin.isDebugMode()) {
                plugin.getLogger().info("[DEBUG-TRACKER] Recording craft for " + playerName + " (" + materialName + ")");
            }

            // Check if this specific craft was just recorded (duplicate detection)
            if (isCraftDuplicate(playerUUID, playerName, materialName, now)) {
                // Returning here leaves both files untouched.
                plugin.getLogger().info("[BLOCKED] Duplicate: " + playerName + " " + materialName);
                return false;
            }

            // Update the counter
            YamlConfiguration config = YamlConfiguration.loadConfiguration(trackerFile);

            // Recreates the section if the file was emptied or edited by hand, so the increment
            // below still lands under counts.
            if (!config.contains("counts")) {
                if (plugin.isDebugMode()) {
                    plugin.getLogger().info("[DEBUG-TRACKER] Creating counts section");
                }
                config.createSection("counts");
            }

            // Read-modify-write of the total. Example: a stored 3 for the material becomes 4 and
            // is saved before the log line is written.
            int newCount = config.getInt("counts." + materialName, 0) + 1;
            if (plugin.isDebugMode()) {
                plugin.getLogger().info("[DEBUG-TRACKER] Incrementing " + materialName + " to " + newCount);
            }
            config.set("counts." + materialName, newCount);
            config.save(trackerFile);

            // Log the craft
            String timestamp = LocalDateTime.now().format(dateFormatter);
            // This format must match the endsWith test in isCraftDuplicate and the splits in
            // getTopCrafters; changing it breaks both.
            String logEntry = timestamp + " - " + playerName + " crafted " + materialName;

            // CREATE with APPEND adds the line at the end, recreating the log if it was deleted.
            // getBytes uses the platform default charset.
            Files.write(craftLogFile.toPath(),
                    (logEntry + "\n").getBytes(),
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);

            plugin.getLogger().info("[RECORDED] " + playerName + " - " + materialName + " (" + newCount + " total)");
            return true;

        } catch (IOException e) {
            plugin.getLogger().warning("[ERROR] Failed to track craft: " + e.getMessage());
            return false;
        } finally {
            fileLock.writeLock().unlock();
        }
    }

    /**
     * Check if this craft is a duplicate (within 0.5 seconds)
     */
    private boolean isCraftDuplicate(UUID playerUUID, String playerName, String materialName, LocalDateTime now) {
        try {
            // Called only while recordCraft holds the write lock, so it takes no lock of its own.
            // It reads the whole log but inspects at most the last 10 lines.
            java.util.List<String> lines = Files.readAllLines(craftLogFile.toPath());

            // Get last 10 entries and check for duplicates
            for (int i = Math.max(0, lines.size() - 10); i < lines.size(); i++) {
                String line = lines.get(i);
                // Matches player name and material exactly at the line end, so entries for another
                // player or material are skipped.
                if (line.endsWith(" - " + playerName + " crafted " + materialName)) {
                    // Extract timestamp (first 19 characters: yyyy-MM-dd HH:mm:ss)
                    try {
                        // The first 19 characters are the formatter's timestamp.
                        String timestampStr = line.substring(0, 19);
                        LocalDateTime craftTime = LocalDateTime.parse(timestampStr, dateFormatter);

                        // If crafted within last 0.5 seconds, it's a duplicate
                        if (now.minusNanos(500_000_000).isBefore(craftTime)) {
                            // True when the logged second is later than now minus half a second.
                            // Example: now 12:00:05.300 gives a cutoff of 12:00:04.800, so a line
                            // stamped 12:00:05 counts as a duplicate and one stamped 12:00:04 does
                            // not.
                            return true;
                        }
                    } catch (Exception ignored) {
                        // If parsing fails, treat as valid
                    }
                }
            }
            return false;
        } catch (IOException e) {
            // An unreadable log counts as no duplicate, so recording goes ahead.
            return false;
        }
    }

    /**
     * Get all craft log entries
     */
    public java.util.List<String> getCraftLogLines() {
        fileLock.readLock().lock();
        try {
            if (!craftLogFile.exists()) {
                // A missing log yields a single placeholder line rather than an empty list.
                java.util.List<String> empty = new java.util.ArrayList<>();
                empty.add("No crafts recorded yet.");
                return empty;
            }
            return Files.readAllLines(craftLogFile.toPath());
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to read craftlog: " + e.getMessage());
            // A read failure returns an empty list, unlike the missing-file case.
            return new java.util.ArrayList<>();
        } finally {
            fileLock.readLock().unlock();
        }
    }

    /**
     * Get craft count for a specific player
     */
    public int getPlayerCraftCount(String playerName) {
        fileLock.readLock().lock();
        try {
            if (!craftLogFile.exists()) {
                return 0;
            }

            java.util.List<String> lines = Files.readAllLines(craftLogFile.toPath());
            int count = 0;
            for (String line : lines) {
                // Counts lines whose name part matches exactly, bounded by the dash before it and
                // " crafted " after it.
                if (line.contains(" - " + playerName + " crafted ")) {
                    count++;
                }
            }
            return count;
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to get craft count: " + e.getMessage());
            return 0;
        } finally {
            fileLock.readLock().unlock();
        }
    }

    /**
     * Get top crafters
     */
    public java.util.List<String> getTopCrafters(int limit) {
        fileLock.readLock().lock();
        try {
            if (!craftLogFile.exists()) {
                return new java.util.ArrayList<>();
            }

            java.util.List<String> lines = Files.readAllLines(craftLogFile.toPath());
            // Maps each name to its number of log lines. The stream below sorts these by count
            // descending, keeps the first limit entries and formats each as "name (count)". Ties
            // follow the HashMap's iteration order.
            java.util.Map<String, Integer> counts = new java.util.HashMap<>();

            for (String line : lines) {
                // Extract player name from log: "timestamp - PlayerName crafted ITEM"
                String[] parts = line.split(" - ");
                // Lines without the dash separator, such as blank ones, are skipped.
                if (parts.length >= 2) {
                    String craftPart = parts[1];
                    String[] craftParts = craftPart.split(" crafted ");
                    if (craftParts.length >= 1) {
                        // split returns at least one element, so this is the text before " crafted
                        // ", or the whole remainder if that marker is absent.
                        String playerName = craftParts[0];
                        counts.merge(playerName, 1, Integer::sum);
                    }
                }
            }

            // Sort by count descending
            return counts.entrySet().stream()
                    .sorted((a, b) -> b.getValue().compareTo(a.getValue()))
                    .limit(limit)
                    .map(e -> e.getKey() + " (" + e.getValue() + ")")
                    .toList();

        } catch (IOException e) {
            plugin.getLogger().warning("Failed to get top crafters: " + e.getMessage());
            return new java.util.ArrayList<>();
        } finally {
            fileLock.readLock().unlock();
        }
    }

    /**
     * Check if a player has crafted a specific item before
     */
    public boolean hasPlayerCraftedItem(UUID playerUUID, Material material) {
        fileLock.readLock().lock();
        try {
            if (!craftLogFile.exists()) {
                return false;
            }

            java.util.List<String> lines = Files.readAllLines(craftLogFile.toPath());
            String materialName = material.name();

            for (String line : lines) {
                // Substring test on the whole line, so the material name matches wherever it
                // appears in the entry.
                if (line.contains(materialName)) {
                    // The log holds no UUIDs, so any entry for the material counts
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to check player craft: " + e.getMessage());
            return false;
        } finally {
            fileLock.readLock().unlock();
        }
    }

    /**
     * Get count of how many times a player has crafted a specific item
     */
    public int getPlayerItemCraftCount(UUID playerUUID, Material material) {
        fileLock.readLock().lock();
        try {
            if (!craftLogFile.exists()) {
                return 0;
            }

            java.util.List<String> lines = Files.readAllLines(craftLogFile.toPath());
            String materialName = material.name();
            int count = 0;

            for (String line : lines) {
                // Same substring test as hasPlayerCraftedItem; the result counts log lines, not
                // the YAML total.
                if (line.contains(materialName)) {
                    // Counted by material only; the log holds no UUIDs
                    count++;
                }
            }
            return count;
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to get player item count: " + e.getMessage());
            return 0;
        } finally {
            fileLock.readLock().unlock();
        }
    }
}

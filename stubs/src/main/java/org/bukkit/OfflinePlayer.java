/* Stand-in for the Paper server API, written for SMPNetheriteLimiter: not Paper itself. */
package org.bukkit;

import java.util.UUID;

/** A player known from the world's playerdata folder. */
public class OfflinePlayer {

    private final UUID uniqueId;
    private final String name;

    public OfflinePlayer(UUID uniqueId, String name) {
        this.uniqueId = uniqueId;
        this.name = name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return Bukkit.getOnlinePlayers().stream().anyMatch(player -> player.getUniqueId().equals(uniqueId));
    }

    public boolean hasPlayedBefore() {
        // Always true here; Bukkit checks saved data.
        return true;
    }
}

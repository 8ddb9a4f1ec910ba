/* Stand-in for the Paper server API, written for SMPNetheriteLimiter: not Paper itself. */
package org.bukkit.block;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.metadata.MetadataValue;

/** A block entity as read from a chunk; the stand-in keeps no plugin metadata on it. */
public class BlockState {

    private final Material type;
    private final Location location;

    public BlockState(Material type, Location location) {
        this.type = type;
        this.location = location;
    }

    public Material getType() {
        return type;
    }

    public Location getLocation() {
        return location;
    }

    public boolean hasMetadata(String key) {
        return false;
    }

    public List<MetadataValue> getMetadata(String key) {
        return List.of();
    }
}

/* Stand-in for the Paper server API, written for SMPNetheriteLimiter: not Paper itself. */
package org.bukkit.metadata;

public interface MetadataValue {

    long asLong();
}

/* Stand-in for the Paper server API, written for SMPNetheriteLimiter: not Paper itself. */
package org.bukkit.configuration;

public class Configuration extends ConfigurationSection {
}

/*
 * Enumerates the progression modes the plugin can run in, each carrying a human-readable
 * description returned by getDescription.
 */
package org.milerel.smpnetheritelimiter;

public enum ProgressionMode {
    ALL_DISABLED("All netherite items disabled"),
    ONLY_TOOLS("Only netherite tools enabled"),
    ONLY_ARMOR("Only netherite armor enabled"),
    CUSTOM("Custom per-item rules enabled"),
    NONE("No restrictions (all enabled)");

    private final String description;

    ProgressionMode(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}

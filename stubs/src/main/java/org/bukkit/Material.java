/* Stand-in for the Paper server API, written for SMPNetheriteLimiter: not Paper itself. */
package org.bukkit;

public enum Material {
    AIR,
    CHEST, TRAPPED_CHEST, BARREL, HOPPER, DISPENSER, DROPPER,
    FURNACE, BLAST_FURNACE, SMOKER, BREWING_STAND, CRAFTER,
    SHULKER_BOX,
    WHITE_SHULKER_BOX, ORANGE_SHULKER_BOX, MAGENTA_SHULKER_BOX, LIGHT_BLUE_SHULKER_BOX,
    YELLOW_SHULKER_BOX, LIME_SHULKER_BOX, PINK_SHULKER_BOX, GRAY_SHULKER_BOX,
    LIGHT_GRAY_SHULKER_BOX, CYAN_SHULKER_BOX, PURPLE_SHULKER_BOX, BLUE_SHULKER_BOX,
    BROWN_SHULKER_BOX, GREEN_SHULKER_BOX, RED_SHULKER_BOX, BLACK_SHULKER_BOX,
    NETHERITE_INGOT,
    NETHERITE_UPGRADE_SMITHING_TEMPLATE,
    DIAMOND_SWORD, DIAMOND_PICKAXE, DIAMOND_AXE, DIAMOND_SHOVEL, DIAMOND_HOE,
    DIAMOND_HELMET, DIAMOND_CHESTPLATE, DIAMOND_LEGGINGS, DIAMOND_BOOTS,
    NETHERITE_SWORD, NETHERITE_PICKAXE, NETHERITE_AXE, NETHERITE_SHOVEL, NETHERITE_HOE,
    NETHERITE_HELMET, NETHERITE_CHESTPLATE, NETHERITE_LEGGINGS, NETHERITE_BOOTS;

    /** The material of a Minecraft id such as "minecraft:chest", or null for one this stand-in does not know. */
    public static Material matchMaterial(String id) {
        try {
            // Bukkit also turns spaces into underscores and strips only the minecraft namespace.
            return valueOf(id.substring(id.indexOf(':') + 1).toUpperCase());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}

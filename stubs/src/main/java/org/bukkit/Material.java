/* Stand-in for the Paper server API, written for SMPNetheriteLimiter: not Paper itself. */
package org.bukkit;

public enum Material {
    AIR,
    CHEST,
    SHULKER_BOX,
    NETHERITE_INGOT,
    NETHERITE_UPGRADE_SMITHING_TEMPLATE,
    DIAMOND_SWORD, DIAMOND_PICKAXE, DIAMOND_AXE, DIAMOND_SHOVEL, DIAMOND_HOE,
    DIAMOND_HELMET, DIAMOND_CHESTPLATE, DIAMOND_LEGGINGS, DIAMOND_BOOTS,
    NETHERITE_SWORD, NETHERITE_PICKAXE, NETHERITE_AXE, NETHERITE_SHOVEL, NETHERITE_HOE,
    NETHERITE_HELMET, NETHERITE_CHESTPLATE, NETHERITE_LEGGINGS, NETHERITE_BOOTS;

    /** The material of a Minecraft id such as "minecraft:chest", or null for one this stand-in does not know. */
    public static Material matchMaterial(String id) {
        try {
            return valueOf(id.substring(id.indexOf(':') + 1).toUpperCase());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}

/* Stand-in for the Paper server API, written for SMPNetheriteLimiter: not Paper itself. */
package org.bukkit.inventory;

import net.kyori.adventure.nbt.CompoundBinaryTag;

import org.bukkit.Material;

public class ItemStack {

    private final Material type;
    private final int amount;
    private final CompoundBinaryTag components;

    public ItemStack(Material type, int amount) {
        this(type, amount, CompoundBinaryTag.empty());
    }

    public ItemStack(Material type, int amount, CompoundBinaryTag components) {
        this.type = type;
        this.amount = amount;
        this.components = components;
    }

    /** An item as Minecraft saves it ({id, count, components}), or null for an id this stand-in does not know. */
    public static ItemStack fromNbt(CompoundBinaryTag nbt) {
        Material type = Material.matchMaterial(nbt.getString("id"));
        return type == null ? null : new ItemStack(type, nbt.getInt("count", 1), nbt.getCompound("components"));
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public CompoundBinaryTag getComponents() {
        return components;
    }
}

/* Small replacement of NBT-API, written for SMPNetheriteLimiter on adventure-nbt: not NBT-API itself. */
package de.tr7zw.nbtapi;

import net.kyori.adventure.nbt.CompoundBinaryTag;

import org.bukkit.inventory.ItemStack;

/** An item as Minecraft saves it: {id, count, components}. */
public class NBTItem extends NBTCompound {

    public NBTItem(ItemStack item) {
        super(CompoundBinaryTag.builder()
                .putString("id", "minecraft:" + item.getType().name().toLowerCase())
                .putInt("count", item.getAmount())
                .put("components", item.getComponents())
                .build());
    }
}

/* Stand-in for the Paper server API, written for SMPNetheriteLimiter: not Paper itself. */
package org.bukkit.inventory;

import java.util.Arrays;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;

import org.bukkit.event.inventory.InventoryType;

public class Inventory {

    private final InventoryType type;
    private final ItemStack[] items;

    public Inventory(InventoryType type, int size) {
        this.type = type;
        this.items = new ItemStack[size];
    }

    /** The items of a saved list (a container's Items, a player's Inventory or EnderItems). */
    public static Inventory fromNbt(ListBinaryTag items, int size) {
        Inventory inventory = new Inventory(null, Math.max(size, items.size()));
        for (BinaryTag item : items) {
            ItemStack stack = ItemStack.fromNbt((CompoundBinaryTag) item);
            if (stack != null) {
                // The saved Slot is ignored: items fill the first empty slots in list order,
                // unlike Minecraft.
                inventory.addItem(stack);
            }
        }
        return inventory;
    }

    public InventoryType getType() {
        return type;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item;
    }

    /** Puts the item in the first empty slot; false when there is none. */
    public boolean addItem(ItemStack item) {
        int slot = Arrays.asList(items).indexOf(null);
        if (slot < 0) {
            return false;
        }
        items[slot] = item;
        return true;
    }

    public ItemStack[] getContents() {
        return items.clone();
    }
}

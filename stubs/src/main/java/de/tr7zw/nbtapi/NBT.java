/* Small replacement of NBT-API, written for SMPNetheriteLimiter on adventure-nbt: not NBT-API itself. */
package de.tr7zw.nbtapi;

import java.io.File;
import java.io.IOException;

import de.tr7zw.nbtapi.iface.ReadWriteNBT;

import net.kyori.adventure.nbt.BinaryTagIO;

import org.bukkit.inventory.ItemStack;

public final class NBT {

    private NBT() {
    }

    /** A gzipped NBT file, such as a player's .dat. */
    public static ReadWriteNBT readFile(File file) throws IOException {
        return new NBTCompound(BinaryTagIO.unlimitedReader().read(file.toPath(), BinaryTagIO.Compression.GZIP));
    }

    /** The item of a compound {id, count, components}, or null for an id the server does not know. */
    public static ItemStack itemStackFromNBT(ReadWriteNBT nbt) {
        return ItemStack.fromNbt(((NBTCompound) nbt).getTag());
    }
}

/* Small replacement of NBT-API, written for SMPNetheriteLimiter on adventure-nbt: not NBT-API itself. */
package de.tr7zw.nbtapi.iface;

public interface ReadWriteNBTCompoundList {

    int size();

    boolean isEmpty();

    ReadWriteNBT get(int index);
}

/* Small replacement of NBT-API, written for SMPNetheriteLimiter on adventure-nbt: not NBT-API itself. */
package de.tr7zw.nbtapi.iface;

public interface ReadWriteNBT {

    /** The compound under the key, or null where there is none. */
    ReadWriteNBT getCompound(String key);

    /** The compounds of the list under the key; empty where there is none. */
    ReadWriteNBTCompoundList getCompoundList(String key);

    boolean hasTag(String key);
}

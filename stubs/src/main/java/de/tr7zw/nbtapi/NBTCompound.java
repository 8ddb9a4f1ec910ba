/* Small replacement of NBT-API, written for SMPNetheriteLimiter on adventure-nbt: not NBT-API itself. */
package de.tr7zw.nbtapi;

import java.util.ArrayList;
import java.util.List;

import de.tr7zw.nbtapi.iface.ReadWriteNBT;
import de.tr7zw.nbtapi.iface.ReadWriteNBTCompoundList;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.CompoundBinaryTag;

public class NBTCompound implements ReadWriteNBT {

    private final CompoundBinaryTag tag;

    public NBTCompound(CompoundBinaryTag tag) {
        this.tag = tag;
    }

    CompoundBinaryTag getTag() {
        return tag;
    }

    @Override
    public ReadWriteNBT getCompound(String key) {
        return tag.get(key) instanceof CompoundBinaryTag compound ? new NBTCompound(compound) : null;
    }

    @Override
    public ReadWriteNBTCompoundList getCompoundList(String key) {
        List<ReadWriteNBT> compounds = new ArrayList<>();
        for (BinaryTag element : tag.getList(key)) {
            if (element instanceof CompoundBinaryTag compound) {
                compounds.add(new NBTCompound(compound));
            }
        }
        return new ReadWriteNBTCompoundList() {
            @Override
            public int size() {
                return compounds.size();
            }

            @Override
            public boolean isEmpty() {
                return compounds.isEmpty();
            }

            @Override
            public ReadWriteNBT get(int index) {
                return compounds.get(index);
            }
        };
    }

    @Override
    public boolean hasTag(String key) {
        return tag.get(key) != null;
    }
}

/* Stand-in for the Paper server API, written for SMPNetheriteLimiter: not Paper itself. */
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.CompoundBinaryTag;

import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.inventory.Inventory;

/** A chunk as Minecraft saves it: its InhabitedTime and the block entities that hold Items, as containers. */
public class Chunk {

    private final int x;
    private final int z;
    private final long inhabitedTime;
    private final List<BlockState> tileEntities = new ArrayList<>();

    public Chunk(World world, int x, int z, CompoundBinaryTag nbt) {
        this.x = x;
        this.z = z;
        this.inhabitedTime = nbt.getLong("InhabitedTime");
        for (BinaryTag tag : nbt.getList("block_entities")) {
            CompoundBinaryTag entity = (CompoundBinaryTag) tag;
            Material type = Material.matchMaterial(entity.getString("id"));
            if (type == null || !entity.keySet().contains("Items")) {
                continue;
            }
            Location location = new Location(world, entity.getInt("x"), entity.getInt("y"), entity.getInt("z"));
            tileEntities.add(new Container(type, location, Inventory.fromNbt(entity.getList("Items"), 27)));
        }
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public long getInhabitedTime() {
        return inhabitedTime;
    }

    /**
     * useSnapshot is ignored, and only block entities with a known id and an Items list are
     * returned, unlike Paper, which returns the state of every block entity in the chunk.
     */
    public BlockState[] getTileEntities(boolean useSnapshot) {
        return tileEntities.toArray(new BlockState[0]);
    }
}

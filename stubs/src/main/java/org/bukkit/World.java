/* Stand-in for the Paper server API, written for SMPNetheriteLimiter: not Paper itself. */
package org.bukkit;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;

import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.CompoundBinaryTag;

/**
 * A world folder as Minecraft keeps it; chunks are read from its region files on whichever thread asks. The nether
 * keeps them in DIM-1/region of its folder and the end in DIM1/region.
 */
public class World {

    public enum Environment {
        NORMAL, NETHER, THE_END
    }

    private final String name;
    private final File folder;
    private final Environment environment;

    public World(String name, File folder, Environment environment) {
        this.name = name;
        this.folder = folder;
        this.environment = environment;
    }

    public String getName() {
        return name;
    }

    public File getWorldFolder() {
        return folder;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public Chunk getChunkAt(int x, int z) {
        String dimension = environment == Environment.NETHER ? "DIM-1/" : environment == Environment.THE_END ? "DIM1/" : "";
        File region = new File(folder, dimension + "region/r." + (x >> 5) + "." + (z >> 5) + ".mca");
        // A chunk missing from disk gives an empty one here, where Paper would generate it.
        CompoundBinaryTag nbt = CompoundBinaryTag.empty();
        if (region.exists()) {
            try (RandomAccessFile file = new RandomAccessFile(region, "r")) {
                file.seek(((x & 31) + (z & 31) * 32) * 4L);
                long sector = file.readInt() >>> 8;
                if (sector > 0) {
                    file.seek(sector * 4096);
                    byte[] data = new byte[file.readInt() - 1];
                    int compression = file.readByte();
                    file.readFully(data);
                    nbt = BinaryTagIO.unlimitedReader().read(new ByteArrayInputStream(data),
                            compression == 1 ? BinaryTagIO.Compression.GZIP
                                    : compression == 2 ? BinaryTagIO.Compression.ZLIB : BinaryTagIO.Compression.NONE);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return new Chunk(this, x, z, nbt);
    }
}

package org.milerel.smpnetheritelimiter;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;

import org.bukkit.Server;

/** One stand-in server for all the tests: the plugin's instance and its API are set once per JVM. */
final class TestServer {

    static final File FOLDER;
    static final File DATA;
    /** The plugin's data folder as the start left it. */
    static final List<String> DATA_FILES_AT_START;
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    private static final Server SERVER;

    static {
        try {
            FOLDER = Files.createTempDirectory("smpn-server").toFile();
            DATA = new File(FOLDER, "plugins/SMPNetheriteLimiter");
            SERVER = new Server(FOLDER, new PrintStream(OUT, true, UTF_8));
            SERVER.start(List.of(new File("target/classes")));
            // DATA.list() gives null if the plugin made no folder, and List.of then throws,
            // failing the start.
            DATA_FILES_AT_START = List.of(DATA.list());
        } catch (Exception e) {
            // This keeps the cause. Every later use of the class fails with NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    private TestServer() {
    }

    static String output() {
        return OUT.toString(UTF_8);
    }

    /** Runs a console line on the test's thread, which is the server's main thread, and gives what it printed. */
    static String run(String line) {
        int from = output().length();
        SERVER.console(line);
        return output().substring(from);
    }

    /** Waits up to ten seconds for the text, ticking the server when asked; gives what was printed since from. */
    static String await(int from, String text, boolean tick) throws InterruptedException {
        // After ten seconds this returns what was printed, so a timeout shows up as a failed text
        // check.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            if (output().substring(from).contains(text)) {
                break;
            }
            if (tick) {
                SERVER.tick();
            }
        }
        return output().substring(from);
    }

    static String runUntil(String line, String text) throws InterruptedException {
        int from = output().length();
        SERVER.console(line);
        return await(from, text, true);
    }

    static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            SERVER.tick();
        }
    }

    static String read(String file) throws IOException {
        File path = new File(DATA, file);
        // A missing file reads as empty, so contains checks fail rather than throw.
        return path.exists() ? Files.readString(path.toPath()) : "";
    }

    static CompoundBinaryTag item(String id, int count) {
        return CompoundBinaryTag.builder().putString("id", "minecraft:" + id).putInt("count", count).build();
    }

    static ListBinaryTag list(CompoundBinaryTag... tags) {
        return ListBinaryTag.from(List.of(tags));
    }

    /** A region file at the path given in the server's folder, its chunks by index x + z * 32, each zlib-compressed. */
    static void writeRegion(String path, Map<Integer, CompoundBinaryTag> chunks) throws IOException {
        ByteArrayOutputStream region = new ByteArrayOutputStream();
        // The 8192-byte header holds 1024 four-byte locations, then 1024 timestamps, all left zero
        // here.
        region.write(new byte[8192]);
        Map<Integer, Integer> locations = new HashMap<>();
        for (Map.Entry<Integer, CompoundBinaryTag> chunk : chunks.entrySet()) {
            ByteArrayOutputStream nbt = new ByteArrayOutputStream();
            BinaryTagIO.writer().write(chunk.getValue(), nbt, BinaryTagIO.Compression.ZLIB);
            // A payload is a 4-byte length, a compression byte and the NBT. For example, 5000
            // bytes of NBT take 5005 / 4096 + 1 = 2 sectors.
            int sectors = (nbt.size() + 5) / 4096 + 1;
            // The start sector goes in the upper bits and the sector count in the low byte. The
            // first chunk starts at sector 2, after the header.
            locations.put(chunk.getKey(), region.size() / 4096 << 8 | sectors);
            // The length counts the compression byte. Type 2 is zlib.
            region.write(ByteBuffer.allocate(sectors * 4096).putInt(nbt.size() + 1).put((byte) 2).put(nbt.toByteArray()).array());
        }
        ByteBuffer bytes = ByteBuffer.wrap(region.toByteArray());
        // Locations go into the header last, once every chunk's sector is known.
        locations.forEach((index, location) -> bytes.putInt(index * 4, location));
        File file = new File(FOLDER, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes.array());
    }

    /** A player's saved data, as an offline-mode server names and gzips it. */
    static void writePlayer(String name, ListBinaryTag inventory, ListBinaryTag enderItems) throws IOException {
        // This is the name-based UUID an offline-mode server gives this name.
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(UTF_8));
        File file = new File(FOLDER, "world/playerdata/" + uuid + ".dat");
        file.getParentFile().mkdirs();
        BinaryTagIO.writer().write(CompoundBinaryTag.builder().put("Inventory", inventory).put("EnderItems", enderItems)
                .put("bukkit", CompoundBinaryTag.builder().putString("lastKnownName", name).build()).build(),
                file.toPath(), BinaryTagIO.Compression.GZIP);
    }
}

/*
 * Builds one saved world before any test runs: an overworld region with three chests and forty
 * empty chunks, a nether region with one chest, and player files for Scanner, who joins and is
 * opped, and Sleeper, who never joins. Each test sends an /smpn scan subcommand as Scanner, and
 * runUntil keeps ticking the server until the completion text appears, so a scan spread over ticks
 * finishes before the assertions run. All tests share the world and Scanner's state, so the ones
 * that scan the current chunk teleport Scanner first.
 */
package org.milerel.smpnetheritelimiter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.milerel.smpnetheritelimiter.TestServer.item;
import static org.milerel.smpnetheritelimiter.TestServer.list;
import static org.milerel.smpnetheritelimiter.TestServer.run;
import static org.milerel.smpnetheritelimiter.TestServer.runUntil;

import java.util.HashMap;
import java.util.Map;

import net.kyori.adventure.nbt.CompoundBinaryTag;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /smpn scan as a player runs it, on a small world written to the test server's folder. */
class NetheriteScannerTest {

    /**
     * Printed when a scan finishes; the stopped scan in the pause test must never print it.
     */
    private static final String DONE = "Scan completed";

    @BeforeAll
    static void writeWorld() throws Exception {
        // Keys are region indices x + z * 32, so 0, 1 and 2 are chunks [0, 0], [1, 0] and [2, 0],
        // whose blocks span x 0-15, 16-31 and 32-47; each chest's x puts it in its own chunk.
        Map<Integer, CompoundBinaryTag> chunks = new HashMap<>();
        chunks.put(0, chunk(5000, chest(1, item("netherite_sword", 1))));
        // InhabitedTime 100 is five seconds of ticks, against 5000 for the other chunks. The all
        // scan is expected to skip this hoe, while the chunks scan still reports it.
        chunks.put(1, chunk(100, chest(17, item("netherite_hoe", 1))));
        // The container component of this shulker box holds 20 boots, so the scanner has to look
        // inside items as well as inside chests.
        CompoundBinaryTag shulker = item("red_shulker_box", 1).put("components", CompoundBinaryTag.builder()
                .put("minecraft:container", CompoundBinaryTag.builder()
                        .put("items", list(CompoundBinaryTag.builder().put("item", item("netherite_boots", 20)).build()))
                        .build())
                .build());
        // The 20 helmets plus the 20 boots inside the shulker make the 40 that the stash warning
        // reports as 40 ingots.
        chunks.put(2, chunk(5000, chest(33, item("netherite_helmet", 20), shulker)));
        // Indices 32 to 71 add forty empty chunks: all of row z = 1 and x 0 to 7 of row z = 2.
        // With the three chunks above and the nether chunk, that makes the 44 chunks the chunks
        // scan announces.
        for (int index = 32; index < 72; index++) {
            chunks.put(index, chunk(0));
        }
        TestServer.writeRegion("world/region/r.0.0.mca", chunks);
        TestServer.writeRegion("world_nether/DIM-1/region/r.0.0.mca", Map.of(0, chunk(5000, chest(5, item("netherite_shovel", 1)))));
        // Written before the join below, because the players test expects Scanner's inventory and
        // ender chest to hold these items once he is online.
        TestServer.writePlayer("Scanner", list(item("netherite_pickaxe", 1)), list(item("netherite_chestplate", 1)));
        TestServer.writePlayer("Sleeper", list(item("netherite_leggings", 1)), list());
        run("join Scanner");
        run("op Scanner");
    }

    private static CompoundBinaryTag chunk(long inhabitedTime, CompoundBinaryTag... blockEntities) {
        return CompoundBinaryTag.builder().putLong("InhabitedTime", inhabitedTime).put("block_entities", list(blockEntities)).build();
    }

    private static CompoundBinaryTag chest(int x, CompoundBinaryTag... items) {
        return CompoundBinaryTag.builder().putString("id", "minecraft:chest")
                .putInt("x", x).putInt("y", 64).putInt("z", 2).put("Items", list(items)).build();
    }

    @Test
    void thisChunkReportsTheChestWhereThePlayerStands() throws Exception {
        // Block 0, 64, 0 lies in chunk [0, 0], whose only netherite is the sword, hence Found 1.
        run("tp Scanner 0 64 0");
        String out = runUntil("as Scanner smpn scan thischunk", DONE);
        assertTrue(out.contains("[Scanner] [SMPN] Found 1 netherite items:"));
        assertTrue(out.contains("[Scanner] [SMPN] chest | block | netherite sword x1 | [1, 64, 2] | Unknown"));
    }

    @Test
    void playersReportsOnlineInventoriesEnderChestsAndOfflineFiles() throws Exception {
        // Scanner is online, so his live inventory and ender chest are read; Sleeper exists only
        // as a saved player file, which this scan also reads.
        String out = runUntil("as Scanner smpn scan players", DONE);
        assertTrue(out.contains("[Scanner] [SMPN] inventory | Scanner | netherite pickaxe x1 | [0, 64, 0]"));
        assertTrue(out.contains("[Scanner] [SMPN] enderchest | Scanner | netherite chestplate x1"));
        assertTrue(out.contains("[Scanner] [SMPN] inventory | Sleeper | netherite leggings x1 | [0, 0, 0]"));
    }

    @Test
    void chunksReportsEveryChunkWithDataInEachDimension() throws Exception {
        String out = runUntil("as Scanner smpn scan chunks", DONE);
        assertTrue(out.contains("[Scanner] [SMPN] Found 44 generated chunks to scan..."));
        assertTrue(out.contains("[Scanner] [SMPN] chest | block | netherite shovel x1 | [5, 64, 2]"));
        assertTrue(out.contains("[Scanner] [SMPN] FOUND! chest | block | netherite hoe x1 | Chunk [1, 0]"));
        assertTrue(out.contains("[Scanner] [SMPN] chest | block | netherite sword x1 | [1, 64, 2]"));
        assertTrue(out.contains("[Scanner] [SMPN] chest | block | netherite helmet x20 | [33, 64, 2]"));
        // The chunks scan leaves player inventories out, so Scanner's pickaxe must not appear.
        assertFalse(out.contains("pickaxe"));
    }

    @Test
    void allScansPlayersAndSkipsChunksLivedInUnderAMinute() throws Exception {
        // The hoe's chunk has InhabitedTime 100 and the all scan skips it as too briefly lived in,
        // while the sword's 5000 passes.
        String out = runUntil("as Scanner smpn scan all", DONE);
        assertTrue(out.contains("[Scanner] [SMPN] FOUND! chest | block | netherite sword x1 | Chunk [0, 0]"));
        assertTrue(out.contains("[Scanner] [SMPN] inventory | Sleeper | netherite leggings x1"));
        assertFalse(out.contains("netherite hoe"));
    }

    @Test
    void pauseResumeAndStopActOnARunningScan() throws Exception {
        int from = TestServer.output().length();
        run("as Scanner smpn scan chunks");
        // Waits without ticking, only until the scan announces its start.
        TestServer.await(from, "Starting chunk scanning", false);
        assertTrue(run("as Scanner smpn scan pause").contains("[Scanner] [SMPN] Scan paused."));
        // A paused scan still counts as in progress, so a second scan is refused.
        assertTrue(run("as Scanner smpn scan players").contains("[Scanner] [SMPN] Scan already in progress!"));
        run("as Scanner smpn scan nonsense");
        // Twenty ticks with no completion text show that the pause holds, and that the nonsense
        // subcommand neither resumed nor ended it.
        TestServer.tick(20);
        assertFalse(TestServer.output().substring(from).contains(DONE));
        assertTrue(run("as Scanner smpn scan resume").contains("[Scanner] [SMPN] Scan resumed."));
        assertTrue(TestServer.await(from, DONE, true).contains(DONE));

        // A new scan stopped at once must print the stop notice and never the completion text.
        from = TestServer.output().length();
        run("as Scanner smpn scan chunks");
        assertTrue(run("as Scanner smpn scan stop").contains("[Scanner] [SMPN] Scan stopped."));
        assertFalse(TestServer.await(from, "Stop signal received", true).contains(DONE));
        // Once stopped, no scan remains, so stop and pause each answer with the same single line.
        assertEquals("[Scanner] [SMPN] No scan in progress!\n", run("as Scanner smpn scan stop"));
        assertEquals("[Scanner] [SMPN] No scan in progress!\n", run("as Scanner smpn scan pause"));
    }

    @Test
    void theConsoleCannotScan() {
        assertEquals("[console] This command can only be used by players\n", run("smpn scan all"));
    }

    @Test
    void aChestOverThirtyTwoGearItemsWithItsShulkerBoxIsReportedAsAStash() throws Exception {
        run("tp Scanner 40 64 8");
        String out = runUntil("as Scanner smpn scan thischunk", DONE);
        // The stash warning carries the plugin's own prefix, as the startup line does, not a
        // message prefix for Scanner.
        assertTrue(out.contains("[SMPNetheriteLimiter] [SCAN] Suspicious Netherite stash (40 ingots) found at: 33, 64, 2"));
    }
}

/*
 * Sends /smpn subcommands from the console or from joined players and checks each printed line,
 * whose bracket prefix names its receiver, together with the plugin's config, tracker and craft
 * log files. Mode, custom settings and counts all live on one shared server, so each test first
 * sets the mode it needs and, where counts matter, clears them. Some tests write the tracker or
 * craft log straight to disk and then check that the commands read it back.
 */
package org.milerel.smpnetheritelimiter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.milerel.smpnetheritelimiter.TestServer.DATA;
import static org.milerel.smpnetheritelimiter.TestServer.read;
import static org.milerel.smpnetheritelimiter.TestServer.run;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.milerel.smpnetheritelimiter.api.NetheriteLimiterAPI;

class SMPNCommandTest {

    @Test
    void withNoArgumentsItShowsHelp() {
        String out = run("smpn");
        assertTrue(out.contains("[console] [SMPN] === SMPNetheriteLimiter ==="));
        assertTrue(out.contains("[console] [SMPN] /smpn reload - Reload the configuration"));
        assertTrue(out.contains("[console] [SMPN] /smpn scan - Scan server for netherite gear"));
    }

    @Test
    void aPlayerWithoutThePermissionIsRefused() {
        run("join Guest");
        // Guest joined without op, so the permission check answers before the mode is touched.
        assertEquals("[Guest] [SMPN] You don't have permission to use this command.\n", run("as Guest smpn mode NONE"));
    }

    @Test
    void modeIsSavedAndBroadcast() throws Exception {
        run("join Watcher");
        // The lowercase name is accepted and shown upper-cased. It is sent to the console and to
        // every online player, and written to config.yml.
        String out = run("smpn mode only_tools");
        assertTrue(out.contains("[console] [SMPN] Netherite mode is now ONLY_TOOLS."));
        assertTrue(out.contains("[Watcher] [SMPN] Netherite mode is now ONLY_TOOLS."));
        assertTrue(read("config.yml").contains("current-mode: ONLY_TOOLS"));

        assertTrue(run("smpn mode").contains("Usage: /smpn mode"));
        // An unknown mode is only reported; the saved mode stays ONLY_TOOLS.
        assertTrue(run("smpn mode FAST").contains("[console] [SMPN] Invalid mode: FAST"));
        assertTrue(read("config.yml").contains("current-mode: ONLY_TOOLS"));
    }

    @Test
    void statusShowsEachItemWithCountLimitAndWhetherTheModeDisablesIt() throws Exception {
        // Clearing the craft log also resets the tracker to empty counts, as the craftlog test
        // shows, so only the count written next is present.
        run("smpn craftlog clear");
        Files.writeString(new File(DATA, "netherite-tracker.yml").toPath(), "counts:\n  NETHERITE_SWORD: 3\n");
        run("smpn mode ONLY_TOOLS");

        String out = run("smpn status");
        assertTrue(out.contains("[console] [SMPN] Current mode: ONLY_TOOLS"));
        // An item the mode allows without a limit shows ∞. ONLY_TOOLS disables the boots, which
        // show limit 0 and the DISABLED mark.
        assertTrue(out.contains("[console] [SMPN] netherite sword: 3/∞\n"));
        assertTrue(out.contains("[console] [SMPN] netherite boots: 0/0 [DISABLED]\n"));
        // Splitting on / with limit -1 gives one more piece than there are slashes, so 10 pieces
        // mean 9 slashes: one count/limit pair for each netherite item, sword through boots, and
        // no slash anywhere else.
        assertEquals(9, out.split("/", -1).length - 1);
    }

    @Test
    void customListsTheItemsOnlyInCustomMode() {
        run("smpn mode NONE");
        assertTrue(run("smpn custom").contains("[console] [SMPN] The server is not in CUSTOM mode."));

        // The pickaxe is enabled with limit 4 while the mode is NONE, and the setting is still
        // there once CUSTOM is chosen.
        NetheriteLimiterAPI.getInstance().setCustomItemEnabled(Material.NETHERITE_PICKAXE, true, 4);
        run("smpn mode CUSTOM");
        String out = run("smpn custom");
        assertTrue(out.contains("[console] [SMPN] Custom mode items:"));
        assertTrue(out.contains("[console] [SMPN] netherite pickaxe: enabled (limit 4)"));
        assertTrue(out.contains("[console] [SMPN] netherite boots: disabled (limit 0)"));
    }

    @Test
    void craftlogShowsTheLinesTheModeAllowsAndClears() throws Exception {
        Files.writeString(new File(DATA, "craftlog.txt").toPath(),
                "2026-01-01 10:00:00 - Steve crafted NETHERITE_SWORD\n2026-01-01 10:00:01 - Alex crafted NETHERITE_HELMET\n");
        // ONLY_ARMOR shows only armor lines, so Alex's helmet appears and Steve's sword does not;
        // the CUSTOM settings below reverse this.
        run("smpn mode ONLY_ARMOR");
        String out = run("smpn craftlog");
        assertTrue(out.contains("[console] [SMPN] Mode: ONLY_ARMOR"));
        assertTrue(out.contains("Alex crafted NETHERITE_HELMET"));
        assertFalse(out.contains("Steve crafted"));

        NetheriteLimiterAPI.getInstance().setCustomItemEnabled(Material.NETHERITE_SWORD, true, 1);
        NetheriteLimiterAPI.getInstance().setCustomItemEnabled(Material.NETHERITE_HELMET, false, 1);
        run("smpn mode CUSTOM");
        out = run("smpn craftlog");
        assertTrue(out.contains("Steve crafted NETHERITE_SWORD"));
        assertFalse(out.contains("Alex crafted"));

        assertTrue(run("smpn craftlog clear").contains("[console] [SMPN] Craft log cleared successfully!"));
        assertTrue(run("smpn craftlog").contains("[console] [SMPN] No crafts recorded yet."));
        // Clear empties the craft log and also rewrites the tracker as an empty counts map.
        assertEquals("counts: {}\n", read("netherite-tracker.yml"));
    }

    @Test
    void tabCompletesForAdminsOnly() {
        run("join Guest");
        // A trailing tab asks for completions of the last word instead of running the line. "on"
        // keeps only the modes that start with it, and "p" keeps the scan actions players and
        // pause.
        assertEquals("[console tab] mode status custom reload craftlog scan help\n", run("smpn \t"));
        assertEquals("[console tab] ONLY_TOOLS ONLY_ARMOR\n", run("smpn mode on\t"));
        assertEquals("[console tab] players pause\n", run("smpn scan p\t"));
        assertEquals("[console tab] clear\n", run("smpn craftlog \t"));
        // Guest lacks the permission, so nothing is suggested and nothing is printed.
        assertEquals("", run("as Guest smpn \t"));
    }
}

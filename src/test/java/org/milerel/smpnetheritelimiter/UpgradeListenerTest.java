/*
 * Runs smithing upgrades through the server's smith console command, whose output names what the
 * player got or says the result was removed. The plugin's listeners decide which happens, and the
 * tests check messages, sounds, admin notices, tracker counts and the craft log. The last test
 * instead builds a click on a smithing inventory and fires it through the plugin manager. Counts
 * and the craft log are shared by every test on the one server, so both are cleared before each
 * test.
 */
package org.milerel.smpnetheritelimiter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.milerel.smpnetheritelimiter.TestServer.read;
import static org.milerel.smpnetheritelimiter.TestServer.run;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.SmithingInventory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.milerel.smpnetheritelimiter.api.NetheriteLimiterAPI;

/** Upgrades at the smithing table, as the stand-in server fires them to the listeners that the plugin registered. */
class UpgradeListenerTest {

    @BeforeEach
    void clearCounts() {
        // This also leaves the craft log empty, so the log check below can match exactly one line.
        run("smpn craftlog clear");
    }

    @Test
    void anAllowedUpgradeIsCountedAndLogged() throws Exception {
        run("join Crafter");
        run("smpn mode NONE");

        assertTrue(run("smith Crafter DIAMOND_SWORD").contains("Smithing table of Crafter: Crafter got NETHERITE_SWORD"));
        assertTrue(read("netherite-tracker.yml").contains("NETHERITE_SWORD: 1"));
        // Exactly one line: a yyyy-MM-dd HH:mm:ss timestamp, then the player and the item.
        assertTrue(read("craftlog.txt").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d - Crafter crafted NETHERITE_SWORD\n"));
        assertTrue(run("smpn status").contains("netherite sword: 1/∞"));
    }

    @Test
    void anUpgradeTheModeForbidsLosesItsResultAndIsReportedOnce() throws Exception {
        run("join Warden");
        // Warden is opped so he receives the admin notice; Denied is not opped, and ONLY_ARMOR
        // forbids swords.
        run("op Warden");
        run("join Denied");
        run("smpn mode ONLY_ARMOR");

        String out = run("smith Denied DIAMOND_SWORD");
        assertTrue(out.contains("Smithing table of Denied: result removed"));
        assertTrue(out.contains("[Denied] [SMPN] Upgrading to netherite sword is disabled on this server."));
        assertTrue(out.contains("[Denied sound] ENTITY_VILLAGER_NO"));
        assertTrue(out.contains("[Warden] [SMPN] Denied tried to upgrade to netherite sword."));

        // A second forbidden attempt still loses its result, but sends nothing to Denied or
        // Warden, and no attempt is counted.
        out = run("smith Denied DIAMOND_SWORD");
        assertTrue(out.contains("Smithing table of Denied: result removed"));
        assertFalse(out.contains("[Denied"));
        assertFalse(out.contains("[Warden]"));
        assertFalse(read("netherite-tracker.yml").contains("NETHERITE_SWORD"));
    }

    @Test
    void inCustomModeTheLimitBlocksTheUpgradeAfterIt() throws Exception {
        // Limit 1 for the axe; clearCounts has already set its count to zero.
        NetheriteLimiterAPI.getInstance().setCustomItemEnabled(Material.NETHERITE_AXE, true, 1);
        run("smpn mode CUSTOM");
        run("join Smith");
        run("join Latecomer");

        assertTrue(run("smith Smith DIAMOND_AXE").contains("Smith got NETHERITE_AXE"));
        // Smith's upgrade used the only axe, so Latecomer is refused. The limit counts all players
        // together, and Smith's second try is refused as well.
        String out = run("smith Latecomer DIAMOND_AXE");
        assertTrue(out.contains("Smithing table of Latecomer: result removed"));
        assertTrue(out.contains("[Latecomer] [SMPN] Upgrading to netherite axe is disabled on this server."));
        assertFalse(run("smith Smith DIAMOND_AXE").contains("Smith got"));
        assertTrue(read("netherite-tracker.yml").contains("NETHERITE_AXE: 1"));
    }

    @Test
    void takingAResultTheModeForbidsIsCancelled() throws Exception {
        run("smpn mode ONLY_TOOLS");
        run("join Taker");
        // Taker is found among the online players to act as the one who clicks.
        Player taker = Bukkit.getOnlinePlayers().stream().filter(p -> p.getName().equals("Taker")).findFirst().orElseThrow();
        SmithingInventory table = new SmithingInventory();
        // The PICKUP_ALL click at slot 3 takes the chestplate placed there, which ONLY_TOOLS
        // forbids.
        table.setItem(3, new ItemStack(Material.NETHERITE_CHESTPLATE, 1));
        InventoryClickEvent click = new InventoryClickEvent(table, taker, 3, InventoryAction.PICKUP_ALL);

        // The event reaches the listeners the plugin registered; it must come back cancelled, with
        // nothing counted.
        Bukkit.getServer().getPluginManager().callEvent(click);
        assertTrue(click.isCancelled());
        assertFalse(read("netherite-tracker.yml").contains("NETHERITE_CHESTPLATE"));
    }
}

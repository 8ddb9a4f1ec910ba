/*
 * Checks that the plugin starts with its data files, that reload reads an edited config.yml, and
 * that NetheriteLimiterAPI saves custom settings and answers canPlayerCraft by mode and by
 * per-item limit.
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
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.milerel.smpnetheritelimiter.api.NetheriteLimiterAPI;

class SMPNetheriteLimiterTest {

    @Test
    void theHostEnablesThePluginWithItsDataFiles() {
        // The server starts once per JVM, so the startup line is still in the shared output; the
        // mode at start is ALL_DISABLED.
        assertTrue(TestServer.output().contains("[SMPNetheriteLimiter] SMPNetheriteLimiter enabled - Mode: ALL_DISABLED"));
        // Listed right after start, before any test writes files, so the plugin itself must have
        // created all three.
        assertTrue(TestServer.DATA_FILES_AT_START.containsAll(List.of("config.yml", "netherite-tracker.yml", "craftlog.txt")));
    }

    @Test
    void reloadPicksUpAnEditedConfig() throws Exception {
        // Setting NONE first makes ONLY_ARMOR a real change, whatever mode an earlier test left
        // saved.
        run("smpn mode NONE");
        File config = new File(DATA, "config.yml");
        Files.writeString(config.toPath(), read("config.yml").replaceAll("current-mode: \\w+", "current-mode: ONLY_ARMOR"));

        assertTrue(run("smpn reload").contains("[console] [SMPN] Configuration reloaded."));
        assertTrue(run("smpn status").contains("Current mode: ONLY_ARMOR"));
    }

    @Test
    void theApiSavesCustomSettingsAndFollowsModeAndLimit() {
        // Clears counts so that a shovel counted in another test cannot already fill the limit of
        // 1.
        run("smpn craftlog clear");
        NetheriteLimiterAPI api = NetheriteLimiterAPI.getInstance();
        UUID player = UUID.randomUUID();
        api.setMode(ProgressionMode.CUSTOM);
        api.setCustomItemEnabled(Material.NETHERITE_SHOVEL, true, 1);

        YamlConfiguration saved = YamlConfiguration.loadConfiguration(new File(DATA, "config.yml"));
        assertTrue(saved.getBoolean("custom-mode.netherite_shovel.enabled", false));
        assertEquals(1, saved.getInt("custom-mode.netherite_shovel.limit", 0));
        assertTrue(api.canPlayerCraft(player, Material.NETHERITE_SHOVEL));
        assertFalse(api.canPlayerCraft(player, Material.NETHERITE_HOE));

        // With limit 1, this first recorded craft reaches the limit, so the next check fails.
        assertTrue(api.recordCraft(player, "ApiUser", Material.NETHERITE_SHOVEL));
        assertFalse(api.canPlayerCraft(player, Material.NETHERITE_SHOVEL));
        api.setMode(ProgressionMode.NONE);
        // NONE ignores the reached limit, while ALL_DISABLED refuses the same shovel.
        assertTrue(api.canPlayerCraft(player, Material.NETHERITE_SHOVEL));
        api.setMode(ProgressionMode.ALL_DISABLED);
        assertFalse(api.canPlayerCraft(player, Material.NETHERITE_SHOVEL));
    }
}

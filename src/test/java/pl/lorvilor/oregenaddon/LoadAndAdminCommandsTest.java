/*
 * Covers startup and the admin side of /oregen. It checks the default config files written on
 * first load and tolerant parsing of the ore list. It also checks the level-two gate on switching
 * progression and on reloading, and the status line that counts the caller's own unlocks. Each
 * test starts on empty config and world folders, so the defaults are whatever the mod writes
 * itself.
 */
package pl.lorvilor.oregenaddon;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static pl.lorvilor.oregenaddon.Server.ORES;
import static pl.lorvilor.oregenaddon.Server.PROGRESSION;
import static pl.lorvilor.oregenaddon.Server.assertLacks;
import static pl.lorvilor.oregenaddon.Server.assertShows;

/** JOBS.md 1 and 8-10: loading, /oregen obtain on|off, status and reload. */
class LoadAndAdminCommandsTest {
    @Test
    void loadWritesDefaultConfigsAndRegistersToolAndCommands() throws Exception {
        Server server = Server.start();
        // The default ore file holds two entries, cobblestone and coal ore, and the obtain branch
        // exists in the command tree.
        assertShows(server.startup, "Registered ores: 2", "Dispatcher /oregen obtain exists=true");
        assertShows(Files.readString(Path.of(ORES)), "minecraft:cobblestone = 20", "minecraft:coal_ore = 25");
        assertShows(Files.readString(Path.of(PROGRESSION)), "max_claim_size = 64", "\"minecraft:the_end\"");
        // Giving the item by its id shows that it is registered.
        assertShows(server.run("join Loader", "give Loader oregenerator_cte2_addon:ore_generator_tool", "inv Loader"),
                "0: oregenerator_cte2_addon:ore_generator_tool x1");
    }

    @Test
    void malformedOreLinesAreSkippedAndTheRestRead() throws Exception {
        Server server = Server.start(ORES, """
                minecraft:cobblestone = 5
                minecraft:iron_ore = 5
                no equals sign here
                minecraft:coal_ore = 5 # comment
                minecraft:diamond_ore = 5
                """);
        // A line without "=" is skipped and a "#" comment after a value is tolerated. The log then
        // reports the count of registered ores.
        assertShows(server.startup, "Registered ores: 3");
        // A non-numeric weight and an id containing a space and "!" are skipped on reload. That
        // leaves iron and diamond, hence 0/2.
        Server.write(ORES, "minecraft:coal_ore = lots\nBad Id! = 5\nminecraft:iron_ore = 1\nminecraft:diamond_ore = 1\n");
        assertShows(server.run("/oregen reload", "/oregen obtain status"),
                "Skipping invalid ore config line: Bad Id! = 5", "OreGen config reloaded.", "Unlocked ores: 0/2");
    }

    @Test
    void obtainOnAndOffNeedLevelTwo() throws Exception {
        Server server = Server.start();
        server.run("join Switcher");
        // A non-operator fails the branch's requirement, so the dispatcher reports it as an
        // unknown command rather than as denied.
        assertShows(server.run("run Switcher /oregen obtain on"), "[Switcher] Unknown or incomplete command");
        assertShows(server.run("op Switcher", "run Switcher /oregen obtain on", "/oregen obtain"),
                "[Switcher] Ore progression enabled.", "[console] Ore progression: ON");
        assertShows(server.run("/oregen obtain off", "/oregen obtain status"),
                "[console] Ore progression disabled.", "[console] Ore progression: OFF");
    }

    @Test
    void statusCountsTheCallersUnlockedOres() throws Exception {
        Server server = Server.start();
        server.run("join Counter", "/oregen obtain on", "pickup Counter minecraft:coal");
        assertShows(server.run("run Counter /oregen obtain status"), "[Counter] Ore progression: ON | Unlocked ores: 1/1");
        // The console has no unlocks of its own, so it reads 0/1 while Counter reads 1/1.
        assertShows(server.run("/oregen obtain status"), "[console] Ore progression: ON | Unlocked ores: 0/1");
    }

    @Test
    void reloadRereadsBothConfigFiles() throws Exception {
        Server server = Server.start();
        Server.write(ORES, "minecraft:coal_ore = 1\nminecraft:iron_ore = 1\nminecraft:diamond_ore = 1\n");
        // A zero cooldown lets the tool be taken twice in a row with no wait message.
        Server.write(PROGRESSION, "tool_cooldown_seconds = 0\n");
        assertShows(server.run("/oregen reload", "/oregen obtain status"),
                "OreGen config reloaded.", "Unlocked ores: 0/3");
        server.run("join Reloader");
        assertLacks(server.run("run Reloader /oregen tool", "run Reloader /oregen tool"), "again in");
        // Reload is also behind level two.
        assertShows(server.run("run Reloader /oregen reload"), "Unknown or incomplete command");
    }
}
